/*
 * Holds one native DLNA request as an event, and checks its payload against its event context when
 * it is built. Any instance that exists therefore has positive identifiers, a nonzero body hash,
 * and a context that names the same renderer, operation and protocol sequence. The package-private
 * constructor null-checks the references, assigns every field, then calls validateIdentity, which
 * throws IllegalArgumentException at the first mismatch. The transport id and generation are not
 * stored separately; they are read from the context. Both completion methods pass the request back
 * to the manager that holds it; completeTerminal passes a null projection.
 */
package com.veltenia.cast.dlna;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastEvent;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastEventScope;

import java.util.Objects;

/** Immutable native DLNA request. */
public final class QuickCastDlnaRequest implements QuickCastEvent {

    /**
     * The manager given at construction; completion calls are forwarded to it, and isOwnedBy
     * compares against it.
     */
    private final QuickCastDlnaManager owner;
    private final QuickCastEventContext context;
    private final long rendererGeneration;
    private final long requestId;
    private final long operationId;
    private final long operationBodyHash;
    private final long protocolSequence;
    private final long deadlineMonotonicNs;
    private final long sessionRuntimeGeneration;
    private final long playbackRuntimeGeneration;
    private final int action;
    private final String rendererId;
    private final String runtimeSessionId;
    private final String runtimePlaybackId;
    private final String controllerKey;
    private final String uri;
    private final String metadata;
    private final String userAgent;
    private final long seekPositionMs;
    private final int volume;
    private final boolean mute;

    QuickCastDlnaRequest(
            QuickCastDlnaManager owner,
            QuickCastEventContext context,
            long rendererGeneration,
            long requestId,
            long operationId,
            long operationBodyHash,
            long protocolSequence,
            long deadlineMonotonicNs,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            int action,
            String rendererId,
            String runtimeSessionId,
            String runtimePlaybackId,
            String controllerKey,
            String uri,
            String metadata,
            String userAgent,
            long seekPositionMs,
            int volume,
            boolean mute
    ) {
        // References are null-checked here because validateIdentity later dereferences context,
        // rendererId and runtimePlaybackId without further checks.
        this.owner = Objects.requireNonNull(owner, "owner");
        this.context = Objects.requireNonNull(context, "context");
        this.rendererGeneration = rendererGeneration;
        this.requestId = requestId;
        this.operationId = operationId;
        this.operationBodyHash = operationBodyHash;
        this.protocolSequence = protocolSequence;
        this.deadlineMonotonicNs = deadlineMonotonicNs;
        this.sessionRuntimeGeneration = sessionRuntimeGeneration;
        this.playbackRuntimeGeneration = playbackRuntimeGeneration;
        this.action = action;
        this.rendererId = requireText(rendererId, "rendererId");
        this.runtimeSessionId = requireText(runtimeSessionId, "runtimeSessionId");
        // Unlike rendererId, this may be empty, since a session-bound request carries an empty
        // playback id; validateIdentity ties its emptiness to playbackRuntimeGeneration.
        this.runtimePlaybackId = Objects.requireNonNull(
                runtimePlaybackId, "runtimePlaybackId");
        this.controllerKey = Objects.requireNonNull(controllerKey, "controllerKey");
        this.uri = Objects.requireNonNull(uri, "uri");
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        this.userAgent = Objects.requireNonNull(userAgent, "userAgent");
        this.seekPositionMs = seekPositionMs;
        this.volume = volume;
        this.mute = mute;
        // This must stay the last step because it reads every field assigned above.
        validateIdentity();
    }

    @Override
    public QuickCastEventContext getContext() {
        return context;
    }

    public long getRendererGeneration() { return rendererGeneration; }
    public long getRequestId() { return requestId; }
    public long getOperationId() { return operationId; }

    /** Nonzero hash of the operation body. */
    public long getOperationBodyHash() { return operationBodyHash; }

