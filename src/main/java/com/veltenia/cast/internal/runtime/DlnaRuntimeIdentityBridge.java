/*
 * Maps the request, notification and projection callbacks of locally registered DLNA renderers
 * onto session, transport and playback records kept in an EndpointRuntimeRegistry for a single
 * receiver. Each renderer generation gets one RendererLane, and that lane holds at most one
 * session. The session is owned either by the renderer-control path or by a playlist connection,
 * and a new owner replaces the old one. Incoming identities carry caller-side generations. The
 * classify methods compare them with fences remembered per owner, so stale or replayed identities
 * are refused before any registry state changes. A request that creates a playback is remembered
 * as a candidate, so a later rejection or failed result can cancel exactly that playback. Every
 * public method is synchronized on the bridge, which makes lane mutation and the paired registry
 * calls appear atomic to other callers of this object.
 */
package com.veltenia.cast.internal.runtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veltenia.cast.dlna.QuickCastDlnaConstants;
import com.veltenia.cast.dlna.QuickCastDlnaPlaylistConstants;
import com.veltenia.cast.dlna.QuickCastDlnaPlaylistProjection;
import com.veltenia.cast.dlna.QuickCastDlnaProjection;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastPlaybackState;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastSessionState;
import com.veltenia.cast.events.QuickCastTerminalReason;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Bridges one local DLNA renderer generation into runtime-owned generational identities. */
public final class DlnaRuntimeIdentityBridge {
    /** Expiration reason for an idle timeout. */
    public static final int EXPIRATION_IDLE_TIMEOUT = 1;

    /**
     * Tells which path owns the lane's current session. The owner picks which transport slot,
     * which protocol-sequence kind and which set of generation fences apply.
     */
    private static final int OWNER_NONE = 0;
    private static final int OWNER_RENDERER_CONTROL = 1;
    private static final int OWNER_PLAYLIST_CONNECTION = 2;
    /**
     * Results of the classify methods. CURRENT means the incoming identity names the live session.
     * REPLACEMENT means a new session would be opened. REJECTED means the identity is stale or
     * conflicting.
     */
    private static final int SESSION_REJECTED = 0;
    private static final int SESSION_CURRENT = 1;
    private static final int SESSION_REPLACEMENT = 2;
    /**
     * Fixed transport id for control sessions. Playlist transports get the prefix plus their
     * runtime transport id instead, so "playlist-12" for transport 12.
     */
    private static final String CONTROL_TRANSPORT_ID = "renderer-control";
    private static final String PLAYLIST_TRANSPORT_ID_PREFIX = "playlist-";

    /**
     * Shared registry that creates and transitions every session, transport and playback record
     * this bridge tracks.
     */
    private final EndpointRuntimeRegistry registry;
    /**
     * Every session, transport and sequence lane opened here belongs to this receiver. Requests
     * are only accepted while it is LISTENING.
     */
    private final ReceiverRuntimeRecord receiver;
    /**
     * Keyed by renderer generation alone. The lane() lookup additionally requires the renderer id
     * to match.
     */
    private final Map<Long, RendererLane> lanes = new HashMap<>();

