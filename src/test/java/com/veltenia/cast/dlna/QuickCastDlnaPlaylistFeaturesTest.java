/*
 * Runs a DLNA receiver whose renderer has a playlist channel on its own loopback TCP port, with
 * the test acting as the sender. The sender writes newline-delimited JSON on a Socket and reads
 * each reply back as one JSON line. The playlist handler pushes requests and notifications into
 * two blocking queues, so tests wait for them with a timeout. The before hook starts the receiver,
 * adds the playlist renderer, connects and publishes a two-item snapshot at revision 1. The tests
 * then activate items, complete requests and push projections, and read one reply line after each
 * such manager call, in order.
 */
package com.veltenia.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.veltenia.cast.QuickCastEndpoint;
import com.veltenia.cast.QuickCastEndpointOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A playlist renderer on loopback, driven by a sender that writes one JSON object a
 * line to its playlist port and reads back what the host reports.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCastDlnaPlaylistFeaturesTest {
    /**
     * Filled from the handler's thread and drained with poll timeouts, so a missing message fails
     * the test instead of hanging it.
     */
    private final BlockingQueue<QuickCastDlnaPlaylistRequest> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<QuickCastDlnaPlaylistNotification> notifications =
            new LinkedBlockingQueue<>();
    private QuickCastEndpoint endpoint;
    private QuickCastDlnaManager manager;
    private Socket sender;
    private BufferedReader replies;

    @Before
    public void startPlaylistRenderer() throws Exception {
        System.setProperty("quickcast.ssdp.port", "0");
        endpoint = QuickCastEndpoint.create(RuntimeEnvironment.getApplication(),
                QuickCastEndpointOptions.builder().build());
        // Playlist lines go to playlistRequestHandler, whose onRequest queues each request and
        // returns 0.
        manager = endpoint.startReceiver(QuickCastDlnaReceiverSpec.builder(
                QuickCastDlnaRuntimeConfig.builder("127.0.0.1").httpPort(freePort()).build(),
                request -> 1, QuickCastDlnaDeviceProfile.neutral())
                .playlistRequestHandler(new QuickCastDlnaPlaylistRequestHandler() {
                    @Override
                    public int onRequest(QuickCastDlnaPlaylistRequest request) {
                        requests.add(request);
                        return 0;
                    }

                    @Override
                    public void onNotification(QuickCastDlnaPlaylistNotification notification) {
                        notifications.add(notification);
                    }
                }).build());
        // The playlist port is reserved separately from the HTTP port and handed to the renderer
        // as its preferred port.
        int playlistPort = freePort();
        manager.addRenderer(new QuickCastDlnaRendererConfig("tv", "TV", "playlist-renderer",
                QuickCastDlnaPlaylistConfig.douyinBdleV1(QuickCastDlnaPlaylistCapabilities.builder(
                        "TV", "android", "player", "1.0", 1920, 1080, 60).build())
                        .preferredPort(playlistPort, false).peerPolicy(24, true).build()));
        // Connects only after addRenderer has returned. The 5 s read timeout bounds every readLine
        // in the tests.
        sender = new Socket(InetAddress.getLoopbackAddress(), playlistPort);
        sender.setSoTimeout(5000);
        replies = new BufferedReader(new InputStreamReader(sender.getInputStream(),
                StandardCharsets.UTF_8));
        // The sender publishes its playlist first: revision 1, two items, the first current.
        send("{\"schemaVersion\":1,\"revision\":1,\"currentItemId\":\"item-1\",\"transport\":1,"
                + "\"positionMs\":0,\"durationMs\":60000,\"speedMilli\":1000,\"volumePercent\":40,"
                + "\"items\":[" + item("item-1") + "," + item("item-2") + "]}");
    }

    @After
    public void closeEndpoint() throws Exception {
        // sender stays null if setup failed before connecting.
        if (sender != null) {
            sender.close();
        }
        endpoint.close();
        System.clearProperty("quickcast.ssdp.port");
    }

    @Test
    public void playlistRequestsAndNotificationsReachTheHost() throws Exception {
        // The snapshot published in setup comes back as a notification with revision 1, item-1
        // current and both items listed.
        QuickCastDlnaPlaylistNotification notification = notifications.poll(5, TimeUnit.SECONDS);
        assertNotNull("the snapshot line reaches onNotification", notification);
        assertEquals(1, notification.getPlaylistRevision());
        assertEquals("item-1", notification.getSnapshot().getCurrentItemId());
        assertEquals(2, notification.getSnapshot().getItems().size());

        QuickCastDlnaPlaylistRequest request = activate("item-2");
        assertEquals(QuickCastDlnaPlaylistConstants.Action.ACTIVATE_ITEM, request.getAction());
        assertEquals("item-2", request.getItemId());
        assertEquals("http://127.0.0.1:9/item-2.mp4", request.getUri());
        // The snapshotRevision of 1 comes from the activation line and matches the published
        // snapshot.
        assertEquals(1, request.getSnapshotRevision());

        // Completing writes one JSON line back to the sender, carrying the request id, the result
        // code and the message.
        manager.completePlaylistRequest(request, 0, "playing");
        JSONObject completion = new JSONObject(replies.readLine());
        assertEquals(request.getRequestId(), completion.getLong("requestId"));
        assertEquals(0, completion.getInt("result"));
        assertEquals("playing", completion.getString("message"));
        // A second completion of the same request finds nothing pending and fails with NOT_FOUND.
        try {
            manager.completePlaylistRequest(request, 0, "");
            fail("a request is completed once");
        } catch (QuickCastDlnaException expected) {
            assertEquals(QuickCastDlnaConstants.Status.NOT_FOUND, expected.getStatus());
        }
    }

    @Test
    public void playlistProgressEndAndItemSelection() throws Exception {
        // Drains the setup notification, then activates and completes item-1. Its completion line
        // is read and dropped so that the next readLine returns the projection.
        assertNotNull(notifications.poll(5, TimeUnit.SECONDS));
        QuickCastDlnaPlaylistRequest request = activate("item-1");
        manager.completePlaylistRequest(request, 0, "");
        replies.readLine();

        // Revision 1 goes through and is echoed as a projection event with transport 3 and
        // position 5 000 ms. The later revision 0 is lower, so it is refused with CONFLICT.
        manager.notifyPlaylistProjection(request, 1, QuickCastDlnaPlaylistProjection.builder()
                .transportState(3).positionMs(5_000).build());
        JSONObject progress = new JSONObject(replies.readLine());
        assertEquals("projection", progress.getString("event"));
        assertEquals(3, progress.getInt("transport"));
        assertEquals(5_000, progress.getLong("positionMs"));
        try {
            manager.notifyPlaylistProjection(request, 0, QuickCastDlnaPlaylistProjection.builder()
                    .positionMs(6_000).build());
            fail("revision 0 is stale");
        } catch (QuickCastDlnaException expected) {
            assertEquals(QuickCastDlnaConstants.Status.CONFLICT, expected.getStatus());
        }

        // The reply line names item-2 as the current item.
        manager.selectPlaylistItem(request, 1, "item-2");
        assertEquals("item-2", new JSONObject(replies.readLine()).getString("currentItemId"));

        // The completed event reports positionMs 60 000, which equals the durationMs published in
        // the snapshot, although the last projection said 5 000.
        manager.notifyPlaylistPlaybackCompleted(request, 1);
        JSONObject end = new JSONObject(replies.readLine());
        assertEquals("completed", end.getString("event"));
        assertEquals(60_000, end.getLong("positionMs"));
    }

    /**
     * Sends an action-1 line whose URI is built from the item id and whose snapshotRevision is 1,
     * then waits up to 5 s for the handler to queue the request.
     */
    private QuickCastDlnaPlaylistRequest activate(String itemId) throws Exception {
        send("{\"action\":1,\"itemId\":\"" + itemId + "\",\"title\":\"" + itemId + "\",\"uri\":"
                + "\"http://127.0.0.1:9/" + itemId + ".mp4\",\"snapshotRevision\":1}");
        QuickCastDlnaPlaylistRequest request = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull("the request line reaches onRequest", request);
        return request;
    }

    /**
     * Each message is one UTF-8 line ending in a newline, and the flush sends it at once.
     */
    private void send(String line) throws Exception {
        OutputStream output = sender.getOutputStream();
        output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * Builds one item with a 60 000 ms duration and a single default hd URL. The id is inserted
     * without escaping, so it must not contain quotes.
     */
    private static String item(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"durationMs\":60000,\"urls\":"
                + "[{\"uri\":\"http://127.0.0.1:9/" + id + ".mp4\",\"label\":\"hd\",\"default\":true}]}";
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }
}