    public long getProtocolSequence() { return protocolSequence; }
    public long getDeadlineMonotonicNs() { return deadlineMonotonicNs; }
    public int getAction() { return action; }
    public String getRendererId() { return rendererId; }
    public String getRuntimeSessionId() { return runtimeSessionId; }
    public String getRuntimePlaybackId() { return runtimePlaybackId; }
    public String getControllerKey() { return controllerKey; }
    /**
     * Transport values come straight from the context, which validateIdentity has already required
     * to be non-null and positive.
     */
    public String getTransportId() { return context.getTransportId(); }
    public long getTransportGeneration() { return context.getTransportGeneration(); }
    public String getUri() { return uri; }
    public String getMetadata() { return metadata; }
    public String getUserAgent() { return userAgent; }
    public long getSeekPositionMs() { return seekPositionMs; }
    public int getVolume() { return volume; }
    public boolean isMute() { return mute; }

    void complete(
            int resultCode,
            String resultMessage,
            QuickCastDlnaProjection projection
    ) {
        // The request keeps no completion state of its own, so the owner alone decides what a
        // repeated completion does.
        owner.completeRequest(this, resultCode, resultMessage, projection);
    }

    void completeTerminal(int resultCode, String resultMessage) {
        owner.completeRequest(this, resultCode, resultMessage, null);
    }

    /**
     * Compares by reference rather than equals, so only the exact manager instance given at
     * construction matches.
     */
    boolean isOwnedBy(QuickCastDlnaManager other) {
        return owner == other;
    }

    long getSessionRuntimeGeneration() { return sessionRuntimeGeneration; }
    long getPlaybackRuntimeGeneration() { return playbackRuntimeGeneration; }

    private void validateIdentity() {
        // playbackRuntimeGeneration is the one generation allowed to be zero: zero marks a
        // session-bound request and a positive value marks a playback-bound one.
        if (rendererGeneration <= 0 || requestId <= 0 || operationId <= 0
                || operationBodyHash == 0 || protocolSequence <= 0
                || deadlineMonotonicNs <= 0 || sessionRuntimeGeneration <= 0
                || playbackRuntimeGeneration < 0) {
            throw new IllegalArgumentException(
                    "invalid native DLNA request identity");
        }
        final boolean playbackBound = playbackRuntimeGeneration > 0L;
        // A playback id must be present exactly when the request is playback-bound. For example,
        // generation 3 with "" throws, generation 0 with "p1" throws, and generation 0 with ""
        // passes.
        if (playbackBound == runtimePlaybackId.isEmpty()) {
            throw new IllegalArgumentException(
                    "runtimePlaybackId must be present exactly for playback-bound requests");
        }
        // The context stores the operation id as text, so it is compared with the decimal form of
        // the number; operationId 42 needs "42". hasProtocolSequence is checked before the
        // sequence value is compared.
        if (context.getProtocol() != QuickCastProtocol.Value.DLNA
                || context.getSessionId() == null
                || context.getSessionGeneration() <= 0L
                || !rendererId.equals(context.getResourceId())
                || context.getTransportId() == null
                || context.getTransportGeneration() <= 0L
                || !Long.toString(operationId).equals(context.getOperationId())
                || !context.hasProtocolSequence()
                || context.getProtocolSequence() != protocolSequence) {
            throw new IllegalArgumentException(
                    "public DLNA request context does not match payload");
        }
        // A playback-bound request needs PLAYBACK scope, a playback id and a positive playback
        // generation. A session-bound request needs SESSION scope, no playback id and a playback
        // generation of exactly 0.
        if (playbackBound) {
            if (context.getScope() != QuickCastEventScope.PLAYBACK
                    || context.getPlaybackId() == null
                    || context.getPlaybackGeneration() <= 0L) {
                throw new IllegalArgumentException(
                        "playback-bound request requires Playback context");
            }
        } else if (context.getScope() != QuickCastEventScope.SESSION
                || context.getPlaybackId() != null
                || context.getPlaybackGeneration() != 0L) {
            throw new IllegalArgumentException(
                    "session-bound request must not contain Playback context");
        }
    }

    /**
     * Returns the same string without trimming, so a whitespace-only value passes; only null and
     * "" are rejected.
     */
    private static String requireText(String value, String name) {
        final String text = Objects.requireNonNull(value, name);
        if (text.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return text;
    }
}