    public DlnaRuntimeIdentityBridge(
            @NonNull EndpointRuntimeRegistry registry,
            @NonNull ReceiverRuntimeRecord receiver) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.receiver = Objects.requireNonNull(receiver, "receiver");
    }

    /**
     * Rejects a non-positive generation with IllegalArgumentException. Returns false without
     * touching the registry when the generation already has a lane, even if the renderer id
     * differs. Otherwise it registers a resource for the renderer id and stores a fresh lane with
     * no session.
     */
    public synchronized boolean registerRenderer(
            @NonNull String rendererId,
            long rendererGeneration) {
        requireGeneration(rendererGeneration, "rendererGeneration");
        Objects.requireNonNull(rendererId, "rendererId");
        // This check must come before registerResource so a duplicate call does not leave an extra
        // resource in the registry.
        if (lanes.containsKey(rendererGeneration)) return false;
        ResourceRuntimeRecord resource = registry.registerResource(receiver, rendererId);
        lanes.put(rendererGeneration,
                new RendererLane(rendererId, rendererGeneration, resource));
        return true;
    }

    /**
     * Returns false when no lane matches both the id and the generation. Otherwise it drops the
     * lane from the map, forgets its session and transports, and returns whatever the registry
     * reports for removing the resource.
     */
    public synchronized boolean removeRenderer(String rendererId, long rendererGeneration) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (lane == null) return false;
        // The lane leaves the map before cleanup, so it is no longer reachable by other calls once
        // its records are being released.
        lanes.remove(rendererGeneration);
        clearLane(lane);
        return registry.removeResource(lane.resource);
    }

    /**
     * Handles a renderer-control request and returns the event context to publish, or null when
     * the request is refused. Every identity value must be positive or well-formed. The session is
     * then classified, the IPC sequence checked, and the session and playback opened or reused as
     * needed.
     */
    @Nullable
    public synchronized QuickCastEventContext onRequest(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long operationId,
            long requestId,
            long protocolSequence) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (lane == null || receiver.getState() != QuickCastReceiverState.LISTENING
                || !hasValidRuntimeIdentity(runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration)
                || operationId <= 0L || requestId <= 0L
                || protocolSequence <= 0L) {
            return null;
        }
        // Classification is side-effect free. A REJECTED result therefore returns before any
        // session is replaced.
        int sessionDisposition = classifyControlSession(lane, runtimeSessionId,
                sessionRuntimeGeneration);
        if (sessionDisposition == SESSION_REJECTED) return null;
        ProtocolSequence requestSequence = null;
        // For a live session the sequence lane already exists, so the sequence is checked before
        // ensureControlSession can change anything.
        if (sessionDisposition == SESSION_CURRENT) {
            requestSequence = ProtocolSequence.of(ProtocolSequence.Kind.IPC,
                    sequenceLane(lane.session), protocolSequence);
            if (!registry.wouldAdmitProtocolSequence(
                    receiver.getIdentity().getProtocol(), requestSequence)) return null;
        }
        if (!ensureControlSession(lane, runtimeSessionId, sessionRuntimeGeneration)) {
            return null;
        }
        // A replacement session registers its own sequence lane, keyed by the new session id,
        // inside openSession. Its sequence can only be built and checked afterwards.
        if (sessionDisposition == SESSION_REPLACEMENT) {
            requestSequence = ProtocolSequence.of(ProtocolSequence.Kind.IPC,
                    sequenceLane(lane.session), protocolSequence);
            if (!registry.wouldAdmitProtocolSequence(
                    receiver.getIdentity().getProtocol(), requestSequence)) return null;
        }
        if (playbackRuntimeGeneration > 0L) {
            // Computed before ensurePlayback, because ensurePlayback replaces lane.playback and
            // would hide whether this request is the one that started it.
            boolean createsPlayback = lane.playback == null
                    || lane.playback.isTerminal()
                    || lane.playbackRuntimeGeneration != playbackRuntimeGeneration;
            if (!ensurePlayback(lane, runtimePlaybackId, playbackRuntimeGeneration,
                    Long.toString(operationId))) return null;
            // Only the request that created the playback becomes the candidate. Rejecting or
            // failing a request that merely reused an existing playback leaves that playback
            // running.
            if (createsPlayback) {
                lane.candidatePlaybackRequestId = requestId;
                lane.candidatePlaybackRuntimeGeneration = playbackRuntimeGeneration;
            }
        }
        // A request that carries no playback identity is refused while the lane still has a
        // playback record. A freshly opened session always passes this check, because openSession
        // clears the playback.
        if (playbackRuntimeGeneration == 0L && lane.playback != null) {
            return null;
        }
        return registry.newProtocolEventContext(receiver, lane.session, lane.playback,
                Long.toString(operationId), requestSequence, activeTransport(lane), null);
    }

    /**
     * Handles a playlist-connection request the same way as onRequest. The differences are that
     * the transport id and connection generation must be positive, no protocol sequence is checked
     * or attached, and only ACTIVATE_ITEM or RESUME can make the request a playback candidate.
     */
    @Nullable
    public synchronized QuickCastEventContext onPlaylistRequest(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long operationId,
            long requestId,
            int action) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (lane == null || receiver.getState() != QuickCastReceiverState.LISTENING
                || connectionGeneration <= 0L || runtimeTransportId <= 0L
                || !hasValidRuntimeIdentity(runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration) || operationId <= 0L
                || requestId <= 0L) return null;
        // Unlike the control path, this opens or reuses the playlist session without first
        // classifying it. A stale identity is refused inside ensurePlaylistSession.
        if (!ensurePlaylistSession(lane, runtimeTransportId, connectionGeneration,
                runtimeSessionId, sessionRuntimeGeneration)) return null;
        if (playbackRuntimeGeneration > 0L) {
            boolean createsPlayback = lane.playback == null || lane.playback.isTerminal()
                    || lane.playbackRuntimeGeneration != playbackRuntimeGeneration;
            if (!ensurePlayback(lane, runtimePlaybackId, playbackRuntimeGeneration,
                    Long.toString(operationId))) return null;
            if (createsPlayback && createsPlaylistPlayback(action)) {
                lane.candidatePlaybackRequestId = requestId;
                lane.candidatePlaybackRuntimeGeneration = playbackRuntimeGeneration;
            }
        }
        if (playbackRuntimeGeneration == 0L && lane.playback != null) return null;
        return registry.newProtocolEventContext(receiver, lane.session, lane.playback,
                Long.toString(operationId), null, activeTransport(lane), null);
    }

    /**
     * Delegates with no operation id, so the resulting playback transition carries a null
     * operation id.
     */
    public synchronized void onPlaylistRequestRejected(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long requestId,
            int action) {
        onPlaylistRequestRejected(rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration, null, requestId, action);
    }

    /**
     * Reacts only to playback-creating actions (ACTIVATE_ITEM, RESUME). The full playlist identity
     * must still match, and the request id and playback generation must be the recorded candidate.
     * In that case the playback it created is stopped with CANCELLED.
     */
    public synchronized void onPlaylistRequestRejected(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId,
            long requestId,
            int action) {
        if (!createsPlaylistPlayback(action)) return;
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matchesPlaylist(lane, runtimeTransportId, connectionGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration)
                || !matchesCandidate(lane, requestId, playbackRuntimeGeneration)) return;
        terminatePlayback(lane, QuickCastTerminalReason.CANCELLED, operationId);
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onPlaylistRequestCompleted(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long requestId,
            int action,
            int result) {
        onPlaylistRequestCompleted(rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration, null, requestId, action, result);
    }

    /**
     * Applies a finished playlist request. Unlike the rejection path, the identity may name no
     * playback (generation 0 with an empty id), because matchesPlaylistSnapshot accepts a
     * playback-free snapshot.
     */
    public synchronized void onPlaylistRequestCompleted(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId,
            long requestId,
            int action,
            int result) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matchesPlaylistSnapshot(lane, runtimeTransportId, connectionGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration)) return;
        // A result other than OK only matters when it belongs to the candidate request. A failed
        // ACTIVATE_ITEM for generation 5 with request 9 cancels playback 5 only if the candidate
        // is still (9, 5).
        if (result != QuickCastDlnaPlaylistConstants.RequestResult.OK) {
            if (createsPlaylistPlayback(action)
                    && matchesCandidate(lane, requestId, playbackRuntimeGeneration)) {
                terminatePlayback(lane, QuickCastTerminalReason.CANCELLED, operationId);
            }
            return;
        }
        // The candidate is dropped once its request succeeded, so a later rejection callback for
        // the same request id cannot cancel a playback that is already confirmed.
        clearCandidate(lane, requestId, playbackRuntimeGeneration);
        if (action == QuickCastDlnaPlaylistConstants.Action.CLEAR_CURRENT
                || action == QuickCastDlnaPlaylistConstants.Action.STOP) {
            // Clearing or stopping ends the lane's playback only when it is the playback the
            // request named. A snapshot with generation 0 ends nothing.
            if (playbackRuntimeGeneration > 0L
                    && lane.playbackRuntimeGeneration == playbackRuntimeGeneration) {
                terminatePlayback(lane, QuickCastTerminalReason.REMOTE_ENDED, operationId);
            }
            return;
        }
        updatePlaylistPlaybackState(lane, action, null, operationId);
    }

    /**
     * Handles a playlist notification whose revision serves as the PLAYLIST protocol sequence.
     * Unlike requests, the context is admitted through the registry here, before any playback
     * state changes, and the accepted context is returned.
     */
    @Nullable
    public synchronized QuickCastEventContext onPlaylistNotification(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long operationId,
            long playlistRevision,
            int transportState) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (lane == null || receiver.getState() != QuickCastReceiverState.LISTENING
                || connectionGeneration <= 0L || runtimeTransportId <= 0L
                || !hasValidRuntimeIdentity(runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration)
                || operationId <= 0L || playlistRevision <= 0L) return null;
        int sessionDisposition = classifyPlaylistSession(lane, runtimeTransportId,
                connectionGeneration, runtimeSessionId, sessionRuntimeGeneration);
        if (sessionDisposition == SESSION_REJECTED) return null;
        ProtocolSequence notificationSequence = null;
        if (sessionDisposition == SESSION_CURRENT) {
            // The playlist revision is the sequence value. Revision 0 or below was already refused
            // above.
            notificationSequence = ProtocolSequence.of(ProtocolSequence.Kind.PLAYLIST,
                    sequenceLane(lane.session), playlistRevision);
            if (!registry.wouldAdmitProtocolSequence(
                    receiver.getIdentity().getProtocol(), notificationSequence)) return null;
        }
        if (!ensurePlaylistSession(lane, runtimeTransportId, connectionGeneration,
                runtimeSessionId, sessionRuntimeGeneration)) return null;
        if (sessionDisposition == SESSION_REPLACEMENT) {
            notificationSequence = ProtocolSequence.of(ProtocolSequence.Kind.PLAYLIST,
                    sequenceLane(lane.session), playlistRevision);
            if (!registry.wouldAdmitProtocolSequence(
                    receiver.getIdentity().getProtocol(), notificationSequence)) return null;
        }
        // A notification may start a playback through ensurePlayback, but it never records a
        // candidate, because no request id exists to match it against.
        if (playbackRuntimeGeneration > 0L
                && !ensurePlayback(lane, runtimePlaybackId, playbackRuntimeGeneration,
                Long.toString(operationId))) return null;
        // The context only references a playback when the notification itself names one. A
        // generation-0 notification publishes with no playback even while the lane still holds
        // one.
        PlaybackRuntimeRecord notificationPlayback = playbackRuntimeGeneration > 0L
                ? lane.playback : null;
        QuickCastEventContext context = registry.newProtocolEventContext(receiver, lane.session,
                notificationPlayback, Long.toString(operationId), notificationSequence,
                activeTransport(lane), null);
        // The admission result decides whether state changes at all. A refused notification leaves
        // the playback untouched and returns null.
        if (!registry.admitEventContext(context).isAccepted()) return null;
        // A notification naming no playback while one is live means the remote side ended it.
        // Request paths refuse this case instead.
        if (playbackRuntimeGeneration == 0L && lane.playback != null) {
            terminatePlayback(lane, QuickCastTerminalReason.REMOTE_ENDED,
                    Long.toString(operationId));
        } else if (playbackRuntimeGeneration > 0L) {
            updatePlaylistTransportState(lane, transportState, Long.toString(operationId));
        }
        return context;
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onPlaylistProjection(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable QuickCastDlnaPlaylistProjection projection) {
        onPlaylistProjection(rendererId, rendererGeneration, runtimeTransportId, connectionGeneration,
                runtimeSessionId, sessionRuntimeGeneration, runtimePlaybackId,
                playbackRuntimeGeneration, null, projection);
    }

    /**
     * Requires a live playback matching the full playlist identity. It passes action 0, so the
     * target state comes from the projection's transport field unless 0 equals the ACTIVATE_ITEM,
     * RESUME or PAUSE constant.
     */
    public synchronized void onPlaylistProjection(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId,
            @Nullable QuickCastDlnaPlaylistProjection projection) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matchesPlaylist(lane, runtimeTransportId, connectionGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration)) return;
        updatePlaylistPlaybackState(lane, 0, projection, operationId);
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onPlaylistPlaybackCompleted(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        onPlaylistPlaybackCompleted(rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration, null);
    }

    /**
     * Moves the matching playlist playback to COMPLETED with reason COMPLETED. It then raises the
     * playlist playback fence to that generation, so the same generation cannot be reopened.
     */
    public synchronized void onPlaylistPlaybackCompleted(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matchesPlaylist(lane, runtimeTransportId, connectionGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration)) return;
        // matchesPlaylist has already confirmed that lane and lane.playback are non-null. It does
        // not check whether the playback is already terminal.
        registry.transitionPlayback(lane.playback, QuickCastPlaybackState.COMPLETED,
                QuickCastTerminalReason.COMPLETED, null, operationId);
        rememberPlayback(lane);
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onPlaylistPlaybackStopped(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        onPlaylistPlaybackStopped(rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration, null);
    }

    /**
     * Stops the matching playlist playback with STOP_REQUESTED and fences its generation.
     */
    public synchronized void onPlaylistPlaybackStopped(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matchesPlaylist(lane, runtimeTransportId, connectionGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration)) return;
        terminatePlayback(lane, QuickCastTerminalReason.STOP_REQUESTED, operationId);
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onRequestRejected(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long requestId,
            int action) {
        onRequestRejected(rendererId, rendererGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration,
                null, requestId, action);
    }

    /**
     * Control-path counterpart of onPlaylistRequestRejected. Only SET_URI or PLAY with a positive
     * request id can cancel, and only when the identity and candidate both match.
     */
    public synchronized void onRequestRejected(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId,
            long requestId,
            int action) {
        if (!createsPlayback(action) || requestId <= 0L) return;
        RendererLane lane = lane(rendererId, rendererGeneration);
        // matches checks exact identity but not terminal state. terminatePlayback still skips the
        // transition for a playback that is already terminal, and always clears the lane's
        // playback fields.
        if (!matches(lane, OWNER_RENDERER_CONTROL, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration)
                || !matchesCandidate(lane, requestId, playbackRuntimeGeneration)) return;
        terminatePlayback(lane, QuickCastTerminalReason.CANCELLED, operationId);
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onRequestCompleted(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            long requestId,
            int action,
            int result,
            @Nullable QuickCastDlnaProjection projection) {
        onRequestCompleted(rendererId, rendererGeneration, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration,
                null, requestId, action, result, projection);
    }

    /**
     * Control-path counterpart of onPlaylistRequestCompleted. A failed candidate request cancels
     * its playback. CLEAR_URI and STOP end the named playback with REMOTE_ENDED. Any other OK
     * action updates the state from the action and the projection.
     */
    public synchronized void onRequestCompleted(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId,
            long requestId,
            int action,
            int result,
            @Nullable QuickCastDlnaProjection projection) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matchesSnapshot(lane, OWNER_RENDERER_CONTROL, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration)) return;
        if (result != QuickCastDlnaConstants.RequestResult.OK) {
            if (createsPlayback(action)
                    && matchesCandidate(lane, requestId, playbackRuntimeGeneration)) {
                terminatePlayback(lane, QuickCastTerminalReason.CANCELLED, operationId);
            }
            return;
        }
        clearCandidate(lane, requestId, playbackRuntimeGeneration);
        if (action == QuickCastDlnaConstants.Action.CLEAR_URI
                || action == QuickCastDlnaConstants.Action.STOP) {
            if (playbackRuntimeGeneration > 0L
                    && lane.playbackRuntimeGeneration == playbackRuntimeGeneration) {
                terminatePlayback(lane, QuickCastTerminalReason.REMOTE_ENDED, operationId);
            }
            return;
        }
        updatePlaybackState(lane, action, projection, operationId);
    }

    /**
     * Delegates with no operation id.
     */
    public synchronized void onProjection(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable QuickCastDlnaProjection projection) {
        onProjection(rendererId, rendererGeneration, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration, null, projection);
    }

    /**
     * Applies an unsolicited control projection to the matching live playback. Action 0 leaves the
     * projection's transport state to pick the target, unless 0 equals the PLAY or PAUSE constant.
     */
    public synchronized void onProjection(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            @Nullable String operationId,
            @Nullable QuickCastDlnaProjection projection) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (!matches(lane, OWNER_RENDERER_CONTROL, runtimeSessionId, sessionRuntimeGeneration,
                runtimePlaybackId, playbackRuntimeGeneration)) return;
        updatePlaybackState(lane, 0, projection, operationId);
    }

    /**
     * Ends a control session on an idle timeout. The identity must match exactly, and an empty
     * runtimePlaybackId stands for a lane with no playback id. Any other reason, a playlist-owned
     * lane or a mismatch returns false. Both ids must be non-null.
     */
    public synchronized boolean onIdentityExpired(
            String rendererId,
            long rendererGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration,
            int reason) {
        RendererLane lane = lane(rendererId, rendererGeneration);
        if (reason != EXPIRATION_IDLE_TIMEOUT || lane == null
                || lane.ownerKind != OWNER_RENDERER_CONTROL
                || lane.session == null
                || !runtimeSessionId.equals(lane.runtimeSessionId)
                || lane.sessionRuntimeGeneration != sessionRuntimeGeneration
                || !runtimePlaybackId.equals(lane.runtimePlaybackId == null
                ? "" : lane.runtimePlaybackId)
                || lane.playbackRuntimeGeneration != playbackRuntimeGeneration) {
            return false;
        }
        // The session is moved through ENDING first when needed, so ENDED is always reached from
        // ENDING rather than directly from an earlier state.
        if (lane.session.getState() != QuickCastSessionState.ENDING) {
            registry.transitionSession(lane.session, QuickCastSessionState.ENDING, null, null);
        }
        // The return value reflects only the ENDED transition. The lane is forgotten either way.
        boolean changed = registry.transitionSession(lane.session,
                QuickCastSessionState.ENDED, QuickCastTerminalReason.TIMEOUT, null);
        rememberSession(lane);
        return changed;
    }

    /**
     * Counts lanes whose session record exists and is not terminal. Each lane contributes at most
     * one, whatever its owner.
     */
    public synchronized int getActiveSessionCount() {
        int count = 0;
        for (RendererLane lane : lanes.values()) {
            if (lane.session != null && !lane.session.isTerminal()) count++;
        }
        return count;
    }

    /**
     * Counts lanes holding a non-terminal playback. This is at most one per lane.
     */
    public synchronized int getActivePlaybackCount() {
        int count = 0;
        for (RendererLane lane : lanes.values()) {
            if (lane.playback != null && !lane.playback.isTerminal()) count++;
        }
        return count;
    }

    /**
     * Side-effect-free mirror of ensureControlSession, so that onRequest can reject or check
     * sequences before mutating anything. For example, suppose lastSessionRuntimeGeneration is 3
     * and a live control session has generation 4. Source 4 is CURRENT if the id matches and the
     * transport is bound. Source 5 is REPLACEMENT. Source 3 is REJECTED.
     */
    private static int classifyControlSession(
            @NonNull RendererLane lane,
            String runtimeSessionId,
            long sourceGeneration) {
        if (lane.session == null || lane.session.isTerminal()) {
            // Without a live session the fence is the highest remembered control generation. A
            // terminal control session that has not been forgotten yet also counts, matching
            // ensureControlSession, which forgets it first. Fence 5 rejects 5 and accepts 6.
            long sessionFence = lane.lastSessionRuntimeGeneration;
            if (lane.session != null && lane.ownerKind == OWNER_RENDERER_CONTROL) {
                sessionFence = Math.max(sessionFence, lane.sessionRuntimeGeneration);
            }
            return sourceGeneration <= sessionFence
                    ? SESSION_REJECTED : SESSION_REPLACEMENT;
        }
        if (lane.ownerKind == OWNER_RENDERER_CONTROL
                && lane.sessionRuntimeGeneration == sourceGeneration) {
            return runtimeSessionId.equals(lane.runtimeSessionId)
                    && hasActiveTransport(lane) ? SESSION_CURRENT : SESSION_REJECTED;
        }
        // A live playlist-owned session is always replaced by a control request, whatever the
        // source generation.
        if (lane.ownerKind != OWNER_RENDERER_CONTROL
                || sourceGeneration > lane.sessionRuntimeGeneration) {
            return SESSION_REPLACEMENT;
        }
        return SESSION_REJECTED;
    }

    /**
     * Side-effect-free mirror of ensurePlaylistSession. A lower transport id is refused. A higher
     * or first transport id starts a new lineage. On the same transport, both the connection
     * generation and the session generation must move forward.
     */
    private static int classifyPlaylistSession(
            @NonNull RendererLane lane,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration) {
        if (lane.playlistTransportRuntimeId > 0L
                && runtimeTransportId < lane.playlistTransportRuntimeId) {
            return SESSION_REJECTED;
        }
        if (lane.playlistTransportRuntimeId == 0L
                || runtimeTransportId > lane.playlistTransportRuntimeId) {
            return SESSION_REPLACEMENT;
        }
        if (lane.session != null && !lane.session.isTerminal()
                && lane.ownerKind == OWNER_PLAYLIST_CONNECTION
                && lane.playlistConnectionGeneration == connectionGeneration
                && lane.sessionRuntimeGeneration == sessionRuntimeGeneration) {
            return runtimeSessionId.equals(lane.runtimeSessionId)
                    && hasActiveTransport(lane) ? SESSION_CURRENT : SESSION_REJECTED;
        }
        // Example: stored connection generation 2 and playlist fence 4. Connection 3 with session
        // 5 is REPLACEMENT. Connection 2, or session 4, is REJECTED.
        long sessionFence = Math.max(lane.lastPlaylistSessionRuntimeGeneration,
                lane.session != null && lane.ownerKind == OWNER_PLAYLIST_CONNECTION
                        ? lane.sessionRuntimeGeneration : 0L);
        if (connectionGeneration <= lane.playlistConnectionGeneration
                || sessionRuntimeGeneration <= sessionFence) return SESSION_REJECTED;
        return SESSION_REPLACEMENT;
    }

    /**
     * Opens a control session unless the identity is stale. It reuses a live control session with
     * the same generation only when the id matches and its transport is still bound. A live
     * playlist session, or an older control session, is forgotten before the new one opens.
     */
    private boolean ensureControlSession(
            @NonNull RendererLane lane,
            String runtimeSessionId,
            long sourceGeneration) {
        // Captured before rememberSession resets ownerKind to OWNER_NONE, because openSession uses
        // it to decide whether playback rebinding is allowed.
        int previousOwnerKind = lane.ownerKind;
        // Forgetting a terminal session first raises the control fence, so the check below rejects
        // reusing its generation.
        if (lane.session != null && lane.session.isTerminal()) rememberSession(lane);
        if (lane.session == null || lane.session.isTerminal()) {
            if (sourceGeneration <= lane.lastSessionRuntimeGeneration) return false;
        } else if (lane.ownerKind == OWNER_RENDERER_CONTROL
                && lane.sessionRuntimeGeneration == sourceGeneration) {
            return runtimeSessionId.equals(lane.runtimeSessionId) && hasActiveTransport(lane);
        } else if (lane.ownerKind != OWNER_RENDERER_CONTROL
                || sourceGeneration > lane.sessionRuntimeGeneration) {
            rememberSession(lane);
        } else {
            return false;
        }
        return openSession(lane, OWNER_RENDERER_CONTROL, runtimeSessionId,
                sourceGeneration, CONTROL_TRANSPORT_ID, previousOwnerKind);
    }

    /**
     * Opens, reuses or replaces the playlist session for the given transport and connection.
     * Returns true without changes when the same live session with a bound transport is named
     * again, and false for stale or mismatched identities.
     */
    private boolean ensurePlaylistSession(
            @NonNull RendererLane lane,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration) {
        int previousOwnerKind = lane.ownerKind;
        if (lane.session != null && lane.session.isTerminal()) rememberSession(lane);
        if (lane.playlistTransportRuntimeId > 0L
                && runtimeTransportId < lane.playlistTransportRuntimeId) return false;
        // A first or higher transport id always replaces whatever session the lane holds,
        // including a control session.
        boolean newTransportLineage = lane.playlistTransportRuntimeId == 0L
                || runtimeTransportId > lane.playlistTransportRuntimeId;
        if (newTransportLineage) {
            if (lane.session != null) rememberSession(lane);
        } else if (lane.session == null || lane.session.isTerminal()
                || lane.ownerKind != OWNER_PLAYLIST_CONNECTION
                || lane.playlistConnectionGeneration != connectionGeneration
                || lane.sessionRuntimeGeneration != sessionRuntimeGeneration
                || !runtimeSessionId.equals(lane.runtimeSessionId)) {
            // On the same transport, the connection generation and session generation must both
            // advance past the stored values. The playlist fence also counts the current playlist
            // session's generation.
            long sessionFence = Math.max(lane.lastPlaylistSessionRuntimeGeneration,
                    lane.ownerKind == OWNER_PLAYLIST_CONNECTION
                            ? lane.sessionRuntimeGeneration : 0L);
            if (connectionGeneration <= lane.playlistConnectionGeneration
                    || sessionRuntimeGeneration <= sessionFence) return false;
            if (lane.session != null) rememberSession(lane);
        } else {
            return hasActiveTransport(lane);
        }
        if (!openSession(lane, OWNER_PLAYLIST_CONNECTION, runtimeSessionId,
                sessionRuntimeGeneration, playlistTransportId(runtimeTransportId),
                previousOwnerKind)) return false;
        // The playlist fences restart at zero only after the new lineage's session has opened. A
        // failed open keeps the old transport id and fences.
        if (newTransportLineage) {
            lane.playlistTransportRuntimeId = runtimeTransportId;
            lane.lastPlaylistSessionRuntimeGeneration = 0L;
            lane.lastPlaylistPlaybackRuntimeGeneration = 0L;
        }
        // Recorded on every successful open, so the same connection generation cannot open a
        // second session on this transport.
        lane.playlistConnectionGeneration = connectionGeneration;
        return true;
    }

    /**
     * Creates a session and a transport, binds them, moves the session to CONNECTED and registers
     * its protocol sequence lane. The lane fields change only after all of these succeed. A
     * refused CONNECTED transition, or any RuntimeException, removes the transport and ends the
     * session as CANCELLED.
     */
    private boolean openSession(
            @NonNull RendererLane lane,
            int ownerKind,
            String runtimeSessionId,
            long sourceGeneration,
            @NonNull String transportId,
            int previousOwnerKind) {
        SessionRuntimeRecord session = registry.beginSession(receiver, lane.resource);
        TransportRuntimeRecord transport = null;
        try {
            transport = registry.registerTransport(receiver, lane.resource, transportId);
            registry.bindTransport(transport, session);
            if (!registry.transitionSession(session, QuickCastSessionState.CONNECTED, null, null)) {
                registry.removeTransport(transport);
                terminateUnboundSession(session);
                return false;
            }
            if (ownerKind == OWNER_RENDERER_CONTROL) {
                registry.registerProtocolSequenceLane(receiver.getIdentity().getProtocol(),
                        ProtocolSequence.Kind.IPC, sequenceLane(session));
            } else if (ownerKind == OWNER_PLAYLIST_CONNECTION) {
                registry.registerProtocolSequenceLane(receiver.getIdentity().getProtocol(),
                        ProtocolSequence.Kind.PLAYLIST, sequenceLane(session));
            }
        } catch (RuntimeException failure) {
            // The transport may be null if registerTransport itself threw, which is why it is
            // checked before removal. The original exception is rethrown after cleanup.
            if (transport != null && !transport.isTerminal()) registry.removeTransport(transport);
            terminateUnboundSession(session);
            throw failure;
        }
        lane.session = session;
        lane.ownerKind = ownerKind;
        lane.runtimeSessionId = runtimeSessionId;
        // Rebinding is allowed only when control takes over from a playlist session. This lets the
        // next control request adopt a playback generation that is at or below the control
        // playback fence.
        lane.allowPlaybackRebind = ownerKind == OWNER_RENDERER_CONTROL
                && previousOwnerKind != OWNER_NONE
                && previousOwnerKind != OWNER_RENDERER_CONTROL;
        lane.sessionRuntimeGeneration = sourceGeneration;
        // A new session never inherits a playback record. The caller's ensurePlayback creates one
        // if the identity names it.
        lane.playback = null;
        lane.playbackRuntimeGeneration = 0L;
        setTransport(lane, ownerKind, transport);
        clearCandidate(lane);
        return true;
    }

    /**
     * Starts a new playback in PREPARING, or reuses the live one. The same live generation
     * succeeds only when the ids match. A lower live generation is refused. A higher one fences
     * the old playback first. Without a live playback, the source must exceed the owner's fence
     * unless rebinding is allowed.
     */
    private boolean ensurePlayback(
            @NonNull RendererLane lane,
            String runtimePlaybackId,
            long sourceGeneration,
            @NonNull String operationId) {
        if (lane.playback == null || lane.playback.isTerminal()) {
            if (!lane.allowPlaybackRebind
                    && sourceGeneration <= lastPlaybackGeneration(lane)) {
                return false;
            }
        } else if (lane.playbackRuntimeGeneration == sourceGeneration) {
            return runtimePlaybackId.equals(lane.runtimePlaybackId);
        } else if (sourceGeneration <= lane.playbackRuntimeGeneration) {
            return false;
        } else {
            rememberPlayback(lane);
        }
        lane.playback = registry.beginPlayback(lane.session, operationId);
        lane.runtimePlaybackId = runtimePlaybackId;
        lane.playbackRuntimeGeneration = sourceGeneration;
        // The rebind allowance is used once. Any later playback on this session must pass the
        // normal fence.
        lane.allowPlaybackRebind = false;
        registry.transitionPlayback(lane.playback, QuickCastPlaybackState.PREPARING,
                null, null, operationId);
        return true;
    }

    /**
     * Explicit PLAY or PAUSE actions take priority. Otherwise the projection's transport state is
     * used, but only when its TRANSPORT field bit is set. Only PLAYING and PAUSED map to a target,
     * and the transition is skipped when the playback is already in that state.
     */
    private void updatePlaybackState(
            @NonNull RendererLane lane,
            int action,
            @Nullable QuickCastDlnaProjection projection,
            @Nullable String operationId) {
        if (lane.playback == null || lane.playback.isTerminal()) return;
        QuickCastPlaybackState target = null;
        if (action == QuickCastDlnaConstants.Action.PLAY) target = QuickCastPlaybackState.PLAYING;
        else if (action == QuickCastDlnaConstants.Action.PAUSE) target = QuickCastPlaybackState.PAUSED;
        else if (projection != null
                && (projection.getFields() & QuickCastDlnaConstants.ProjectionField.TRANSPORT) != 0L) {
            // Bit 0 of the fields mask marks a present transport state.
            if (projection.getTransportState() == QuickCastDlnaConstants.TransportState.PLAYING) {
                target = QuickCastPlaybackState.PLAYING;
            } else if (projection.getTransportState() == QuickCastDlnaConstants.TransportState.PAUSED) {
                target = QuickCastPlaybackState.PAUSED;
            }
        }
        if (target != null && lane.playback.getState() != target) {
            registry.transitionPlayback(lane.playback, target, null, null, operationId);
        }
    }

    /**
     * Maps a raw notification transport state using the control TransportState constants. Any
     * value other than PLAYING or PAUSED leaves the playback unchanged.
     */
    private void updatePlaylistTransportState(
            @NonNull RendererLane lane,
            int transportState,
            @Nullable String operationId) {
        if (lane.playback == null || lane.playback.isTerminal()) return;
        QuickCastPlaybackState target = null;
        if (transportState == QuickCastDlnaConstants.TransportState.PLAYING) {
            target = QuickCastPlaybackState.PLAYING;
        } else if (transportState == QuickCastDlnaConstants.TransportState.PAUSED) {
            target = QuickCastPlaybackState.PAUSED;
        }
        if (target != null && lane.playback.getState() != target) {
            registry.transitionPlayback(lane.playback, target, null, null, operationId);
        }
    }

    /**
     * Playlist counterpart of updatePlaybackState. ACTIVATE_ITEM and RESUME mean PLAYING, and
     * PAUSE means PAUSED. Other actions fall back to the playlist projection's transport state.
     */
    private void updatePlaylistPlaybackState(
            @NonNull RendererLane lane,
            int action,
            @Nullable QuickCastDlnaPlaylistProjection projection,
            @Nullable String operationId) {
        if (lane.playback == null || lane.playback.isTerminal()) return;
        QuickCastPlaybackState target = null;
        if (action == QuickCastDlnaPlaylistConstants.Action.ACTIVATE_ITEM
                || action == QuickCastDlnaPlaylistConstants.Action.RESUME) {
            target = QuickCastPlaybackState.PLAYING;
        } else if (action == QuickCastDlnaPlaylistConstants.Action.PAUSE) {
            target = QuickCastPlaybackState.PAUSED;
        } else if (projection != null && (projection.getFields()
                & QuickCastDlnaPlaylistConstants.ProjectionField.TRANSPORT) != 0L) {
            // Bit 0 of the fields mask marks a present transport state.
            if (projection.getTransportState() == QuickCastDlnaConstants.TransportState.PLAYING) {
                target = QuickCastPlaybackState.PLAYING;
            } else if (projection.getTransportState() == QuickCastDlnaConstants.TransportState.PAUSED) {
                target = QuickCastPlaybackState.PAUSED;
            }
        }
        if (target != null && lane.playback.getState() != target) {
            registry.transitionPlayback(lane.playback, target, null, null, operationId);
        }
    }

    /**
     * Overload with a null operation id.
     */
    private void terminatePlayback(@NonNull RendererLane lane, @NonNull QuickCastTerminalReason reason) {
        terminatePlayback(lane, reason, null);
    }

    /**
     * Moves a live playback to STOPPED with the given reason. It always forgets the lane's
     * playback afterwards, even one that was already terminal, so the generation fence and
     * candidate are updated in either case.
     */
    private void terminatePlayback(
            @NonNull RendererLane lane,
            @NonNull QuickCastTerminalReason reason,
            @Nullable String operationId) {
        if (lane.playback != null && !lane.playback.isTerminal()) {
            registry.transitionPlayback(lane.playback, QuickCastPlaybackState.STOPPED,
                    reason, null, operationId);
        }
        rememberPlayback(lane);
    }

    /**
     * Raises the fence of the current owner to the forgotten playback's generation, for example
     * fence 4 with playback 6 becomes 6. It then clears the playback identity, the rebind
     * allowance and the candidate.
     */
    private void rememberPlayback(@NonNull RendererLane lane) {
        if (lane.playbackRuntimeGeneration > 0L) {
            // Relies on ownerKind still being set. rememberSession calls this before it resets
            // ownerKind, so the playback is fenced under the right owner.
            if (lane.ownerKind == OWNER_PLAYLIST_CONNECTION) {
                lane.lastPlaylistPlaybackRuntimeGeneration = Math.max(
                        lane.lastPlaylistPlaybackRuntimeGeneration,
                        lane.playbackRuntimeGeneration);
            } else {
                lane.lastPlaybackRuntimeGeneration = Math.max(
                        lane.lastPlaybackRuntimeGeneration, lane.playbackRuntimeGeneration);
            }
        }
        lane.playback = null;
        lane.runtimePlaybackId = null;
        lane.playbackRuntimeGeneration = 0L;
        lane.allowPlaybackRebind = false;
        clearCandidate(lane);
    }

    /**
     * Forgets the session and its playback, unregisters its sequence lane, removes the owner's
     * transport, and raises the owner's session fence. It does not transition the session record
     * itself.
     */
    private void rememberSession(@NonNull RendererLane lane) {
        rememberPlayback(lane);
        // This must run before lane.session is nulled, because the sequence lane is keyed by that
        // session's id.
        unregisterSequenceLane(lane);
        clearTransport(lane, lane.ownerKind);
        if (lane.sessionRuntimeGeneration > 0L) {
            if (lane.ownerKind == OWNER_PLAYLIST_CONNECTION) {
                lane.lastPlaylistSessionRuntimeGeneration = Math.max(
                        lane.lastPlaylistSessionRuntimeGeneration,
                        lane.sessionRuntimeGeneration);
            } else {
                lane.lastSessionRuntimeGeneration = Math.max(
                        lane.lastSessionRuntimeGeneration, lane.sessionRuntimeGeneration);
            }
        }
        lane.session = null;
        lane.runtimeSessionId = null;
        lane.sessionRuntimeGeneration = 0L;
        lane.ownerKind = OWNER_NONE;
    }

    /**
     * After rememberSession resets ownerKind, only the slot of the former owner has been cleared.
     * Clearing both slots leaves no transport behind, whichever owner held the lane.
     */
    private void clearLane(@NonNull RendererLane lane) {
        rememberSession(lane);
        clearTransport(lane, OWNER_RENDERER_CONTROL);
        clearTransport(lane, OWNER_PLAYLIST_CONNECTION);
    }

    /**
     * The protocol-sequence kind follows the owner, IPC for control and PLAYLIST for playlist.
     * OWNER_NONE unregisters nothing.
     */
    private void unregisterSequenceLane(@NonNull RendererLane lane) {
        if (lane.session == null) return;
        ProtocolSequence.Kind kind = null;
        if (lane.ownerKind == OWNER_RENDERER_CONTROL) {
            kind = ProtocolSequence.Kind.IPC;
        } else if (lane.ownerKind == OWNER_PLAYLIST_CONNECTION) {
            kind = ProtocolSequence.Kind.PLAYLIST;
        }
        if (kind != null) {
            registry.unregisterProtocolSequenceLane(receiver.getIdentity().getProtocol(),
                    kind, sequenceLane(lane.session));
        }
    }

    /**
     * A terminal transport is not removed again, but the slot is nulled either way.
     */
    private void clearTransport(@NonNull RendererLane lane, int ownerKind) {
        TransportRuntimeRecord transport = transport(lane, ownerKind);
        if (transport != null && !transport.isTerminal()) registry.removeTransport(transport);
        setTransport(lane, ownerKind, null);
    }

    /**
     * Ends a session that never reached the lane, moving it through ENDING to ENDED with
     * CANCELLED. A session that is already terminal is left alone.
     */
    private void terminateUnboundSession(@NonNull SessionRuntimeRecord session) {
        if (session.isTerminal()) return;
        registry.transitionSession(session, QuickCastSessionState.ENDING, null, null);
        registry.transitionSession(session, QuickCastSessionState.ENDED,
                QuickCastTerminalReason.CANCELLED, null);
    }

    /**
     * Returns the transport slot of the current owner, or null when the lane has no owner.
     */
    @Nullable
    private static TransportRuntimeRecord activeTransport(@NonNull RendererLane lane) {
        return transport(lane, lane.ownerKind);
    }

    @Nullable
    private static TransportRuntimeRecord transport(
            @NonNull RendererLane lane,
            int ownerKind) {
        if (ownerKind == OWNER_RENDERER_CONTROL) return lane.controlTransport;
        if (ownerKind == OWNER_PLAYLIST_CONNECTION) return lane.playlistTransport;
        return null;
    }

    private static void setTransport(
            @NonNull RendererLane lane,
            int ownerKind,
            @Nullable TransportRuntimeRecord transport) {
        if (ownerKind == OWNER_RENDERER_CONTROL) lane.controlTransport = transport;
        else if (ownerKind == OWNER_PLAYLIST_CONNECTION) lane.playlistTransport = transport;
    }

    /**
     * Requires a live session and a live transport whose bound session is this exact record. A
     * transport still bound to an older session does not count.
     */
    private static boolean hasActiveTransport(@NonNull RendererLane lane) {
        TransportRuntimeRecord transport = activeTransport(lane);
        return lane.session != null && !lane.session.isTerminal()
                && transport != null && !transport.isTerminal()
                && transport.getBoundSession() == lane.session;
    }

    @NonNull
    private static String playlistTransportId(long runtimeTransportId) {
        return PLAYLIST_TRANSPORT_ID_PREFIX + runtimeTransportId;
    }

    /**
     * Exact identity match against a lane that holds a playback record. Terminal states are not
     * checked, so callers must tolerate a playback that is already terminal.
     */
    private static boolean matches(
            @Nullable RendererLane lane,
            int ownerKind,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        return lane != null && lane.session != null && lane.playback != null
                && lane.ownerKind == ownerKind
                && runtimeSessionId.equals(lane.runtimeSessionId)
                && lane.sessionRuntimeGeneration == sessionRuntimeGeneration
                && runtimePlaybackId.equals(lane.runtimePlaybackId)
                && lane.playbackRuntimeGeneration == playbackRuntimeGeneration;
    }

    /**
     * Matches a live, transport-bound session of the given owner. With playback generation 0 it
     * also requires an empty id and no playback fields at all. Otherwise the playback must be live
     * and match exactly.
     */
    private static boolean matchesSnapshot(
            @Nullable RendererLane lane,
            int ownerKind,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        if (lane == null || lane.session == null || lane.session.isTerminal()
                || lane.ownerKind != ownerKind
                || !runtimeSessionId.equals(lane.runtimeSessionId)
                || lane.sessionRuntimeGeneration != sessionRuntimeGeneration
                || !hasActiveTransport(lane)) return false;
        if (playbackRuntimeGeneration == 0L) {
            return runtimePlaybackId.isEmpty()
                    && lane.playback == null
                    && lane.runtimePlaybackId == null
                    && lane.playbackRuntimeGeneration == 0L;
        }
        return lane.playback != null && !lane.playback.isTerminal()
                && runtimePlaybackId.equals(lane.runtimePlaybackId)
                && lane.playbackRuntimeGeneration == playbackRuntimeGeneration;
    }

    private static boolean matchesPlaylistSnapshot(
            @Nullable RendererLane lane,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        // Adds the transport id and connection generation to the snapshot match, so a callback
        // from an older playlist connection is ignored.
        return lane != null && lane.playlistTransportRuntimeId == runtimeTransportId
                && lane.playlistConnectionGeneration == connectionGeneration
                && matchesSnapshot(lane, OWNER_PLAYLIST_CONNECTION, runtimeSessionId,
                sessionRuntimeGeneration, runtimePlaybackId, playbackRuntimeGeneration);
    }

    private static boolean matchesPlaylist(
            @Nullable RendererLane lane,
            long runtimeTransportId,
            long connectionGeneration,
            String runtimeSessionId,
            long sessionRuntimeGeneration,
            String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        // Same as the snapshot match, but it always requires a positive playback generation and so
        // a named playback.
        return playbackRuntimeGeneration > 0L
                && matchesPlaylistSnapshot(lane, runtimeTransportId, connectionGeneration,
                runtimeSessionId, sessionRuntimeGeneration, runtimePlaybackId,
                playbackRuntimeGeneration);
    }

    /**
     * Cleared candidates hold 0 for both values. Because the request id and generation must be
     * positive, a cleared candidate never matches.
     */
    private static boolean matchesCandidate(
            @Nullable RendererLane lane,
            long requestId,
            long playbackRuntimeGeneration) {
        return lane != null && requestId > 0L && playbackRuntimeGeneration > 0L
                && lane.candidatePlaybackRequestId == requestId
                && lane.candidatePlaybackRuntimeGeneration == playbackRuntimeGeneration;
    }

    /**
     * Clears the candidate only when it is the given request and generation. A completion for some
     * other request leaves the pending candidate in place.
     */
    private static void clearCandidate(
            @NonNull RendererLane lane,
            long requestId,
            long playbackRuntimeGeneration) {
        if (!matchesCandidate(lane, requestId, playbackRuntimeGeneration)) return;
        clearCandidate(lane);
    }

    private static void clearCandidate(@NonNull RendererLane lane) {
        lane.candidatePlaybackRequestId = 0L;
        lane.candidatePlaybackRuntimeGeneration = 0L;
    }

    /**
     * Example: with "a" registered at generation 3, looking up "b" at generation 3 returns null,
     * so a renderer id mismatch acts like an unknown generation.
     */
    @Nullable
    private RendererLane lane(@NonNull String rendererId, long rendererGeneration) {
        RendererLane lane = lanes.get(rendererGeneration);
        return lane != null && lane.rendererId.equals(rendererId) ? lane : null;
    }

    private static boolean createsPlayback(int action) {
        return action == QuickCastDlnaConstants.Action.SET_URI
                || action == QuickCastDlnaConstants.Action.PLAY;
    }

    private static boolean createsPlaylistPlayback(int action) {
        return action == QuickCastDlnaPlaylistConstants.Action.ACTIVATE_ITEM
                || action == QuickCastDlnaPlaylistConstants.Action.RESUME;
    }

    /**
     * Picks the playback fence of the current owner. OWNER_NONE uses the control fence.
     */
    private static long lastPlaybackGeneration(@NonNull RendererLane lane) {
        return lane.ownerKind == OWNER_PLAYLIST_CONNECTION
                ? lane.lastPlaylistPlaybackRuntimeGeneration
                : lane.lastPlaybackRuntimeGeneration;
    }

    private static void requireGeneration(long generation, @NonNull String name) {
        if (generation <= 0L) throw new IllegalArgumentException(name + " must be positive");
    }

    /**
     * Valid when the session id is non-empty, the session generation is positive, the playback id
     * is non-null, and the playback generation is non-negative and is zero exactly when the id is
     * empty. A generation of 0 with "" passes. A generation of 2 with "", or 0 with a non-empty
     * id, fails.
     */
    private static boolean hasValidRuntimeIdentity(
            @Nullable String runtimeSessionId,
            long sessionRuntimeGeneration,
            @Nullable String runtimePlaybackId,
            long playbackRuntimeGeneration) {
        return runtimeSessionId != null && !runtimeSessionId.isEmpty()
                && sessionRuntimeGeneration > 0L && runtimePlaybackId != null
                && playbackRuntimeGeneration >= 0L
                && (playbackRuntimeGeneration == 0L) == runtimePlaybackId.isEmpty();
    }

    /**
     * Sequence lanes are keyed by the runtime session id, so each session gets its own sequence
     * space.
     */
    @NonNull
    private static String sequenceLane(@NonNull SessionRuntimeRecord session) {
        return session.getSessionId();
    }

    /**
     * Mutable state of one renderer generation, touched only while the bridge's monitor is held.
     */
    private static final class RendererLane {
        final String rendererId;
        final long rendererGeneration;
        final ResourceRuntimeRecord resource;
        /**
         * One slot per owner kind. Only the current owner's slot is expected to be non-null while
         * a session is open.
         */
        TransportRuntimeRecord controlTransport;
        TransportRuntimeRecord playlistTransport;
        /**
         * The session and playback records, paired with the caller-side ids and generations they
         * were opened for. The generations are 0 when no record is held.
         */
        SessionRuntimeRecord session;
        PlaybackRuntimeRecord playback;
        String runtimeSessionId;
        String runtimePlaybackId;
        long sessionRuntimeGeneration;
        long playbackRuntimeGeneration;
        /**
         * Playlist transport lineage and connection generation. Both stay set after the session is
         * forgotten and only advance, so older playlist callbacks keep being refused.
         */
        long playlistTransportRuntimeId;
        long playlistConnectionGeneration;
        int ownerKind;
        /**
         * High-water marks of forgotten generations, kept separately for the control owner and the
         * playlist owner. The playlist pair restarts at 0 when a new transport lineage opens.
         */
        long lastSessionRuntimeGeneration;
        long lastPlaybackRuntimeGeneration;
        long lastPlaylistSessionRuntimeGeneration;
        long lastPlaylistPlaybackRuntimeGeneration;
        /**
         * Request id and playback generation of the request that created the current playback.
         * Both are 0 when no candidate is pending.
         */
        long candidatePlaybackRequestId;
        long candidatePlaybackRuntimeGeneration;
        /**
         * Set only when control replaces a playlist session, and cleared once a playback is
         * started or forgotten.
         */
        boolean allowPlaybackRebind;

        RendererLane(
                @NonNull String rendererId,
                long rendererGeneration,
                @NonNull ResourceRuntimeRecord resource) {
            this.rendererId = rendererId;
            this.rendererGeneration = rendererGeneration;
            this.resource = resource;
        }
    }
}
