/*
 * Takes one loopback DLNA receiver through a full control session: cast, play, pause, seek, volume
 * and mute, followed by the Get* reads. The handler records each request and completes it on a
 * worker with a projection built by projection. Each completion takes the next value of a rising
 * revision counter, so later completions replace earlier state. The recorded requests then confirm
 * the action code and the arguments that each control call produced.
 */
package com.veltenia.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltenia.cast.QuickCastEndpoint;
import com.veltenia.cast.QuickCastEndpointOptions;
import com.veltenia.cast.QuickCastRemoteMediaController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A receiver started through QuickCastEndpoint on loopback, driven by the SDK's own control point:
 * every control request reaches the spec's handler, its completion comes back in the SOAP reply,
 * and the Get* replies report what the completions projected.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCastDlnaReceiverControlTest {

    @Test
    public void controlPointCastsAndControlsLoopbackReceiver() throws Exception {
        int httpPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            httpPort = free.getLocalPort();
        }
        System.setProperty("quickcast.ssdp.port", "0");
        // Synchronized because the handler adds from the receiver's threads while the test thread
        // reads the list afterwards.
        List<QuickCastDlnaRequest> handled = Collections.synchronizedList(new ArrayList<>());
        // The handler exists before the manager does, so it reaches the manager through this
        // reference, which is set right after startReceiver.
        AtomicReference<QuickCastDlnaManager> managerRef = new AtomicReference<>();
        // Starts at 1, and each completion takes the next value on the single worker, so the six
        // requests project revisions 1 to 6 in order.
        AtomicLong revision = new AtomicLong(1);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Like the plug-in: accept, then complete on a worker with the state the player reports.
        QuickCastDlnaManager.RequestHandler handler = request -> {
            handled.add(request);
            worker.execute(() -> managerRef.get().completeRequest(request, 0, "",
                    projection(request, revision.getAndIncrement())));
            return 0;
        };
        QuickCastEndpoint endpoint = QuickCastEndpoint.create(RuntimeEnvironment.getApplication(),
                QuickCastEndpointOptions.builder().build());
        try {
            // One renderer is all this session needs, so maxRenderers is 1.
            QuickCastDlnaManager manager = endpoint.startReceiver(QuickCastDlnaReceiverSpec.builder(
                    QuickCastDlnaRuntimeConfig.builder("127.0.0.1").httpPort(httpPort)
                            .maxRenderers(1).build(),
                    handler,
                    QuickCastDlnaDeviceProfile.neutral()).build());
            managerRef.set(manager);
            manager.addRenderer(new QuickCastDlnaRendererConfig("renderer-main", "Living Room",
                    "0f8fad5b-d9cb-469f-a165-70867728950e"));

            QuickCastRemoteMediaController.ControlUrls urls =
                    QuickCastRemoteMediaController.resolveControlUrls(
                            "http://127.0.0.1:" + httpPort + "/description.xml");
            // Both services must be listed in the description before their control URLs can be
            // used.
            assertTrue(urls.hasAvTransport());
            assertTrue(urls.hasRenderingControl());
            String avTransport = urls.getAvTransportControlUrl();
            String renderingControl = urls.getRenderingControlUrl();

            String media = "http://127.0.0.1:8000/movie.mp4";
            assertEquals(0, QuickCastRemoteMediaController.castUri(
                    avTransport, media, "Movie", "video/mp4"));
            assertEquals(0, QuickCastRemoteMediaController.play(avTransport));
            assertEquals(0, QuickCastRemoteMediaController.pause(avTransport));
            // The seek target 0:01:30 reaches the handler as 90 000 ms, that is 1 min 30 s, and
            // comes back as RelTime 0:01:30.
            assertEquals(0, QuickCastRemoteMediaController.seek(avTransport, "0:01:30"));
            assertEquals(0, QuickCastRemoteMediaController.setVolume(renderingControl, 35));
            assertEquals(0, QuickCastRemoteMediaController.setMute(renderingControl, true));

            // Play projects state 3 and pause then projects 4, which GetTransportInfo reports as
            // PAUSED_PLAYBACK.
            assertTrue(QuickCastRemoteMediaController.getTransportInfo(avTransport)
                    .getResponseXml().contains(
                            "<CurrentTransportState>PAUSED_PLAYBACK</CurrentTransportState>"));
            String position = QuickCastRemoteMediaController.getPositionInfo(avTransport)
                    .getResponseXml();
            assertTrue(position.contains("<RelTime>0:01:30</RelTime>"));
            assertTrue(position.contains("<TrackURI>" + media + "</TrackURI>"));
            assertEquals(35, QuickCastRemoteMediaController.getVolume(renderingControl).getVolume());
            assertTrue(QuickCastRemoteMediaController.getMute(renderingControl).isMute());

            // There is exactly one handler call per control call, in order: castUri gives action
            // 1, play 3, pause 4, seek 6, setVolume 7 and setMute 8. The Get* reads add no entries
            // here.
            assertEquals(6, handled.size());
            int[] actions = {1, 3, 4, 6, 7, 8};
            for (int index = 0; index < actions.length; index++) {
                assertEquals(actions[index], handled.get(index).getAction());
            }
            assertEquals(media, handled.get(0).getUri());
            assertEquals(90_000L, handled.get(3).getSeekPositionMs());
            assertEquals(35, handled.get(4).getVolume());
            assertTrue(handled.get(5).isMute());
        } finally {
            endpoint.close();
            worker.shutdownNow();
            System.clearProperty("quickcast.ssdp.port");
        }
    }

    /**
     * Builds the state a player would report for each action. Cast sets state 2 and the URI, play
     * sets 3, pause sets 4, seek sets the position and volume sets the level. Any other action,
     * which here is only setMute's 8, sets mute.
     */
    private static QuickCastDlnaProjection projection(QuickCastDlnaRequest request, long revision) {
        QuickCastDlnaProjection.Builder builder = QuickCastDlnaProjection.builder(revision);
        switch (request.getAction()) {
            case 1:
                return builder.transportState(2).uri(request.getUri()).build();
            case 3:
                return builder.transportState(3).build();
            case 4:
                return builder.transportState(4).build();
            case 6:
                return builder.positionMs(request.getSeekPositionMs()).build();
            case 7:
                return builder.volume(request.getVolume()).build();
            default:
                return builder.mute(request.isMute()).build();
        }
    }
}
