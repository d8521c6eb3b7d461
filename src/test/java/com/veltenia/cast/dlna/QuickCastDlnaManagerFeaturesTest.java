/*
 * Exercises a DLNA receiver started through a QuickCastEndpoint on loopback.
 * QuickCastRemoteMediaController acts as the control point and talks to it over HTTP and SOAP, and
 * one extra test browses a stub media server. Each test starts the receiver with a handler lambda
 * that decides how requests are answered. Handlers that accept a request hand completeRequest to
 * the single-thread worker, so the completion runs on another thread than the handler. The before
 * hook reserves a free HTTP port and sets the SSDP port property. The after hook closes the
 * endpoint, stops the worker and clears both SSDP properties, so the next test starts from
 * nothing. Helpers fetch the device description and resolve control URLs from that same port.
 */
package com.veltenia.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.veltenia.cast.QuickCast;
import com.veltenia.cast.QuickCastEndpoint;
import com.veltenia.cast.QuickCastEndpointOptions;
import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.QuickCastReceiverHandle;
import com.veltenia.cast.QuickCastRemoteMediaController;
import com.veltenia.cast.events.QuickCastPlaybackState;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.internal.runtime.ZoneOwnershipCoordinator;
import com.veltenia.cast.media.QuickCastMediaHost;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The receiver-side features of the DLNA manager on loopback, and the control point browsing a
 * media server; each through the SDK's public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCastDlnaManagerFeaturesTest {
    /**
     * The media URI only has to travel through requests and come back; the tests compare it as a
     * string and serve nothing at it.
     */
    private static final String MEDIA = "http://127.0.0.1:9/clip.mp4";

    /**
     * Single thread, so completions submitted from handlers run in order.
     * runtimeDiagnosticsCountRequests also submits an empty task to it, to wait until earlier
     * completions have run.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private QuickCastEndpoint endpoint;
    private QuickCastDlnaManager manager;
    /**
     * Reserved in createEndpoint, then reused by the receiver config, the description fetch and
     * control URL resolution.
     */
    private int httpPort;

    @Before
    public void createEndpoint() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // receiver can bind that port itself.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            httpPort = free.getLocalPort();
        }
        // Set before the endpoint is created. The discovery test overrides it with a real port
        // before starting its own receiver.
        System.setProperty("quickcast.ssdp.port", "0");
        endpoint = QuickCastEndpoint.create(RuntimeEnvironment.getApplication(),
                QuickCastEndpointOptions.builder().build());
    }

    @After
    public void closeEndpoint() {
        endpoint.close();
        worker.shutdownNow();
        // Both properties are cleared because the discovery test also sets the address, and system
        // properties outlive a test.
        System.clearProperty("quickcast.ssdp.port");
        System.clearProperty("quickcast.ssdp.address");
    }

    /**
     * maxRenderers(2) is the limit under test. A second renderer with id tv is refused with
     * ALREADY_EXISTS even though its name and UUID differ. After tv and kitchen are added, hall is
     * refused with CAPACITY_EXCEEDED.
     */
    @Test
    public void addRenameAndRemoveARenderer() throws Exception {
        manager = endpoint.startReceiver(QuickCastDlnaReceiverSpec.builder(
                QuickCastDlnaRuntimeConfig.builder("127.0.0.1").httpPort(httpPort).maxRenderers(2)
                        .build(), request -> 1, QuickCastDlnaDeviceProfile.neutral()).build());
        QuickCastDlnaRenderer renderer = manager.addRenderer(
                new QuickCastDlnaRendererConfig("tv", "Living Room", "renderer"));
        // The served description carries the renderer's friendly name, so a rename can be checked
        // over plain HTTP.
        assertTrue(description().contains("<friendlyName>Living Room</friendlyName>"));
        assertAddRefused(new QuickCastDlnaRendererConfig("tv", "Twin", "twin"),
                QuickCastDlnaConstants.Status.ALREADY_EXISTS);
        manager.addRenderer(new QuickCastDlnaRendererConfig("kitchen", "Kitchen", "kitchen"));
        assertAddRefused(new QuickCastDlnaRendererConfig("hall", "Hall", "hall"),
                QuickCastDlnaConstants.Status.CAPACITY_EXCEEDED);
        // Neither refused addition may change what is already being served.
        assertTrue("the first renderer is untouched",
                description().contains("<friendlyName>Living Room</friendlyName>"));

        manager.updateRendererFriendlyName(renderer, "Bedroom");
        assertTrue(description().contains("<friendlyName>Bedroom</friendlyName>"));

        // After tv is removed, /description.xml no longer answers 200 even though kitchen is still
        // registered.
        manager.removeRenderer(renderer);
        assertNull("the device is gone for control points", description());
        // The removed handle is stale: renaming it throws with NOT_FOUND instead of bringing the
        // renderer back.
        try {
            manager.updateRendererFriendlyName(renderer, "Gone");
            fail("a removed renderer cannot be renamed");
        } catch (QuickCastDlnaException expected) {
            assertEquals(QuickCastDlnaConstants.Status.NOT_FOUND, expected.getStatus());
        }
    }

    /**
     * There are two notification targets. The cast's request object carries transport state,
     * position and duration, and the renderer object carries volume and mute. Revisions are
     * checked across both targets together.
     */
    @Test
    public void pushRendererStateToControlPoints() throws Exception {
        AtomicReference<QuickCastDlnaRequest> cast = new AtomicReference<>();
        // Keeps the cast request for the later notifyRenderer calls and completes it on the worker
        // with no projection.
        start(request -> {
            cast.set(request);
            worker.execute(() -> manager.completeRequest(request, 0, "", null));
            return 0;
        }, null);
        QuickCastDlnaRenderer renderer = manager.addRenderer(
                new QuickCastDlnaRendererConfig("tv", "TV", "renderer"));
        QuickCastRemoteMediaController.ControlUrls urls = controlUrls();
        String avTransport = urls.getAvTransportControlUrl();
        // The reply holds the completion's result, so by the time castUri returns 0 the handler
        // has run and cast is set.
        assertEquals(0, QuickCastRemoteMediaController.castUri(avTransport, MEDIA, "Clip", "video/mp4"));

        // Revision 1 sets transport state 3, position 42 000 ms and duration 100 000 ms. The Get*
        // replies render these as PLAYING, RelTime 0:00:42 and TrackDuration 0:01:40, since 100 s
        // is 1 min 40 s.
        manager.notifyRenderer(cast.get(), QuickCastDlnaProjection.builder(1)
                .transportState(3).positionMs(42_000).durationMs(100_000).build());
        assertTrue(QuickCastRemoteMediaController.getTransportInfo(avTransport).getResponseXml()
                .contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
        String position = QuickCastRemoteMediaController.getPositionInfo(avTransport).getResponseXml();
        assertTrue(position.contains("<RelTime>0:00:42</RelTime>"));
        assertTrue(position.contains("<TrackDuration>0:01:40</TrackDuration>"));

        // Revision 2 at renderer scope. GetVolume and GetMute read these values back.
        manager.notifyRenderer(renderer, QuickCastDlnaProjection.builder(2).volume(15).mute(true).build());
        String renderingControl = urls.getRenderingControlUrl();
        assertEquals(15, QuickCastRemoteMediaController.getVolume(renderingControl).getVolume());
        assertTrue(QuickCastRemoteMediaController.getMute(renderingControl).isMute());

        // A renderer-scope projection that sets a transport state is refused with
        // IllegalArgumentException.
        try {
            manager.notifyRenderer(renderer, QuickCastDlnaProjection.builder(3).transportState(1).build());
            fail("a renderer-level notification carries volume and mute only");
        } catch (IllegalArgumentException expected) {
        }
        // Revision 2 is refused at request scope with CONFLICT, although that scope itself last
        // saw revision 1. So the check also counts the renderer-scope notification of revision 2.
        try {
            manager.notifyRenderer(cast.get(), QuickCastDlnaProjection.builder(2).positionMs(0).build());
            fail("a revision already seen is stale");
        } catch (QuickCastDlnaException expected) {
            assertEquals(QuickCastDlnaConstants.Status.CONFLICT, expected.getStatus());
        }
    }

    /**
     * Puts SSDP on a known loopback port so QuickCast.dlnaProbeDiscoveryNative can find the
     * receiver. The probe's result is parsed as a JSON array with one entry per device found.
     */
    @Test
    public void discoveryIpFilterDecidesWhoFindsTheReceiver() throws Exception {
        int ssdpPort;
        // A free UDP port is reserved the same way as the HTTP one. Both SSDP properties are set
        // before start, and closeEndpoint clears them.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ssdpPort = free.getLocalPort();
        }
        System.setProperty("quickcast.ssdp.port", String.valueOf(ssdpPort));
        System.setProperty("quickcast.ssdp.address", "127.0.0.1:" + ssdpPort);
        start(request -> 1, null);
        manager.addRenderer(new QuickCastDlnaRendererConfig("tv", "TV", "renderer"));

        manager.setDiscoveryIpFilterEnabled(true);
        assertEquals("127.0.0.1 is not allowed", 0,
                new JSONArray(QuickCast.dlnaProbeDiscoveryNative(300, 600)).length());

        manager.addAllowedDiscoveryIp("127.0.0.1");
        JSONArray found = new JSONArray(QuickCast.dlnaProbeDiscoveryNative(300, 600));
        assertEquals(1, found.length());
        assertEquals(httpPort, found.getJSONObject(0).getInt("port"));
        assertEquals("TV", found.getJSONObject(0).getString("name"));
    }

    /**
     * stop is called twice on purpose. The second call must throw nothing and leave the state at
     * STOPPED.
     */
    @Test
    public void stopAndInspectTheReceiver() {
        start(request -> 1, null);
        assertTrue(QuickCastDlnaManager.isEndpointManagerActive());
        // findReceiver returns the very object startReceiver gave back, so the handle and the
        // manager's own methods act on the same receiver.
        QuickCastReceiverHandle handle = endpoint.findReceiver(QuickCastProtocol.Value.DLNA);
        assertSame(manager, handle);
        assertEquals(QuickCastReceiverState.LISTENING, handle.getSnapshot().getState());

        handle.stop();
        handle.stop();

        assertTrue(handle.isTerminal());
        assertTrue(manager.isDestroyed());
        assertEquals(QuickCastReceiverState.STOPPED, handle.getSnapshot().getState());
        assertFalse(QuickCastDlnaManager.isEndpointManagerActive());
        assertFalse(endpoint.isReceiverRunning(QuickCastProtocol.Value.DLNA));
        // Once stopped, diagnostics report lifecycle state 5. While running,
        // runtimeDiagnosticsCountRequests sees 2.
        assertEquals(5, manager.getDiagnostics().getLifecycleState());
        // A stopped receiver takes no renderer.
        assertAddRefused(new QuickCastDlnaRendererConfig("tv", "TV", "renderer"),
                QuickCastDlnaConstants.Status.INVALID_STATE);
    }

    /**
     * A JDK HttpServer stands in for a media server's ContentDirectory control endpoint. Its
     * handler records the SOAPACTION header and then the body, which is why seen.get(0) is the
     * header and seen.get(1) is the request XML.
     */
    @Test
    public void browseAMediaServer() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cds/control", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("SOAPACTION"));
            seen.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A canned BrowseResponse whose Result holds an empty, XML-escaped DIDL-Lite document,
            // with zero returned and zero matches.
            byte[] reply = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/"
                    + "soap/envelope/\"><s:Body><u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:"
                    + "service:ContentDirectory:1\"><Result>&lt;DIDL-Lite/&gt;</Result>"
                    + "<NumberReturned>0</NumberReturned><TotalMatches>0</TotalMatches>"
                    + "</u:BrowseResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 reply, which is the value
            // sendResponseHeaders expects.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // With null for both optional arguments, browseContent sends ObjectID 0 and
            // BrowseDirectChildren, as the assertions below check.
            QuickCastRemoteMediaController.ActionResult result = QuickCastRemoteMediaController.browseContent(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cds/control", null, null);
            assertTrue(result.isOk());
            assertTrue(result.getResponseXml().contains("<TotalMatches>0</TotalMatches>"));
            assertEquals("\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"", seen.get(0));
            assertTrue(seen.get(1).contains("<ObjectID>0</ObjectID>"));
            assertTrue(seen.get(1).contains("<BrowseFlag>BrowseDirectChildren</BrowseFlag>"));
        } finally {
            // stop(0) shuts the server down at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    /**
     * The handler accepts only action 1, the cast, and answers any other action with QUEUE_FULL.
     * So castUri followed by play gives two dispatched, one accepted, one rejected and one
     * completed.
     */
    @Test
    public void runtimeDiagnosticsCountRequests() throws Exception {
        start(request -> {
            if (request.getAction() != 1) {
                return QuickCastDlnaConstants.DispatchResult.QUEUE_FULL;
            }
            worker.execute(() -> manager.completeRequest(request, 0, "", null));
            return 0;
        }, null);
        manager.addRenderer(new QuickCastDlnaRendererConfig("tv", "TV", "renderer"));
        // Snapshot taken before any control call: lifecycle state 2, the configured bind address,
        // one renderer and nothing dispatched yet.
        QuickCastDlnaManagerDiagnostics before = manager.getDiagnostics();
        assertEquals(2, before.getLifecycleState());
        assertEquals("127.0.0.1", before.getBindAddress());
        assertEquals(1, before.getRendererCount());
        assertEquals(0, before.getDispatchedRequestCount());

        String avTransport = controlUrls().getAvTransportControlUrl();
        assertEquals(0, QuickCastRemoteMediaController.castUri(avTransport, MEDIA, "Clip", "video/mp4"));
        // The handler rejects play, so the control call returns a non-zero result.
        assertNotEquals(0, QuickCastRemoteMediaController.play(avTransport));
        // The completion's counters move after its reply; the worker has run it once this returns.
        worker.submit(() -> { }).get(5, TimeUnit.SECONDS);

        QuickCastDlnaManagerDiagnostics after = manager.getDiagnostics();
        // Dispatched 2 is the accepted cast plus the rejected play. Completed is 1 because only
        // the cast was completed on the worker.
        assertEquals(2, after.getDispatchedRequestCount());
        assertEquals(1, after.getAcceptedRequestCount());
        assertEquals(1, after.getRejectedRequestCount());
        assertEquals(1, after.getCompletedRequestCount());
        assertEquals("requestComplete", after.getLastOperation());
        // The per-renderer counters match the totals because tv is the only renderer.
        QuickCastDlnaRendererDiagnostics tv = after.getRenderers().get(0);
        assertEquals(1, tv.getAcceptedRequestCount());
        assertEquals(1, tv.getRejectedRequestCount());
        assertEquals(1, tv.getCompletedRequestCount());
    }

    /**
     * The app's player is a QuickCastMediaHost wrapped in QuickCastDlnaMediaHostAdapter, which
     * uses the worker. The adapter refuses requests until it is bound to an output zone of the
     * coordinator.
     */
    @Test
    public void appPlayerDrivenThroughTheMediaHostAdapter() throws Exception {
        List<QuickCastMediaHost.Request> handled = new CopyOnWriteArrayList<>();
        // handle completes synchronously with an accepted snapshot whose state is PLAYING for a
        // PLAY command and READY for any other.
        QuickCastMediaHost player = new QuickCastMediaHost() {
            @Override
            public void handle(Request request, Completion completion) {
                handled.add(request);
                completion.complete(Result.accepted(new Snapshot(request.getIdentity(),
                        request.getCommand() == Command.PLAY ? PlaybackState.PLAYING : PlaybackState.READY,
                        TerminalOutcome.NONE, 60_000, 0, 1f, false, 0, 0, null)));
            }

            @Override
            public Snapshot getSnapshot(Identity identity) {
                return new Snapshot(identity, PlaybackState.IDLE, TerminalOutcome.NONE,
                        0, 0, 1f, false, 0, 0, null);
            }
        };
        QuickCastDlnaMediaHostAdapter adapter = new QuickCastDlnaMediaHostAdapter(player, worker);
        // The endpoint keeps its registry to itself, so the app's coordinator runs standalone and
        // is told of each playback a request carries.
        ZoneOwnershipCoordinator coordinator = new ZoneOwnershipCoordinator();
        // The zone name registered here has to match the one later passed to bindOutputOwnership.
        coordinator.registerZone("display:main");
        start(request -> {
            // Only requests that carry a playback identity are registered, each as CREATED, before
            // the adapter sees the request.
            if (request.getContext().hasPlaybackIdentity()) {
                coordinator.registerPlayback(request.getContext().getIdentity(),
                        QuickCastPlaybackState.CREATED);
            }
            return adapter.onRequest(request);
        }, null);
        manager.addRenderer(new QuickCastDlnaRendererConfig("tv", "TV", "renderer"));
        String avTransport = controlUrls().getAvTransportControlUrl();

        // Before binding, the adapter refuses the cast and the host's handle is never called.
        assertNotEquals("refused before binding", 0,
                QuickCastRemoteMediaController.castUri(avTransport, MEDIA, "Clip", "video/mp4"));
        assertTrue(handled.isEmpty());

        adapter.bindOutputOwnership(coordinator, "display:main");
        assertEquals(0, QuickCastRemoteMediaController.castUri(avTransport, MEDIA, "Clip", "video/mp4"));
        assertEquals(0, QuickCastRemoteMediaController.play(avTransport));
        // Exactly two requests reached the host: OPEN carrying the cast URI, then PLAY.
        assertEquals(2, handled.size());
        assertEquals(QuickCastMediaHost.Command.OPEN, handled.get(0).getCommand());
        assertEquals(MEDIA, handled.get(0).getAbsoluteMediaUrl());
        assertEquals(QuickCastMediaHost.Command.PLAY, handled.get(1).getCommand());
        assertTrue("the projection comes from the host's snapshot",
                QuickCastRemoteMediaController.getTransportInfo(avTransport).getResponseXml()
                        .contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
    }

    /**
     * Turns native debug logging on before start, then waits up to 5 s for a level-4 line about
     * Play. The flag is reset in finally so later tests run without it.
     */
    @Test
    public void nativeLogFeedAndDebugFlag() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        CountDownLatch requestLine = new CountDownLatch(1);
        QuickCastDlnaManager.LogListener log = (level, component, message) -> {
            lines.add(message);
            // Only a level-4 line containing Play releases the latch; every other line is just
            // recorded.
            if (level == 4 && message.contains("Play")) {
                requestLine.countDown();
            }
        };
        QuickCast.setDlnaDebugLoggingEnabledNative(true);
        try {
            assertTrue(QuickCast.isDlnaDebugLoggingEnabledNative());
            start(request -> 1, log);
            // The first line recorded, before any renderer exists, starts with runtime started, so
            // the listener receives lines from start onward.
            assertTrue(lines.get(0).startsWith("runtime started"));
            manager.addRenderer(new QuickCastDlnaRendererConfig("tv", "TV", "renderer"));
            QuickCastRemoteMediaController.play(controlUrls().getAvTransportControlUrl());
            assertTrue("debug lines follow the flag", requestLine.await(5, TimeUnit.SECONDS));
        } finally {
            QuickCast.setDlnaDebugLoggingEnabledNative(false);
        }
        assertFalse(QuickCast.isDlnaDebugLoggingEnabledNative());
    }

    /**
     * Shared start with loopback bind, the reserved HTTP port and no renderer limit set. log may
     * be null and is passed to logListener as it is.
     */
    private void start(QuickCastDlnaManager.RequestHandler handler,
                       QuickCastDlnaManager.LogListener log) {
        manager = endpoint.startReceiver(QuickCastDlnaReceiverSpec.builder(
                QuickCastDlnaRuntimeConfig.builder("127.0.0.1").httpPort(httpPort).build(),
                handler, QuickCastDlnaDeviceProfile.neutral()).logListener(log).build());
    }

    /**
     * Expects addRenderer to throw QuickCastDlnaException with the given status. If the call
     * succeeds, the test fails with a message naming the renderer id.
     */
    private void assertAddRefused(QuickCastDlnaRendererConfig config, int status) {
        try {
            manager.addRenderer(config);
            fail(config.getRendererId() + " is refused");
        } catch (QuickCastDlnaException expected) {
            assertEquals(status, expected.getStatus());
        }
    }

    /**
     * Resolves the AVTransport and RenderingControl URLs from the served description; every caller
     * adds a renderer first.
     */
    private QuickCastRemoteMediaController.ControlUrls controlUrls() {
        return QuickCastRemoteMediaController.resolveControlUrls(
                "http://127.0.0.1:" + httpPort + "/description.xml");
    }

    /** The device description, or null when none is served. */
    private String description() throws Exception {
        // Any status other than 200 counts as no description. The connection is disconnected in
        // either case.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + httpPort + "/description.xml").openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream body = connection.getInputStream()) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
