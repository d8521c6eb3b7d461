package com.veltenia.cast.internal.runtime;

import android.util.Log;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.diagnostics.QuickCastDiagnostics;
import com.veltenia.cast.diagnostics.QuickCastReceiverDiagnostics;
import com.veltenia.cast.events.QuickCastDiscoveryDeviceEvent;
import com.veltenia.cast.events.QuickCastDiscoveryEvent;
import com.veltenia.cast.events.QuickCastDiscoveryState;
import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastEvent;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastEventScope;
import com.veltenia.cast.events.QuickCastPlaybackEvent;
import com.veltenia.cast.events.QuickCastPlaybackState;
import com.veltenia.cast.events.QuickCastReceiverEvent;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastRuntimeStatusCode;
import com.veltenia.cast.events.QuickCastSessionEvent;
import com.veltenia.cast.events.QuickCastSessionState;
import com.veltenia.cast.events.QuickCastTerminalReason;
import com.veltenia.cast.receiver.QuickCastReceiverIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One endpoint's registry of receiver, resource, transport, session, playback and discovery
 * records, and the single source of its event order.
 *
 * <p>Lock order: the ownership coordinator's lock, then this registry's lock, then a record's
 * monitor. Under its lock the registry never calls the coordinator, a listener or other outside
 * code. Events are stamped from one endpoint-wide, strictly increasing sequence and enqueued under
 * the lock, so queue order is sequence order; public methods drain after unlocking, and the
 * coordinator drains through drainEventsFromCoordinator once its own lock is released.
 *
 * <p>A record is live while it is listed here; it leaves the lists when it turns terminal. Ending
 * a record ends what hangs below it: a terminal receiver ends its resources, a removed resource
 * its sessions and transports, a terminal session its playback.
 */
public final class EndpointRuntimeRegistry {
    private static final String TAG = "QuickCastRuntime";
    /** Every identity this registry issues carries endpoint generation 1. */
    private static final long ENDPOINT_GENERATION = 1L;

    private final Object lock = new Object();
    private final RuntimeClock clock = new SystemRuntimeClock();
    private final RuntimeIdGenerator ids = new RandomRuntimeIdGenerator();
    private final String endpointInstanceId = ids.nextId("endpoint");
    private final QuickCastEventDispatcher dispatcher =
            new QuickCastEventDispatcher(this::onListenerException);
    /** One allocator for every kind, so a generation names one record of this registry. */
    private final GenerationAllocator generations = new GenerationAllocator();
    private final List<ReceiverRuntimeRecord> receivers = new ArrayList<ReceiverRuntimeRecord>();
    private final List<ResourceRuntimeRecord> resources = new ArrayList<ResourceRuntimeRecord>();
    private final List<TransportRuntimeRecord> transports = new ArrayList<TransportRuntimeRecord>();
    private final List<SessionRuntimeRecord> sessions = new ArrayList<SessionRuntimeRecord>();
    /** Keyed by CastIdentity.playbackIdentity(). */
    private final Map<CastIdentity, PlaybackRuntimeRecord> playbacks =
            new LinkedHashMap<CastIdentity, PlaybackRuntimeRecord>();
    /** Ended playbacks, so that late admissions report TERMINAL rather than UNKNOWN. */
    private final Set<CastIdentity> terminatedPlaybacks = new HashSet<CastIdentity>();
    private final List<DiscoveryRuntimeRecord> discoveries = new ArrayList<DiscoveryRuntimeRecord>();
    private final Map<SequenceLaneKey, SequenceLane> sequenceLanes =
            new HashMap<SequenceLaneKey, SequenceLane>();
    /** Last event sequence handed out; the first event gets 1. */
    private long lastEventSequence;
    private boolean closed;

    private EndpointRuntimeRegistry() {
        // The diagnostics hear each lifecycle event first, in event order and outside the lock.
        dispatcher.addReceiverListener(EndpointRuntimeRegistry::diagnoseReceiver);
        dispatcher.addSessionListener(EndpointRuntimeRegistry::diagnoseSession);
        dispatcher.addDiscoveryListener(EndpointRuntimeRegistry::diagnoseDiscovery);
    }

    public static EndpointRuntimeRegistry create() {
        return new EndpointRuntimeRegistry();
    }

    public String getEndpointInstanceId() {
        return endpointInstanceId;
    }

