/*
 * Checks how EndpointRuntimeRegistry orders, refuses and ends lifecycle records. setUp attaches
 * listeners that gather every receiver, session, playback, discovery and discovery-device event
 * into one shared list. It then takes a DLNA receiver through STARTING to LISTENING and registers
 * renderer-1 through a DlnaRuntimeIdentityBridge. Each test drives requests through the bridge,
 * turns the gathered events into short strings with states(), and compares them with the expected
 * order. tearDown closes the registry after every test, including tests that have already closed
 * it; a second close must emit nothing.
 */
package com.veltenia.cast.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastDiscoveryDeviceEvent;
import com.veltenia.cast.events.QuickCastDiscoveryEvent;
import com.veltenia.cast.events.QuickCastDiscoveryState;
import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastErrorCode;
import com.veltenia.cast.events.QuickCastEvent;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastPlaybackEvent;
import com.veltenia.cast.events.QuickCastReceiverEvent;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastSessionEvent;
import com.veltenia.cast.events.QuickCastSessionState;
import com.veltenia.cast.events.QuickCastTerminalReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The registry rules that control-point requests and lifecycle events rest on. Records
 * are driven as QuickCastEndpoint drives the receiver and discovery, and as the DLNA identity
 * bridge drives renderers, sessions and playbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointRuntimeRegistryTest {
    private static final QuickCastProtocol.Value DLNA = QuickCastProtocol.Value.DLNA;

    private EndpointRuntimeRegistry registry;
    private ReceiverRuntimeRecord receiver;
    private DlnaRuntimeIdentityBridge bridge;
    /**
     * One list for all five listener kinds, so assertions see the order across kinds as
     * dispatched; tests clear it to look only at events after a given step.
     */
    private final List<QuickCastEvent> events = new ArrayList<QuickCastEvent>();

    @Before
    public void setUp() {
        registry = EndpointRuntimeRegistry.create();
        QuickCastEventDispatcher dispatcher = registry.getDispatcher();
        // A throwing listener is reported as a diagnostic and does not stop the others.
        dispatcher.addReceiverListener(event -> { throw new IllegalStateException("listener"); });
        // Added after the throwing listener, so the receiver events found in this list show that
        // dispatch went past the failure.
        dispatcher.addReceiverListener(events::add);
        dispatcher.addSessionListener(events::add);
        dispatcher.addPlaybackListener(events::add);
        dispatcher.addDiscoveryListener(events::add);
        dispatcher.addDiscoveryDeviceListener(events::add);
        // A new receiver starts in CREATED and is moved one state at a time; each accepted
        // transition returns true and emits one receiver event, which is why every test's list
        // starts with STARTING and LISTENING unless cleared.
        receiver = registry.beginReceiver(DLNA);
        assertTrue(registry.transitionReceiver(receiver, QuickCastReceiverState.STARTING, null, null));
        assertTrue(registry.transitionReceiver(receiver, QuickCastReceiverState.LISTENING, null, null));
        // The bridge is bound to this receiver, and renderer-1 is registered at generation 1,
        // which request() always passes back.
        bridge = new DlnaRuntimeIdentityBridge(registry, receiver);
        assertTrue(bridge.registerRenderer("renderer-1", 1L));
    }

    @After
    public void tearDown() {
        registry.close();
    }

    /** A control request on renderer-1; request id, operation id and sequence share one value. */
    private QuickCastEventContext request(String session, long sessionGeneration, long playback,
                                          long sequence) {
        // Playback 0 sends an empty playback id, so the request opens a session without a
        // playback; otherwise the id is "play-" plus the generation. One sequence value fills
        // request id, operation id and sequence. A refused request comes back as null.
        return bridge.onRequest("renderer-1", 1L, session, sessionGeneration,
                playback == 0L ? "" : "play-" + playback, playback, sequence, sequence, sequence);
    }

    /**
     * Flattens events to "kind STATE" plus the terminal reason when present; for example, a
     * session ended by a newer one becomes "session ENDED SUPERSEDED". Receiver strings carry no
     * reason.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (QuickCastEvent event : events) {
            if (event instanceof QuickCastReceiverEvent) {
                states.add("receiver " + ((QuickCastReceiverEvent) event).getState());
            } else if (event instanceof QuickCastSessionEvent) {
                QuickCastSessionEvent session = (QuickCastSessionEvent) event;
                states.add("session " + session.getState()
                        + (session.getTerminalReason() == null ? "" : " " + session.getTerminalReason()));
            } else if (event instanceof QuickCastPlaybackEvent) {
                QuickCastPlaybackEvent playback = (QuickCastPlaybackEvent) event;
                states.add("playback " + playback.getState()
                        + (playback.getTerminalReason() == null ? "" : " " + playback.getTerminalReason()));
            } else if (event instanceof QuickCastDiscoveryEvent) {
                QuickCastDiscoveryEvent discovery = (QuickCastDiscoveryEvent) event;
                states.add("discovery " + discovery.getState()
                        + (discovery.getTerminalReason() == null ? "" : " " + discovery.getTerminalReason()));
            } else {
                // Only five listener kinds are registered, so whatever falls through here is a
                // device event and is named by its stable key.
                states.add("device " + ((QuickCastDiscoveryDeviceEvent) event).getStableKey());
            }
        }
        return states;
    }

    @Test
    public void eventsReachListenersInOneIncreasingSequence() {
        // The first request on a new session and playback opens both, emitting the four session
        // and playback events that follow the receiver ones in the expected list.
        QuickCastEventContext context = request("s", 1L, 1L, 1L);
        assertNotNull(context);
        // Completing the request, with the same renderer, session, playback and sequence values,
        // adds the playback PLAYING event.
        bridge.onRequestCompleted("renderer-1", 1L, "s", 1L, "play-1", 1L, 1L, 3, 0, null);
        DiscoveryRuntimeRecord discovery =
                registry.beginDiscovery(Collections.singletonList(DLNA));
        // The device is emitted while discovery is still STARTING and is still dispatched; the key
        // string is only compared as given.
        registry.emitDiscoveryDevice(discovery, DLNA, "2|ssdp|127.0.0.1|1900|",
                "TV", "127.0.0.1", 1900, "", "ssdp");
        assertTrue(registry.transitionDiscovery(discovery, QuickCastDiscoveryState.RUNNING, null, null));

        assertEquals(Arrays.asList("receiver STARTING", "receiver LISTENING",
                "session NEGOTIATING", "session CONNECTED", "playback CREATED", "playback PREPARING",
                "playback PLAYING", "discovery STARTING", "device 2|ssdp|127.0.0.1|1900|",
                "discovery RUNNING"), states());
        // A single counter stamps events of every record kind, so sequences rise strictly across
        // receiver, session, playback and discovery events alike.
        long last = 0L;
        for (QuickCastEvent event : events) {
            assertTrue(event.getContext().getEventSequence() > last);
            last = event.getContext().getEventSequence();
        }
        // Each record keeps the sequence of its own last event: discovery emitted last overall,
        // and the receiver's last is its LISTENING event at index 1.
        assertEquals(last, discovery.getLastEventSequence());
        assertEquals(events.get(1).getContext().getEventSequence(), receiver.getLastEventSequence());
        // The request context is stamped from the same sequence, between its own events.
        assertTrue(context.getEventSequence() > events.get(5).getContext().getEventSequence());
        assertTrue(context.getEventSequence() < events.get(6).getContext().getEventSequence());
        assertEquals("renderer-1", context.getResourceId());
        assertEquals("renderer-control", context.getTransportId());
        // Index 4 is the playback CREATED event, so the request context points at the playback the
        // request opened.
        assertEquals(events.get(4).getContext().getPlaybackId(), context.getPlaybackId());
    }

    @Test
    public void refusedTransitionsReturnFalseAndEmitNothing() {
        DiscoveryRuntimeRecord discovery =
                registry.beginDiscovery(Collections.singletonList(DLNA));
        // Discovery is taken to STOPPED with STOP_REQUESTED, so it is terminal before the refusals
        // below; the count is noted afterwards.
        assertTrue(registry.transitionDiscovery(discovery, QuickCastDiscoveryState.STOPPING, null, null));
        assertTrue(registry.transitionDiscovery(discovery, QuickCastDiscoveryState.STOPPED,
                QuickCastTerminalReason.STOP_REQUESTED, null));
        int emitted = events.size();

        assertFalse("backwards", registry.transitionReceiver(receiver,
                QuickCastReceiverState.STARTING, null, null));
        assertFalse("same state", registry.transitionReceiver(receiver,
                QuickCastReceiverState.LISTENING, null, null));
        assertFalse("after terminal", registry.transitionDiscovery(discovery,
                QuickCastDiscoveryState.FAILED, QuickCastTerminalReason.FAILURE, null));
        // Its result is not checked; the unchanged event count below shows the device on a stopped
        // discovery was dropped.
        registry.emitDiscoveryDevice(discovery, DLNA, "key", "TV", "127.0.0.1", 1900, "", "ssdp");
        assertEquals(emitted, events.size());
        // The refused FAILED transition left both the state and the reason as they were.
        assertEquals(QuickCastDiscoveryState.STOPPED, discovery.getState());
        assertEquals(QuickCastTerminalReason.STOP_REQUESTED, discovery.getTerminalReason());
    }

    @Test
    public void newSessionSupersedesLiveOneAndRemovalEndsTheRest() {
        QuickCastEventContext first = request("s-1", 1L, 1L, 1L);
        assertNotNull(first);
        // The identity from the request context finds the live playback, which is kept to check
        // that it turns terminal.
        PlaybackRuntimeRecord firstPlayback = registry.findActivePlayback(first.getIdentity());
        assertNotNull(firstPlayback);
        events.clear();

        // A newer session generation opens a new registry session on the same renderer.
        QuickCastEventContext second = request("s-2", 2L, 2L, 1L);
        // Sequence 1 is accepted again on the new session, so the value consumed on s-1 does not
        // carry over.
        assertNotNull(second);
        // The old session ends and then its playback stops, both SUPERSEDED, before the new
        // session opens.
        assertEquals(Arrays.asList("session ENDED SUPERSEDED", "playback STOPPED SUPERSEDED",
                "session NEGOTIATING", "session CONNECTED", "playback CREATED",
                "playback PREPARING"), states());
        assertTrue(firstPlayback.isTerminal());
        assertNull(registry.findActivePlayback(first.getIdentity()));
        // After the active lookup returns null, the registry still remembers the identity as
        // terminated.
        assertTrue(registry.wasPlaybackTerminated(first.getIdentity()));
        assertFalse(registry.wasPlaybackTerminated(second.getIdentity()));
        // The old context is refused as TERMINAL_IDENTITY, not as stale, and its transport is no
        // longer current.
        assertEquals(Acceptance.Code.TERMINAL_IDENTITY,
                registry.admitEventContext(first).getCode());
        assertFalse(registry.isCurrentTransport(first.getIdentity()));
        assertTrue(registry.isCurrentTransport(second.getIdentity()));
        events.clear();

        // Removing the renderer at its registered generation ends the live session and playback,
        // both with RESOURCE_REMOVED.
        assertTrue(bridge.removeRenderer("renderer-1", 1L));
        assertEquals(Arrays.asList("session ENDED RESOURCE_REMOVED",
                "playback STOPPED RESOURCE_REMOVED"), states());
        assertFalse(registry.isCurrentTransport(second.getIdentity()));
        assertEquals(Acceptance.Code.TERMINAL_IDENTITY,
                registry.admitEventContext(second).getCode());
    }

    @Test
    public void protocolSequenceIsConsumedOnce() {
        QuickCastEventContext five = request("s", 1L, 1L, 5L);
        assertNotNull(five);
        // Replaying 5 or sending a lower value returns null from the bridge, while 6 is accepted.
        assertNull("replayed sequence", request("s", 1L, 1L, 5L));
        assertNull("older sequence", request("s", 1L, 1L, 4L));
        QuickCastEventContext six = request("s", 1L, 1L, 6L);
        assertNotNull(six);

        // Request path: the issued context is admitted once, later through the coordinator; one
        // overtaken by a newer value is stale.
        assertTrue(registry.admitEventContext(six).isAccepted());
        // Admission consumes the context, so the same context presented twice is stale the second
        // time.
        assertEquals(Acceptance.Code.STALE_IDENTITY, registry.admitEventContext(six).getCode());
        // Five was issued but never admitted, and six has overtaken it, so it is stale too.
        assertEquals(Acceptance.Code.STALE_IDENTITY, registry.admitEventContext(five).getCode());

        // Notification path: the lane is the registry session id, and admission follows issue.
        ProtocolSequence sequence = ProtocolSequence.of(ProtocolSequence.Kind.IPC,
                six.getSessionId(), 7L);
        // wouldAdmitProtocolSequence only checks; it stays true until the context for 7 is issued,
        // which consumes the value.
        assertTrue(registry.wouldAdmitProtocolSequence(DLNA, sequence));
        SessionRuntimeRecord session = registry.findActivePlayback(six.getIdentity()).getSession();
        QuickCastEventContext seven = registry.newProtocolEventContext(receiver, session, null,
                "7", sequence, null, null);
        assertFalse(registry.wouldAdmitProtocolSequence(DLNA, sequence));
        assertTrue(registry.admitEventContext(seven).isAccepted());
        // A lane with no registered session is refused.
        assertFalse(registry.wouldAdmitProtocolSequence(DLNA,
                ProtocolSequence.of(ProtocolSequence.Kind.IPC, "unregistered-lane", 1L)));
    }

    @Test
    public void closeEndsEverythingAndRefusesAfterwards() {
        QuickCastEventContext context = request("s", 1L, 1L, 1L);
        assertNotNull(context);
        DiscoveryRuntimeRecord discovery =
                registry.beginDiscovery(Collections.singletonList(DLNA));
        events.clear();

        registry.close();
        // Close stops the receiver first, then ends the session, playback and discovery, all with
        // OWNER_CLOSED.
        assertEquals(Arrays.asList("receiver STOPPED", "session ENDED OWNER_CLOSED",
                "playback STOPPED OWNER_CLOSED", "discovery STOPPED OWNER_CLOSED"), states());
        assertEquals(QuickCastTerminalReason.OWNER_CLOSED, receiver.getTerminalReason());
        assertTrue(registry.wasPlaybackTerminated(context.getIdentity()));

        // After close, every transition and admission is refused, and beginning any new record
        // throws.
        assertFalse(registry.transitionReceiver(receiver, QuickCastReceiverState.LISTENING, null, null));
        assertFalse(registry.transitionDiscovery(discovery, QuickCastDiscoveryState.RUNNING, null, null));
        assertFalse(registry.admitEventContext(context).isAccepted());
        assertThrows(IllegalStateException.class, () -> registry.beginReceiver(DLNA));
        assertThrows(IllegalStateException.class,
                () -> registry.beginDiscovery(Collections.singletonList(DLNA)));
        registry.close();
        // The second close adds nothing, so the list still holds the four events from the first.
        assertEquals(4, events.size());
    }

    @Test
    public void oneLiveReceiverPerProtocol() {
        // While the first receiver is live, a second one for the same protocol throws.
        assertThrows(IllegalStateException.class, () -> registry.beginReceiver(DLNA));
        // Playback 0 opens only a session, so failing the receiver emits no playback event below.
        assertNotNull(request("s", 1L, 0L, 1L));
        events.clear();

        // A failed receiver frees the slot and fails what hangs below it with the same error.
        assertTrue(registry.transitionReceiver(receiver, QuickCastReceiverState.FAILED,
                QuickCastTerminalReason.FAILURE,
                new QuickCastError(QuickCastErrorCode.NATIVE_FAILURE, "dlna.runtime-stop", false)));
        assertEquals(Arrays.asList("receiver FAILED", "session FAILED FAILURE"), states());
        assertEquals(QuickCastSessionState.FAILED, ((QuickCastSessionEvent) events.get(1)).getState());
        assertNotNull(((QuickCastSessionEvent) events.get(1)).getError());
        // Once the old receiver has failed, a new one may begin; it starts in CREATED with a
        // higher generation.
        ReceiverRuntimeRecord next = registry.beginReceiver(DLNA);
        assertEquals(QuickCastReceiverState.CREATED, next.getState());
        assertTrue(next.getGeneration() > receiver.getGeneration());
    }
}
