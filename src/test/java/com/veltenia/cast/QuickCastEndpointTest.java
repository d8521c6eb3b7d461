/*
 * Drives a QuickCastEndpoint end to end on loopback under Robolectric, with a fresh endpoint bound
 * to a free SSDP port before each test and closed after it. The widest test starts a DLNA receiver
 * on the endpoint, finds it through the endpoint's own discovery and casts to it with
 * QuickCastRemoteMediaController. It then waits for receiver, session, playback and discovery
 * events on the listeners. The other tests cover snapshots, one discovery run at a time, one
 * endpoint per process, ordered delivery to registered listeners only, and how the discovery flag
 * affects a running and a new run. Events arrive on other threads, so listeners collect into
 * CopyOnWriteArrayList and await polls with a deadline.
 */
package com.veltenia.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.veltenia.cast.dlna.QuickCastDlnaConstants;
import com.veltenia.cast.dlna.QuickCastDlnaDeviceProfile;
import com.veltenia.cast.dlna.QuickCastDlnaManager;
import com.veltenia.cast.dlna.QuickCastDlnaReceiverSpec;
import com.veltenia.cast.dlna.QuickCastDlnaRendererConfig;
import com.veltenia.cast.dlna.QuickCastDlnaRuntimeConfig;
import com.veltenia.cast.endpoint.QuickCastEndpointRuntime;
import com.veltenia.cast.events.QuickCastDiscoveryDeviceEvent;
import com.veltenia.cast.events.QuickCastDiscoveryEvent;
import com.veltenia.cast.events.QuickCastDiscoveryState;
import com.veltenia.cast.events.QuickCastErrorCode;
import com.veltenia.cast.events.QuickCastPlaybackEvent;
import com.veltenia.cast.events.QuickCastPlaybackState;
import com.veltenia.cast.events.QuickCastReceiverEvent;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastSessionEvent;
import com.veltenia.cast.events.QuickCastSessionState;
import com.veltenia.cast.events.QuickCastTerminalReason;
import com.veltenia.cast.receiver.QuickCastDiscoveryListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Create and close an endpoint, events reach the listeners, endpoint and discovery snapshots,
 * discovery started and stopped; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickCastEndpointTest {
    /**
     * The same instance is passed to create, so createAndCloseAnEndpoint can assert that
     * getOptions returns this very object.
     */
    private final QuickCastEndpointOptions options = QuickCastEndpointOptions.builder().build();
    /**
     * A new endpoint is made before each test and must be closed after it, since the process
     * allows only one open endpoint at a time.
     */
    private QuickCastEndpoint endpoint;

    /** The receiver answers, and discovery searches, on a free SSDP port rather than on 1900. */
    @Before
    public void createEndpoint() throws Exception {
        // Binding port 0 lets the system pick a free UDP port; the socket is closed again so the
        // endpoint can use that port.
        int ssdpPort;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ssdpPort = free.getLocalPort();
        }
        // Both properties are set before the endpoint exists: the receiver answers on this port,
        // and discovery sends its search to loopback on the same port, so the two meet without
        // port 1900.
        System.setProperty("quickcast.ssdp.port", String.valueOf(ssdpPort));
        System.setProperty("quickcast.ssdp.address", "127.0.0.1:" + ssdpPort);
        endpoint = QuickCastEndpoint.create(RuntimeEnvironment.getApplication(), options);
    }

    @After
    public void closeEndpoint() {
        // Some tests have already closed the endpoint, so this relies on close being repeatable.
        endpoint.close();
        // Clearing the flags and properties keeps later tests from inheriting a disabled discovery
        // flag or a loopback SSDP address.
        QuickCast.resetFeatureFlags();
        System.clearProperty("quickcast.ssdp.port");
        System.clearProperty("quickcast.ssdp.address");
    }

    @Test
    public void createAndCloseAnEndpoint() {
        assertFalse(endpoint.getEndpointInstanceId().isEmpty());
        assertSame(options, endpoint.getOptions());

        // The second close must not throw; the @After hook then makes a third call.
        endpoint.close();
        endpoint.close();

        // The snapshot stays readable after close and reports it, while starting discovery on the
        // closed endpoint throws IllegalStateException.
        assertTrue(endpoint.getSnapshot().isClosed());
        try {
            endpoint.startDiscovery();
            fail("a closed endpoint starts no discovery");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void receiverSessionPlaybackAndDiscoveryEventsReachTheListeners() throws Exception {
        // Copy-on-write lists let the listener threads add events while the test thread iterates
        // the same lists inside await.
        List<QuickCastReceiverEvent> receiverEvents = new CopyOnWriteArrayList<>();
        List<QuickCastSessionEvent> sessionEvents = new CopyOnWriteArrayList<>();
        List<QuickCastPlaybackEvent> playbackEvents = new CopyOnWriteArrayList<>();
        List<QuickCastDiscoveryEvent> discoveryEvents = new CopyOnWriteArrayList<>();
        List<QuickCastDiscoveryDeviceEvent> devices = new CopyOnWriteArrayList<>();
        endpoint.addReceiverListener(receiverEvents::add);
        endpoint.addSessionListener(sessionEvents::add);
        endpoint.addPlaybackListener(playbackEvents::add);
        endpoint.addDiscoveryListener(discoveryEvents::add);
        endpoint.addDiscoveryDeviceListener(devices::add);

        // The request handler completes each request off the callback thread, as it must.
        AtomicReference<QuickCastDlnaManager> receiver = new AtomicReference<>();
        // The handler answers ACCEPTED at once and completes the request on a new thread with OK;
        // the AtomicReference is set by startReceiver below, before any request can arrive.
        QuickCastDlnaManager.RequestHandler handler = request -> {
            new Thread(() -> receiver.get().completeRequest(
                    request, QuickCastDlnaConstants.RequestResult.OK, "", null)).start();
            return QuickCastDlnaConstants.DispatchResult.ACCEPTED;
        };
        // This HTTP port also identifies the receiver later, because findDevice looks for it in
        // the discovered device's metadata.
        int port = freePort();
        receiver.set(endpoint.startReceiver(QuickCastDlnaReceiverSpec.builder(
                QuickCastDlnaRuntimeConfig.builder("127.0.0.1").httpPort(port).build(),
                handler,
                QuickCastDlnaDeviceProfile.neutral()).build()));
        receiver.get().addRenderer(new QuickCastDlnaRendererConfig("tv", "Test TV", "endpoint-test-tv"));

        endpoint.startDiscovery();
        // Other devices may be reported too; only the one whose metadata holds this receiver's
        // port is taken.
        await("our renderer discovered", () -> findDevice(devices, port) != null);
        QuickCastDiscoveryDeviceEvent device = findDevice(devices, port);
        // The control URLs are resolved from what discovery reported (address, port and metadata),
        // the same path a sender would take.
        QuickCastRemoteMediaController.ControlUrls urls =
                QuickCastRemoteMediaController.resolveControlUrlsFromDiscovery(
                        device.getAddress(), device.getPort(), device.getMetadata());
        // The cast opens a receiver session, so the awaits below wait for its CONNECTED session
        // event and its PREPARING playback event.
        assertEquals(QuickCastRemoteMediaController.RESULT_OK, QuickCastRemoteMediaController.castUri(
                urls.getAvTransportControlUrl(), "http://127.0.0.1:9/clip.mp4", "clip", "video/mp4"));
        await("session connected", () -> containsSession(sessionEvents, QuickCastSessionState.CONNECTED));
        await("playback preparing", () -> containsPlayback(playbackEvents, QuickCastPlaybackState.PREPARING));
        assertEquals(QuickCastProtocol.Value.DLNA, device.getProtocol());
        // No stop has been requested yet, so the latest discovery event must still be RUNNING.
        assertEquals(QuickCastDiscoveryState.RUNNING, discoveryEvents.get(discoveryEvents.size() - 1).getState());

        // Closing the endpoint also stops its receiver: the last receiver event is STOPPED with
        // OWNER_CLOSED as its reason, after STARTING and LISTENING.
        endpoint.close();
        await("receiver stopped", () -> receiverStates(receiverEvents).contains(QuickCastReceiverState.STOPPED));
        assertEquals(Arrays.asList(QuickCastReceiverState.STARTING, QuickCastReceiverState.LISTENING),
                receiverStates(receiverEvents).subList(0, 2));
        QuickCastReceiverEvent last = receiverEvents.get(receiverEvents.size() - 1);
        assertEquals(QuickCastReceiverState.STOPPED, last.getState());
        assertEquals(QuickCastTerminalReason.OWNER_CLOSED, last.getTerminalReason());
    }

    @Test
    public void endpointAndDiscoverySnapshots() {
        // An idle endpoint has no receivers and no discovery entry in its snapshot.
        QuickCastEndpointSnapshot idle = endpoint.getSnapshot();
        assertEquals(endpoint.getEndpointInstanceId(), idle.getEndpointInstanceId());
        assertFalse(idle.isClosed());
        assertTrue(idle.getReceivers().isEmpty());
        assertNull(idle.getDiscovery());

        // The run's snapshot carries the same run id as the handle and lists DLNA as its only
        // protocol.
        QuickCastDiscoveryHandle handle = endpoint.startDiscovery();
        QuickCastDiscoverySnapshot running = endpoint.getSnapshot().getDiscovery();
        assertEquals(handle.getDiscoveryRunId(), running.getDiscoveryRunId());
        assertEquals(Collections.singletonList(QuickCastProtocol.Value.DLNA), running.getProtocols());
        assertEquals(QuickCastDiscoveryState.RUNNING, running.getState());
        assertNull(running.getTerminalReason());
        assertNull(running.getError());

        // The handle's snapshot is read right after stop with no waiting, so the run is already
        // STOPPED, with STOP_REQUESTED, when stop returns.
        handle.stop();
        QuickCastDiscoverySnapshot stopped = handle.getSnapshot();
        assertEquals(QuickCastDiscoveryState.STOPPED, stopped.getState());
        assertEquals(QuickCastTerminalReason.STOP_REQUESTED, stopped.getTerminalReason());
        // Stopping adds events to the run, so the last event sequence grows past the one seen
        // while running.
        assertTrue(stopped.getLastEventSequence() > running.getLastEventSequence());
        // The endpoint snapshot shows only a live run; the finished one stays readable through its
        // handle.
        assertNull("a finished run leaves the endpoint snapshot", endpoint.getSnapshot().getDiscovery());
    }

    @Test
    public void discoveryStartedAndStoppedThroughTheEndpoint() {
        QuickCastDiscoveryHandle first = endpoint.startDiscovery();
        assertTrue(endpoint.isDiscoveryRunning());
        assertFalse(first.isTerminal());
        // A start while a run is active fails with OWNER_CONFLICT and the detail
        // "discovery.already-active", and leaves the first run going.
        try {
            endpoint.startDiscovery();
            fail("one discovery run at a time");
        } catch (QuickCastDiscoveryStartException expected) {
            assertEquals(QuickCastErrorCode.OWNER_CONFLICT, expected.getError().getCode());
            assertEquals("discovery.already-active", expected.getError().getDetailCode());
        }

        // stopDiscovery on the endpoint ends the run that the first handle refers to.
        endpoint.stopDiscovery();
        assertTrue(first.isTerminal());
        assertFalse(endpoint.isDiscoveryRunning());

        // A later start gets a new run id and is RUNNING straight away.
        QuickCastDiscoveryHandle second = endpoint.startDiscovery();
        assertNotEquals(first.getDiscoveryRunId(), second.getDiscoveryRunId());
        assertEquals("a new run follows the new engine generation",
                QuickCastDiscoveryState.RUNNING, second.getSnapshot().getState());
        // Closing a handle ends its run just as stop does.
        second.close();
        assertTrue(second.isTerminal());
    }

    @Test
    public void oneEndpointPerProcessAndItsDiscoveryObserver() {
        // While an endpoint is open, the runtime reports that it will not restart discovery itself
        // after a flag change.
        assertFalse("the endpoint observes discovery",
                QuickCastEndpointRuntime.shouldAutoRestartDiscoveryAfterFeatureFlagChange());
        try {
            // A second create in the same process fails with IllegalStateException, and the failed
            // create leaves the first endpoint's observer in place.
            QuickCastEndpoint.create(RuntimeEnvironment.getApplication(), options);
            fail("a second endpoint in the process");
        } catch (IllegalStateException expected) {
        }
        assertFalse("the losing create leaves the observer installed",
                QuickCastEndpointRuntime.shouldAutoRestartDiscoveryAfterFeatureFlagChange());

        // After the first endpoint closes, auto-restart is on again and a new create succeeds with
        // a different instance id.
        endpoint.close();
        assertTrue(QuickCastEndpointRuntime.shouldAutoRestartDiscoveryAfterFeatureFlagChange());
        QuickCastEndpoint next = QuickCastEndpoint.create(RuntimeEnvironment.getApplication(), options);
        try {
            assertNotEquals(endpoint.getEndpointInstanceId(), next.getEndpointInstanceId());
        } finally {
            // next is closed in finally so that, whatever the asserts do, no endpoint is left open
            // for the next test; the @After close of the old endpoint is then a repeat.
            next.close();
        }
    }

    @Test
    public void discoveryEventsArriveInOrderAtRegisteredListenersOnly() throws Exception {
        List<QuickCastDiscoveryEvent> events = new CopyOnWriteArrayList<>();
        List<QuickCastDiscoveryEvent> removedSaw = new CopyOnWriteArrayList<>();
        // A listener added and removed before the run starts must get no events at all.
        QuickCastDiscoveryListener removed = removedSaw::add;
        endpoint.addDiscoveryListener(events::add);
        endpoint.addDiscoveryListener(removed);
        endpoint.removeDiscoveryListener(removed);

        QuickCastDiscoveryHandle handle = endpoint.startDiscovery();
        handle.stop();
        // Delivery is serialized: a drain running on a probe thread may deliver the last events.
        await("run stopped", () -> events.size() >= 4);

        assertTrue(removedSaw.isEmpty());
        // lastSequence starts at 0, so the first event's sequence must be positive, and each later
        // one must be larger than the one before it.
        List<QuickCastDiscoveryState> states = new ArrayList<>();
        long lastSequence = 0;
        for (QuickCastDiscoveryEvent event : events) {
            states.add(event.getState());
            assertEquals(handle.getDiscoveryRunId(), event.getContext().getDiscoveryRunId());
            assertTrue("sequences increase", event.getContext().getEventSequence() > lastSequence);
            lastSequence = event.getContext().getEventSequence();
        }
        // The run reports exactly these four states in this order; the STOPPED event carries
        // STOP_REQUESTED and no error.
        assertEquals(Arrays.asList(QuickCastDiscoveryState.STARTING, QuickCastDiscoveryState.RUNNING,
                QuickCastDiscoveryState.STOPPING, QuickCastDiscoveryState.STOPPED), states);
        assertEquals(QuickCastTerminalReason.STOP_REQUESTED, events.get(3).getTerminalReason());
        assertNull(events.get(3).getError());
    }

    @Test
    public void discoveryDisabledByTheFlags() {
        // The run starts before the flag is switched off, to show how a flag change affects a run
        // that is already going.
        QuickCastDiscoveryHandle handle = endpoint.startDiscovery();
        // Because the endpoint observes discovery, switching the flag off leaves its running run
        // as it is instead of restarting it.
        QuickCast.setDiscoveryEnabled(QuickCastProtocol.Value.DLNA, false);
        assertEquals("a flag change does not restart the endpoint's run",
                QuickCastDiscoveryState.RUNNING, handle.getSnapshot().getState());
        handle.stop();
        assertEquals(QuickCastDiscoveryState.STOPPED, handle.getSnapshot().getState());

        // With the flag off a new start is refused with DISABLED, and the detail code is the same
        // reason the capability status gives.
        try {
            endpoint.startDiscovery();
            fail("discovery is disabled");
        } catch (QuickCastDiscoveryStartException expected) {
            assertEquals(QuickCastErrorCode.DISABLED, expected.getError().getCode());
            assertEquals("dlna-discovery-runtime-disabled", expected.getError().getDetailCode());
        }
        // The refused start leaves no run behind.
        assertFalse(endpoint.isDiscoveryRunning());
    }

    /**
     * Matches ":port/" so that only a URL with this port followed by a path counts; it returns the
     * first match or null while discovery has not yet seen the receiver.
     */
    private static QuickCastDiscoveryDeviceEvent findDevice(
            List<QuickCastDiscoveryDeviceEvent> devices, int port) {
        for (QuickCastDiscoveryDeviceEvent device : devices) {
            if (device.getMetadata().contains(":" + port + "/")) {
                return device;
            }
        }
        return null;
    }

    private static boolean containsSession(List<QuickCastSessionEvent> events, QuickCastSessionState state) {
        for (QuickCastSessionEvent event : events) {
            if (event.getState() == state) return true;
        }
        return false;
    }

    private static boolean containsPlayback(List<QuickCastPlaybackEvent> events, QuickCastPlaybackState state) {
        for (QuickCastPlaybackEvent event : events) {
            if (event.getState() == state) return true;
        }
        return false;
    }

    private static List<QuickCastReceiverState> receiverStates(List<QuickCastReceiverEvent> events) {
        List<QuickCastReceiverState> states = new ArrayList<>();
        for (QuickCastReceiverEvent event : events) {
            states.add(event.getState());
        }
        return states;
    }

    /**
     * The socket is closed before the port is returned, so the receiver can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms until the condition holds, and fails with the given description once 15
     * seconds have passed; nanoTime is used because it is not affected by wall-clock changes.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        // The condition is checked before any sleep, so one that already holds returns without
        // waiting.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }
}