    public QuickCastEventDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Stops every live receiver and discovery run as OWNER_CLOSED, which ends what hangs below
     * them, and refuses new receivers and runs afterwards. Idempotent, and safe on a registry that
     * was never used.
     */
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            for (ReceiverRuntimeRecord receiver : new ArrayList<ReceiverRuntimeRecord>(receivers)) {
                emitReceiverLocked(receiver, QuickCastReceiverState.STOPPED,
                        QuickCastTerminalReason.OWNER_CLOSED, null);
            }
            for (DiscoveryRuntimeRecord discovery : new ArrayList<DiscoveryRuntimeRecord>(discoveries)) {
                emitDiscoveryLocked(discovery, QuickCastDiscoveryState.STOPPED,
                        QuickCastTerminalReason.OWNER_CLOSED, null);
            }
            closed = true;
        }
        dispatcher.drain();
    }

    // ---------------------------------------------------------------- receivers

    /**
     * Begins a receiver in CREATED, with last sequence 0 and no event: a receiver is announced
     * from STARTING on. One live receiver per protocol: a second one, or a closed registry, throws
     * IllegalStateException.
     */
    public ReceiverRuntimeRecord beginReceiver(QuickCastProtocol.Value protocol) {
        Objects.requireNonNull(protocol, "protocol");
        ReceiverRuntimeRecord record;
        synchronized (lock) {
            requireOpenLocked();
            for (ReceiverRuntimeRecord live : receivers) {
                if (live.getIdentity().getProtocol() == protocol) {
                    throw new IllegalStateException("a receiver for " + protocol + " is already live");
                }
            }
            long generation = generations.next();
            record = new ReceiverRuntimeRecord(new QuickCastReceiverIdentity(protocol,
                    endpointInstanceId, ENDPOINT_GENERATION, ids.nextId("receiver"), generation),
                    generation);
            receivers.add(record);
        }
        return record;
    }

    /**
     * Returns false, changing nothing, when the registry is closed, the record is terminal or not
     * this registry's, or the move goes backwards. A terminal state ends the receiver's resources
     * with the same reason.
     */
    public boolean transitionReceiver(ReceiverRuntimeRecord record, QuickCastReceiverState state,
                                      QuickCastTerminalReason reason, QuickCastError error) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(state, "state");
        synchronized (lock) {
            RuntimeDiagnosticCode refusal = transitionRefusalLocked(record.isTerminal(),
                    state.isTerminal(), receivers.contains(record),
                    isForward(record.getState(), state, state.isTerminal()),
                    RuntimeDiagnosticCode.STALE_RECEIVER_EVENT);
            if (refusal != null) {
                diagnostic(refusal, record.getIdentity().getProtocol(), RuntimeIdentityScope.RECEIVER,
                        record.getIdentity().getReceiverInstanceId());
                return false;
            }
            emitReceiverLocked(record, state, reason, error);
        }
        dispatcher.drain();
        return true;
    }

    // ---------------------------------------------------------------- resources and transports

    /** A receiver that is not live throws IllegalStateException. */
    ResourceRuntimeRecord registerResource(ReceiverRuntimeRecord receiver, String resourceId) {
        Objects.requireNonNull(receiver, "receiver");
        Objects.requireNonNull(resourceId, "resourceId");
        synchronized (lock) {
            requireLive(receivers.contains(receiver), "receiver");
            ResourceRuntimeRecord resource =
                    new ResourceRuntimeRecord(receiver, resourceId, generations.next());
            resources.add(resource);
            return resource;
        }
    }

    /**
     * Ends the resource's sessions (and so their playbacks) as RESOURCE_REMOVED, ends its
     * transports and marks it terminal. False when it was not live.
     */
    boolean removeResource(ResourceRuntimeRecord resource) {
        Objects.requireNonNull(resource, "resource");
        synchronized (lock) {
            if (!resources.contains(resource)) {
                return false;
            }
            endResourceLocked(resource, QuickCastTerminalReason.RESOURCE_REMOVED, null);
        }
        dispatcher.drain();
        return true;
    }

    /**
     * The resource names its receiver. A resource that is not live throws IllegalStateException.
     */
    TransportRuntimeRecord registerTransport(ReceiverRuntimeRecord receiver,
                                             ResourceRuntimeRecord resource, String transportId) {
        Objects.requireNonNull(resource, "resource");
        Objects.requireNonNull(transportId, "transportId");
        synchronized (lock) {
            requireLive(resources.contains(resource), "resource");
            TransportRuntimeRecord transport =
                    new TransportRuntimeRecord(resource, transportId, generations.next());
            transports.add(transport);
            return transport;
        }
    }

    /** The bridge binds a transport it has just registered to the session it has just begun. */
    void bindTransport(TransportRuntimeRecord transport, SessionRuntimeRecord session) {
        transport.bind(session);
    }

    /** Marks the transport terminal, so no identity names it as current any more. */
    void removeTransport(TransportRuntimeRecord transport) {
        synchronized (lock) {
            transports.remove(transport);
            transport.markTerminal();
        }
    }

    // ---------------------------------------------------------------- sessions and playbacks

    /**
     * Begins a session in NEGOTIATING. A live session on the same resource is ended first as
     * SUPERSEDED. The resource names its receiver; a resource that is not live throws
     * IllegalStateException.
     */
    SessionRuntimeRecord beginSession(ReceiverRuntimeRecord receiver, ResourceRuntimeRecord resource) {
        Objects.requireNonNull(resource, "resource");
        SessionRuntimeRecord session;
        synchronized (lock) {
            requireLive(resources.contains(resource), "resource");
            for (SessionRuntimeRecord live : new ArrayList<SessionRuntimeRecord>(sessions)) {
                if (live.getResource() == resource) {
                    endSessionLocked(live, QuickCastTerminalReason.SUPERSEDED, null);
                }
            }
            session = new SessionRuntimeRecord(resource, ids.nextId("session"), generations.next());
            sessions.add(session);
            emitSessionLocked(session, QuickCastSessionState.NEGOTIATING, null, null);
        }
        dispatcher.drain();
        return session;
    }

    /**
     * Same refusals as transitionReceiver. A terminal state ends the session's live playback with
     * the same reason.
     */
    boolean transitionSession(SessionRuntimeRecord session, QuickCastSessionState state,
                              QuickCastTerminalReason reason, QuickCastError error) {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(state, "state");
        synchronized (lock) {
            RuntimeDiagnosticCode refusal = transitionRefusalLocked(session.isTerminal(),
                    state.isTerminal(), sessions.contains(session),
                    isForward(session.getState(), state, state.isTerminal()),
                    RuntimeDiagnosticCode.STALE_SESSION_EVENT);
            if (refusal != null) {
                diagnostic(refusal, session.getResource().getReceiver().getIdentity().getProtocol(),
                        RuntimeIdentityScope.SESSION, session.getSessionId());
                return false;
            }
            emitSessionLocked(session, state, reason, error);
        }
        dispatcher.drain();
        return true;
    }

    /**
     * Begins a playback in CREATED. The session's live playback is stopped first as SUPERSEDED. A
     * session that is not live throws IllegalStateException.
     */
    PlaybackRuntimeRecord beginPlayback(SessionRuntimeRecord session, String operationId) {
        Objects.requireNonNull(session, "session");
        PlaybackRuntimeRecord playback;
        synchronized (lock) {
            requireLive(sessions.contains(session), "session");
            PlaybackRuntimeRecord live = livePlaybackLocked(session);
            if (live != null) {
                endPlaybackLocked(live, QuickCastTerminalReason.SUPERSEDED, null, operationId);
            }
            playback = new PlaybackRuntimeRecord(session, sessionIdentity(session)
                    .playback(ids.nextId("playback"), generations.next()).build());
            playbacks.put(playback.getIdentity(), playback);
            emitPlaybackLocked(playback, QuickCastPlaybackState.CREATED, null, null, operationId);
        }
        dispatcher.drain();
        return playback;
    }

    /**
     * Same refusals as transitionReceiver; PAUSED may also go back to PLAYING. The operation id,
     * when given, is carried by the event's context.
     */
    void transitionPlayback(PlaybackRuntimeRecord playback, QuickCastPlaybackState state,
                            QuickCastTerminalReason reason, QuickCastError error,
                            String operationId) {
        Objects.requireNonNull(playback, "playback");
        Objects.requireNonNull(state, "state");
        synchronized (lock) {
            QuickCastPlaybackState from = playback.getState();
            RuntimeDiagnosticCode refusal = transitionRefusalLocked(playback.isTerminal(),
                    state.isTerminal(), playbacks.get(playback.getIdentity()) == playback,
                    isForward(from, state, state.isTerminal())
                            || (from == QuickCastPlaybackState.PAUSED
                            && state == QuickCastPlaybackState.PLAYING),
                    RuntimeDiagnosticCode.STALE_PLAYBACK_EVENT);
            if (refusal != null) {
                diagnostic(refusal, playback.getIdentity().getProtocol(),
                        RuntimeIdentityScope.PLAYBACK, playback.getIdentity().getPlaybackId());
                return;
            }
            emitPlaybackLocked(playback, state, reason, error, operationId);
        }
        dispatcher.drain();
    }

    // ---------------------------------------------------------------- discovery

    /**
     * Begins a run already in STARTING, with its STARTING event. A closed registry throws
     * IllegalStateException.
     */
    public DiscoveryRuntimeRecord beginDiscovery(List<QuickCastProtocol.Value> protocols) {
        DiscoveryRuntimeRecord record;
        synchronized (lock) {
            requireOpenLocked();
            record = new DiscoveryRuntimeRecord(ids.nextId("discovery"), protocols);
            discoveries.add(record);
            emitDiscoveryLocked(record, QuickCastDiscoveryState.STARTING, null, null);
        }
        dispatcher.drain();
        return record;
    }

    /** Same refusals as transitionReceiver; in particular false once the run is terminal. */
    public boolean transitionDiscovery(DiscoveryRuntimeRecord record, QuickCastDiscoveryState state,
                                       QuickCastTerminalReason reason, QuickCastError error) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(state, "state");
        synchronized (lock) {
            RuntimeDiagnosticCode refusal = transitionRefusalLocked(record.isTerminal(),
                    state.isTerminal(), discoveries.contains(record),
                    isForward(record.getState(), state, state.isTerminal()),
                    RuntimeDiagnosticCode.STALE_DISCOVERY_EVENT);
            if (refusal != null) {
                diagnostic(refusal, record.getProtocols().get(0), RuntimeIdentityScope.DISCOVERY,
                        record.getDiscoveryRunId());
                return false;
            }
            emitDiscoveryLocked(record, state, reason, error);
        }
        dispatcher.drain();
        return true;
    }

    /**
     * Emits one device found by a live run, in a context of the device's protocol; nothing once
     * the run has ended. The run's state and last sequence are left as they are.
     */
    public void emitDiscoveryDevice(DiscoveryRuntimeRecord record, QuickCastProtocol.Value protocol,
                                    String stableKey, String displayName, String address, int port,
                                    String metadata, String source) {
        synchronized (lock) {
            if (!discoveries.contains(record)) {
                return;
            }
            dispatcher.enqueue(new QuickCastDiscoveryDeviceEvent(
                    discoveryContextLocked(protocol, record), protocol, stableKey, displayName,
                    address, port, metadata, source));
        }
        dispatcher.drain();
    }

    // ---------------------------------------------------------------- protocol sequences

    void registerProtocolSequenceLane(QuickCastProtocol.Value protocol, ProtocolSequence.Kind kind,
                                      String lane) {
        synchronized (lock) {
            sequenceLanes.put(new SequenceLaneKey(protocol, kind, lane), new SequenceLane());
        }
    }

    void unregisterProtocolSequenceLane(QuickCastProtocol.Value protocol, ProtocolSequence.Kind kind,
                                        String lane) {
        synchronized (lock) {
            sequenceLanes.remove(new SequenceLaneKey(protocol, kind, lane));
        }
    }

    /**
     * Pure preview: true when the lane is registered and the value lies above its high-water mark.
     */
    boolean wouldAdmitProtocolSequence(QuickCastProtocol.Value protocol, ProtocolSequence sequence) {
        synchronized (lock) {
            SequenceLane lane = sequenceLanes.get(new SequenceLaneKey(protocol, sequence.getKind(),
                    sequence.getLaneIdentity()));
            return lane != null && sequence.getValue() > lane.highWaterMark;
        }
    }

    /**
     * Stamps a SESSION context, or a PLAYBACK one when a playback is given, naming endpoint,
     * receiver, resource, session, playback and transport with their generations; an owner token
     * adds its zone and epoch.
     *
     * <p>A protocol sequence the bridge has previewed with wouldAdmitProtocolSequence is consumed
     * here: the lane's high-water mark moves to it, and this context is remembered as its pending
     * holder. admitEventContext later accepts exactly that context once, so a request admitted
     * later through the coordinator and a notification admitted at once both pass, while a replay
     * of the value does not.
     */
    QuickCastEventContext newProtocolEventContext(ReceiverRuntimeRecord receiver,
                                                  SessionRuntimeRecord session,
                                                  PlaybackRuntimeRecord playback,
                                                  String operationId,
                                                  ProtocolSequence protocolSequence,
                                                  TransportRuntimeRecord transport,
                                                  ZoneOwnerToken ownerToken) {
        QuickCastProtocol.Value protocol = receiver.getIdentity().getProtocol();
        synchronized (lock) {
            CastIdentity.Builder identity = sessionIdentity(session);
            if (playback != null) {
                identity.playback(playback.getIdentity().getPlaybackId(),
                        playback.getIdentity().getPlaybackGeneration());
            }
            if (transport != null) {
                identity.transport(transport.getTransportId(), transport.getGeneration());
            }
            long sequence = nextEventSequenceLocked();
            QuickCastEventContext.Builder builder = contextBuilderLocked(playback != null
                    ? QuickCastEventScope.PLAYBACK : QuickCastEventScope.SESSION, identity.build(), sequence);
            if (operationId != null) builder.operation(operationId);
            if (protocolSequence != null) builder.protocolSequence(protocolSequence);
            if (ownerToken != null) builder.zone(ownerToken.getZoneId(), ownerToken.getOwnerEpoch());
            QuickCastEventContext context = builder.build();
            if (protocolSequence != null) {
                SequenceLane lane = sequenceLanes.get(new SequenceLaneKey(protocol,
                        protocolSequence.getKind(), protocolSequence.getLaneIdentity()));
                if (lane != null && protocolSequence.getValue() > lane.highWaterMark) {
                    lane.highWaterMark = protocolSequence.getValue();
                    lane.pendingEventSequence = sequence;
                }
            }
            return context;
        }
    }

    /**
     * Admits a lifecycle context: its playback, or without one its session, must be live, a
     * transport must be the one bound to that session, and a protocol sequence must be pending for
     * this very context, which consumes it.
     */
    Acceptance admitEventContext(QuickCastEventContext context) {
        Objects.requireNonNull(context, "context");
        synchronized (lock) {
            Acceptance admitted = admitLocked(context.getIdentity());
            if (!admitted.isAccepted()) {
                diagnostic(admitted.getCode() == Acceptance.Code.UNKNOWN_IDENTITY
                        ? RuntimeDiagnosticCode.UNKNOWN_IDENTITY
                        : context.hasPlaybackIdentity()
                        ? RuntimeDiagnosticCode.STALE_PLAYBACK_EVENT
                        : RuntimeDiagnosticCode.STALE_SESSION_EVENT, context);
                return admitted;
            }
            ProtocolSequence sequence = context.getProtocolSequenceValue();
            if (sequence == null) {
                return Acceptance.accepted();
            }
            SequenceLane lane = sequenceLanes.get(new SequenceLaneKey(context.getProtocol(),
                    sequence.getKind(), sequence.getLaneIdentity()));
            if (lane == null || sequence.getValue() != lane.highWaterMark
                    || lane.pendingEventSequence != context.getEventSequence()) {
                diagnostic(lane == null ? RuntimeDiagnosticCode.UNREGISTERED_SEQUENCE_LANE
                        : sequence.getValue() < lane.highWaterMark
                        ? RuntimeDiagnosticCode.STALE_PROTOCOL_SEQUENCE
                        : RuntimeDiagnosticCode.DUPLICATE_PROTOCOL_SEQUENCE, context);
                return Acceptance.rejected(Acceptance.Code.STALE_IDENTITY,
                        "protocol sequence is not current");
            }
            lane.pendingEventSequence = 0L;
            return Acceptance.accepted();
        }
    }

    // ---------------------------------------------------------------- coordinator entry points
    // Called with the coordinator lock held: they only enqueue, and the coordinator drains later.

    RuntimeClock getRuntimeClock() {
        return clock;
    }

    String newOperationId() {
        return ids.nextId("operation");
    }

    void drainEventsFromCoordinator() {
        dispatcher.drain();
    }

    /**
     * A missing playback gives UNKNOWN_IDENTITY, a terminated one TERMINAL_IDENTITY. Otherwise the
     * commit runs under this lock, so the playback cannot end before it has run.
     */
    Acceptance executeClaimAdmission(CastIdentity playbackIdentity, Runnable commit) {
        Objects.requireNonNull(commit, "commit");
        synchronized (lock) {
            Acceptance admitted = admitPlaybackLocked(playbackIdentity);
            if (!admitted.isAccepted()) return admitted;
            commit.run();
            return Acceptance.accepted();
        }
    }

    /**
     * The coordinator has checked the token. Playback admission, then transport and stream
     * currency; the side effect runs after this lock is released (the coordinator's lock is still
     * held), because it is outside code.
     */
    Acceptance executeOutput(CastIdentity identity, ZoneOwnerToken token, Runnable sideEffect) {
        Objects.requireNonNull(sideEffect, "sideEffect");
        synchronized (lock) {
            Acceptance admitted = admitLocked(identity);
            if (!admitted.isAccepted()) return admitted;
        }
        sideEffect.run();
        return Acceptance.accepted();
    }

    /** The identity's transport is live at its generation and bound to the identity's session. */
    boolean isCurrentTransport(CastIdentity identity) {
        synchronized (lock) {
            return isCurrentTransportLocked(identity);
        }
    }

    /** This registry issues no streams, so no stream identity is ever current. */
    boolean isCurrentStream(CastIdentity identity) {
        return false;
    }

    /**
     * Ends every record below root (ZoneOwnershipCoordinator's descent rule) as STOP_REQUESTED.
     * Parents go first; ending one ends its children.
     */
    void terminateSubtreeFromCoordinator(CastIdentity root) {
        QuickCastTerminalReason reason = QuickCastTerminalReason.STOP_REQUESTED;
        synchronized (lock) {
            for (ReceiverRuntimeRecord receiver : new ArrayList<ReceiverRuntimeRecord>(receivers)) {
                if (ZoneOwnershipCoordinator.isDescendant(root, receiverIdentity(receiver).build())) {
                    emitReceiverLocked(receiver, QuickCastReceiverState.STOPPED, reason, null);
                }
            }
            for (ResourceRuntimeRecord resource : new ArrayList<ResourceRuntimeRecord>(resources)) {
                if (ZoneOwnershipCoordinator.isDescendant(root, resourceIdentity(resource).build())) {
                    endResourceLocked(resource, reason, null);
                }
            }
            for (SessionRuntimeRecord session : new ArrayList<SessionRuntimeRecord>(sessions)) {
                if (ZoneOwnershipCoordinator.isDescendant(root, sessionIdentity(session).build())) {
                    endSessionLocked(session, reason, null);
                }
            }
            for (PlaybackRuntimeRecord playback : new ArrayList<PlaybackRuntimeRecord>(playbacks.values())) {
                if (ZoneOwnershipCoordinator.isDescendant(root, playback.getIdentity())) {
                    endPlaybackLocked(playback, reason, null, null);
                }
            }
        }
    }

    /** Stops the live playback as SUPERSEDED; nothing happens when it is not live. */
    void terminatePlaybackSupersededFromCoordinator(CastIdentity playback) {
        synchronized (lock) {
            PlaybackRuntimeRecord record = playbacks.get(playback.playbackIdentity());
            if (record != null) {
                endPlaybackLocked(record, QuickCastTerminalReason.SUPERSEDED, null, null);
            }
        }
    }

    /** Null once the playback has ended (or was never known). */
    PlaybackRuntimeRecord findActivePlayback(CastIdentity playback) {
        synchronized (lock) {
            return playbacks.get(playback.playbackIdentity());
        }
    }

    /** True only for a playback of this registry that has ended; never for an unknown one. */
    boolean wasPlaybackTerminated(CastIdentity playback) {
        synchronized (lock) {
            return terminatedPlaybacks.contains(playback.playbackIdentity());
        }
    }

    // ---------------------------------------------------------------- diagnostics feeds

    /**
     * LISTENING and the terminal states reach the diagnostics timeline and the receiver snapshot;
     * a failure carries CODE_START_FAILED and its error's detail code.
     */
    private static void diagnoseReceiver(QuickCastReceiverEvent event) {
        QuickCastReceiverState state = event.getState();
        if (state != QuickCastReceiverState.LISTENING && !state.isTerminal()) return;
        int protocol = event.getContext().getProtocol().getCode();
        boolean running = state == QuickCastReceiverState.LISTENING;
        int code = state == QuickCastReceiverState.FAILED
                ? QuickCastRuntimeStatusCode.CODE_START_FAILED : QuickCastRuntimeStatusCode.CODE_OK;
        String message = event.getError() != null ? event.getError().getDetailCode()
                : state.name().toLowerCase(Locale.ROOT);
        QuickCastDiagnostics.recordReceiverState(protocol, running, code, "", -1L, message);
        QuickCastReceiverDiagnostics.onReceiverStateChanged(protocol, running, message, code, "", -1L);
    }

    /** A session's start, its identity once its transport is bound (CONNECTED), and its end. */
    private static void diagnoseSession(QuickCastSessionEvent event) {
        QuickCastEventContext context = event.getContext();
        int protocol = context.getProtocol().getCode();
        if (event.getState() == QuickCastSessionState.NEGOTIATING) {
            QuickCastDiagnostics.noteReceiverSessionStarted(protocol, context.getSessionId(),
                    context.getEventTimeMs());
            QuickCastReceiverDiagnostics.onReceiverSessionStarted(protocol, context.getSessionId(),
                    context.getEventTimeMs());
        } else if (event.getState() == QuickCastSessionState.CONNECTED) {
            QuickCastDiagnostics.noteReceiverSessionIdentity(protocol, context.getSessionId(),
                    context.getEventTimeMs());
            QuickCastReceiverDiagnostics.onReceiverSessionIdentity(protocol, context.getSessionId(),
                    context.getEventTimeMs(), "transport");
        } else if (event.getState().isTerminal()) {
            QuickCastDiagnostics.noteReceiverSessionStopped(protocol);
            QuickCastReceiverDiagnostics.onReceiverSessionStopped(protocol);
        }
    }

    /** A discovery run is a discovery session from its STARTING event to its terminal one. */
    private static void diagnoseDiscovery(QuickCastDiscoveryEvent event) {
        if (event.getState() == QuickCastDiscoveryState.STARTING) {
            QuickCastDiagnostics.noteDiscoverySessionStarted(
                    event.getContext().getDiscoveryRunId(), event.getContext().getEventTimeMs());
        } else if (event.getState().isTerminal()) {
            QuickCastDiagnostics.noteDiscoverySessionStopped();
        }
    }

    // ---------------------------------------------------------------- emitting (lock held)

    private void emitReceiverLocked(ReceiverRuntimeRecord record, QuickCastReceiverState state,
                                    QuickCastTerminalReason reason, QuickCastError error) {
        long sequence = nextEventSequenceLocked();
        dispatcher.enqueue(new QuickCastReceiverEvent(contextBuilderLocked(QuickCastEventScope.RECEIVER,
                receiverIdentity(record).build(), sequence).build(), state, reason, error));
        record.update(state, reason, error, sequence);
        if (state.isTerminal()) {
            receivers.remove(record);
            for (ResourceRuntimeRecord resource : new ArrayList<ResourceRuntimeRecord>(resources)) {
                if (resource.getReceiver() == record) {
                    endResourceLocked(resource, reason, error);
                }
            }
        }
    }

    private void emitSessionLocked(SessionRuntimeRecord session, QuickCastSessionState state,
                                   QuickCastTerminalReason reason, QuickCastError error) {
        long sequence = nextEventSequenceLocked();
        dispatcher.enqueue(new QuickCastSessionEvent(contextBuilderLocked(QuickCastEventScope.SESSION,
                sessionIdentity(session).build(), sequence).build(), state, reason, error));
        session.update(state);
        if (state.isTerminal()) {
            sessions.remove(session);
            // The session is its sequence lanes' identity, so they end with it.
            Iterator<SequenceLaneKey> lanes = sequenceLanes.keySet().iterator();
            while (lanes.hasNext()) {
                if (lanes.next().lane.equals(session.getSessionId())) lanes.remove();
            }
            PlaybackRuntimeRecord playback = livePlaybackLocked(session);
            if (playback != null) {
                endPlaybackLocked(playback, reason, error, null);
            }
        }
    }

    private void emitPlaybackLocked(PlaybackRuntimeRecord playback, QuickCastPlaybackState state,
                                    QuickCastTerminalReason reason, QuickCastError error,
                                    String operationId) {
        long sequence = nextEventSequenceLocked();
        QuickCastEventContext.Builder context = contextBuilderLocked(QuickCastEventScope.PLAYBACK,
                playback.getIdentity(), sequence);
        if (operationId != null) context.operation(operationId);
        dispatcher.enqueue(new QuickCastPlaybackEvent(context.build(), state, reason, error));
        playback.update(state);
        if (state.isTerminal()) {
            playbacks.remove(playback.getIdentity());
            terminatedPlaybacks.add(playback.getIdentity());
        }
    }

    private void emitDiscoveryLocked(DiscoveryRuntimeRecord record, QuickCastDiscoveryState state,
                                     QuickCastTerminalReason reason, QuickCastError error) {
        QuickCastEventContext context = discoveryContextLocked(record.getProtocols().get(0), record);
        dispatcher.enqueue(new QuickCastDiscoveryEvent(context, state, reason, error));
        record.update(state, reason, error, context.getEventSequence());
        if (state.isTerminal()) {
            discoveries.remove(record);
        }
    }

    /**
     * A FAILURE reason ends the child as FAILED with the same error; any other reason stops or
     * ends it with that reason and no error.
     */
    private void endPlaybackLocked(PlaybackRuntimeRecord playback, QuickCastTerminalReason reason,
                                   QuickCastError error, String operationId) {
        boolean failed = reason == QuickCastTerminalReason.FAILURE;
        emitPlaybackLocked(playback, failed ? QuickCastPlaybackState.FAILED
                : QuickCastPlaybackState.STOPPED, reason, failed ? error : null, operationId);
    }

    private void endSessionLocked(SessionRuntimeRecord session, QuickCastTerminalReason reason,
                                  QuickCastError error) {
        boolean failed = reason == QuickCastTerminalReason.FAILURE;
        emitSessionLocked(session, failed ? QuickCastSessionState.FAILED
                : QuickCastSessionState.ENDED, reason, failed ? error : null);
    }

    private void endResourceLocked(ResourceRuntimeRecord resource, QuickCastTerminalReason reason,
                                   QuickCastError error) {
        for (SessionRuntimeRecord session : new ArrayList<SessionRuntimeRecord>(sessions)) {
            if (session.getResource() == resource) {
                endSessionLocked(session, reason, error);
            }
        }
        for (TransportRuntimeRecord transport : new ArrayList<TransportRuntimeRecord>(transports)) {
            if (transport.getResource() == resource) {
                transports.remove(transport);
                transport.markTerminal();
            }
        }
        resources.remove(resource);
        resource.markTerminal();
    }

    private PlaybackRuntimeRecord livePlaybackLocked(SessionRuntimeRecord session) {
        for (PlaybackRuntimeRecord playback : playbacks.values()) {
            if (playback.getSession() == session) return playback;
        }
        return null;
    }

    private long nextEventSequenceLocked() {
        lastEventSequence = GenerationAllocator.nextValue(lastEventSequence);
        return lastEventSequence;
    }

    private QuickCastEventContext.Builder contextBuilderLocked(QuickCastEventScope scope,
                                                             CastIdentity identity, long sequence) {
        return QuickCastEventContext.builder(scope, identity)
                .ordering(sequence, clock.wallTimeMs(), clock.monotonicTimeMs());
    }

    private QuickCastEventContext discoveryContextLocked(QuickCastProtocol.Value protocol,
                                                        DiscoveryRuntimeRecord record) {
        return QuickCastEventContext.builder(protocol, QuickCastEventScope.DISCOVERY,
                        endpointInstanceId, ENDPOINT_GENERATION)
                .discovery(record.getDiscoveryRunId())
                .ordering(nextEventSequenceLocked(), clock.wallTimeMs(), clock.monotonicTimeMs())
                .build();
    }

    // ---------------------------------------------------------------- admission (lock held)

    private Acceptance admitPlaybackLocked(CastIdentity identity) {
        CastIdentity playback = identity.playbackIdentity();
        if (playbacks.containsKey(playback)) {
            return Acceptance.accepted();
        }
        return terminatedPlaybacks.contains(playback)
                ? Acceptance.rejected(Acceptance.Code.TERMINAL_IDENTITY, "playback is terminal")
                : Acceptance.rejected(Acceptance.Code.UNKNOWN_IDENTITY, "playback is not known");
    }

    /**
     * A playback identity is admitted by the playback index, since a live playback implies a live
     * session, resource and receiver; an identity without playback by its live session. Transport
     * and stream currency come last.
     */
    private Acceptance admitLocked(CastIdentity identity) {
        if (identity.hasPlaybackIdentity()) {
            Acceptance playback = admitPlaybackLocked(identity);
            if (!playback.isAccepted()) return playback;
        } else if (!isLiveSessionLocked(identity)) {
            return Acceptance.rejected(Acceptance.Code.UNKNOWN_IDENTITY, "session is not live");
        }
        if (identity.hasTransportIdentity() && !isCurrentTransportLocked(identity)) {
            return Acceptance.rejected(Acceptance.Code.STALE_TRANSPORT, "transport incarnation is stale");
        }
        if (identity.hasStreamIdentity()) {
            return Acceptance.rejected(Acceptance.Code.STALE_STREAM, "stream incarnation is stale");
        }
        return Acceptance.accepted();
    }

    private boolean isLiveSessionLocked(CastIdentity identity) {
        for (SessionRuntimeRecord session : sessions) {
            if (session.getSessionId().equals(identity.getSessionId())
                    && session.getGeneration() == identity.getSessionGeneration()) {
                return true;
            }
        }
        return false;
    }

    /** Generations are unique in this registry, so id and generation name one transport. */
    private boolean isCurrentTransportLocked(CastIdentity identity) {
        if (!endpointInstanceId.equals(identity.getEndpointInstanceId())) return false;
        for (TransportRuntimeRecord transport : transports) {
            if (transport.getGeneration() == identity.getTransportGeneration()
                    && transport.getTransportId().equals(identity.getTransportId())) {
                SessionRuntimeRecord session = transport.getBoundSession();
                return session != null && sessions.contains(session)
                        && session.getSessionId().equals(identity.getSessionId())
                        && session.getGeneration() == identity.getSessionGeneration();
            }
        }
        return false;
    }

    /**
     * Null when the transition may happen. A terminal record refuses a second terminal state as
     * DUPLICATE_TERMINAL and anything else as stale.
     */
    private RuntimeDiagnosticCode transitionRefusalLocked(boolean terminal, boolean targetTerminal,
                                                          boolean live, boolean allowed,
                                                          RuntimeDiagnosticCode staleCode) {
        if (closed) return RuntimeDiagnosticCode.ENDPOINT_CLOSED_EVENT;
        if (terminal) return targetTerminal ? RuntimeDiagnosticCode.DUPLICATE_TERMINAL : staleCode;
        if (!live) return RuntimeDiagnosticCode.UNKNOWN_IDENTITY;
        return allowed ? null : RuntimeDiagnosticCode.INVALID_TRANSITION;
    }

    /**
     * Lifecycle enums are declared in lifecycle order, so a move is forward when it goes to a
     * later constant; a terminal state may be reached from any live one.
     */
    private static <S extends Enum<S>> boolean isForward(S from, S to, boolean targetTerminal) {
        return targetTerminal || to.ordinal() > from.ordinal();
    }

    private void requireOpenLocked() {
        if (closed) {
            throw new IllegalStateException("endpoint runtime registry is closed");
        }
    }

    private static void requireLive(boolean live, String name) {
        if (!live) {
            throw new IllegalStateException(name + " is not live in this registry");
        }
    }

    // ---------------------------------------------------------------- identities

    private static CastIdentity.Builder receiverIdentity(ReceiverRuntimeRecord receiver) {
        QuickCastReceiverIdentity identity = receiver.getIdentity();
        return CastIdentity.builder(identity.getProtocol(), identity.getEndpointInstanceId(),
                        identity.getEndpointGeneration())
                .receiver(identity.getReceiverInstanceId(), identity.getReceiverGeneration());
    }

    private static CastIdentity.Builder resourceIdentity(ResourceRuntimeRecord resource) {
        return receiverIdentity(resource.getReceiver())
                .resource(resource.getResourceId(), resource.getGeneration());
    }

    private static CastIdentity.Builder sessionIdentity(SessionRuntimeRecord session) {
        return resourceIdentity(session.getResource())
                .session(session.getSessionId(), session.getGeneration());
    }

    /** The deepest id the context's scope names. */
    private static String identityKey(QuickCastEventContext context) {
        String key;
        switch (context.getScope()) {
            case RECEIVER: key = context.getReceiverInstanceId(); break;
            case RESOURCE: key = context.getResourceId(); break;
            case TRANSPORT: key = context.getTransportId(); break;
            case SESSION: key = context.getSessionId(); break;
            case PLAYBACK: key = context.getPlaybackId(); break;
            case STREAM: key = context.getStreamId(); break;
            case DISCOVERY: key = context.getDiscoveryRunId(); break;
            default: key = context.getEndpointInstanceId(); break;
        }
        return key != null ? key : context.getEndpointInstanceId();
    }

    // ---------------------------------------------------------------- diagnostics

    /** Runs on the draining thread, without this lock. */
    private void onListenerException(QuickCastEvent event) {
        diagnostic(RuntimeDiagnosticCode.LISTENER_EXCEPTION, event.getContext());
    }

    /** The scope and the deepest id come from the event's context. */
    private void diagnostic(RuntimeDiagnosticCode code, QuickCastEventContext context) {
        diagnostic(code, context.getProtocol(),
                RuntimeIdentityScope.valueOf(context.getScope().name()), identityKey(context));
    }

    /** Entries go to the log; their toString hides the identity. */
    private void diagnostic(RuntimeDiagnosticCode code, QuickCastProtocol.Value protocol,
                            RuntimeIdentityScope scope, String identity) {
        Log.w(TAG, new RuntimeDiagnosticEntry(code, protocol, scope, identity,
                clock.monotonicTimeMs()).toString());
    }

    /** Ids are the prefix and a random UUID, so they are unique and not guessable. */
    private static final class RandomRuntimeIdGenerator implements RuntimeIdGenerator {
        @Override
        public String nextId(String prefix) {
            return prefix + "-" + UUID.randomUUID();
        }
    }

    private static final class SequenceLaneKey {
        final QuickCastProtocol.Value protocol;
        final ProtocolSequence.Kind kind;
        final String lane;

        SequenceLaneKey(QuickCastProtocol.Value protocol, ProtocolSequence.Kind kind, String lane) {
            this.protocol = protocol;
            this.kind = kind;
            this.lane = lane;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof SequenceLaneKey)) return false;
            SequenceLaneKey other = (SequenceLaneKey) obj;
            return protocol == other.protocol && kind == other.kind && lane.equals(other.lane);
        }

        @Override
        public int hashCode() {
            return Objects.hash(protocol, kind, lane);
        }
    }

    /** Guarded by the registry lock. */
    private static final class SequenceLane {
        /** Highest value consumed so far; values at or below it are not admitted anew. */
        long highWaterMark;
        /**
         * Event sequence of the context that consumed highWaterMark and has not been admitted
         * yet; 0 when there is none.
         */
        long pendingEventSequence;
    }
}
