/*
 * Event that carries one parsed playlist snapshot together with the runtime identity numbers and
 * the public event context it belongs to. The constructor stores every value and then cross-checks
 * the payload against the context, throwing IllegalArgumentException on any mismatch, so a
 * notification that exists always agrees with its context. A positive playbackRuntimeGeneration
 * makes the notification playback-bound, and zero makes it session-bound. Transport id and
 * transport generation are read through from the context instead of being stored.
 */
package com.veltenia.cast.dlna;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastEvent;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastEventScope;
import com.veltenia.cast.internal.runtime.ProtocolSequence;

import java.util.Objects;

/**
 * native DLNA Renderer 播放列表通知。
 *
 * <p>携带一份 DLNA 播放列表快照及其所属的 Session/Playback 身份。</p>
 */
public final class QuickCastDlnaPlaylistNotification implements QuickCastEvent {

    private final QuickCastEventContext context;
    private final long rendererGeneration;
    private final long runtimeTransportId;
    private final long connectionGeneration;
    private final String runtimeSessionId;
    private final long sessionRuntimeGeneration;
    private final String runtimePlaybackId;
    private final long playbackRuntimeGeneration;
    private final long operationId;
    private final long operationBodyHash;
    /**
     * Must be positive and equal to the context's protocol sequence, whose kind must be PLAYLIST
     * and whose lane identity must equal the context session id.
     */
    private final long playlistRevision;
    /**
     * Stored as given; no range check is applied to the push kind.
     */
    private final int pushKind;
    /**
     * Must equal the context resource id; because equals is called on this field, a null value
     * fails with NullPointerException before any other check.
     */
    private final String rendererId;
    private final String requestMessageId;
    private final QuickCastDlnaPlaylistSnapshot snapshot;

    /**
     * 创建播放列表通知，并在构造时校验全部身份不变量。
     */
    QuickCastDlnaPlaylistNotification(
        QuickCastEventContext context,
        long rendererGeneration,
        long runtimeTransportId,
        long connectionGeneration,
        String runtimeSessionId,
        long sessionRuntimeGeneration,
        String runtimePlaybackId,
        long playbackRuntimeGeneration,
        long operationId,
        long operationBodyHash,
        long playlistRevision,
        int pushKind,
        String rendererId,
        String requestMessageId,
        QuickCastDlnaPlaylistSnapshot snapshot
    ) {
        this.context = Objects.requireNonNull(context, "context");
        this.rendererGeneration = rendererGeneration;
        this.runtimeTransportId = runtimeTransportId;
        this.connectionGeneration = connectionGeneration;
        this.runtimeSessionId = Objects.requireNonNull(runtimeSessionId, "runtimeSessionId");
        this.sessionRuntimeGeneration = sessionRuntimeGeneration;
        this.runtimePlaybackId = Objects.requireNonNull(runtimePlaybackId, "runtimePlaybackId");
        this.playbackRuntimeGeneration = playbackRuntimeGeneration;
        this.operationId = operationId;
        this.operationBodyHash = operationBodyHash;
        this.playlistRevision = playlistRevision;
        this.pushKind = pushKind;
        this.rendererId = rendererId;
        this.requestMessageId = requestMessageId;
        this.snapshot = snapshot;
        // Runs last so that every field is already assigned; when it throws, the constructor fails
        // and no instance is returned.
        validateIdentity();
    }

    @Override
    public QuickCastEventContext getContext() { return context; }

    public long getRendererGeneration() { return rendererGeneration; }

    public long getRuntimeTransportId() { return runtimeTransportId; }

    public long getConnectionGeneration() { return connectionGeneration; }

    public String getRuntimeSessionId() { return runtimeSessionId; }

    public long getSessionRuntimeGeneration() { return sessionRuntimeGeneration; }

    public String getRuntimePlaybackId() { return runtimePlaybackId; }

    public long getOperationId() { return operationId; }

    public long getOperationBodyHash() { return operationBodyHash; }

    public long getPlaylistRevision() { return playlistRevision; }

    public int getPushKind() { return pushKind; }

    public String getRendererId() { return rendererId; }

    public String getRequestMessageId() { return requestMessageId; }

    /**
     * Not stored on the object, but delegated to the context; validation has already required it
     * to be non-null.
     */
    public String getTransportId() { return context.getTransportId(); }

    public long getTransportGeneration() { return context.getTransportGeneration(); }

    /**
     * 返回不可变的播放列表快照。
     */
    public QuickCastDlnaPlaylistSnapshot getSnapshot() { return snapshot; }

    /**
     * Package-private: callers outside the package see only the runtime playback id, not its
     * generation.
     */
    long getPlaybackRuntimeGeneration() {
        return playbackRuntimeGeneration;
    }

    private void validateIdentity() {
        // Each generation and id must be positive, except playbackRuntimeGeneration, which may be
        // 0, and operationBodyHash, which only has to be non-zero. The operation id is compared as
        // decimal text: an operationId of 42 matches a context operation id of "42", but not
        // "042".
        if (rendererGeneration <= 0L || runtimeTransportId <= 0L || connectionGeneration <= 0L
            || sessionRuntimeGeneration <= 0L || playbackRuntimeGeneration < 0L
            || operationId <= 0L || operationBodyHash == 0L || playlistRevision <= 0L
            || context.getProtocol() != QuickCastProtocol.Value.DLNA
            || context.getSessionId() == null || context.getSessionGeneration() <= 0L
            || !rendererId.equals(context.getResourceId())
            || context.getTransportId() == null || context.getTransportGeneration() <= 0L
            || !Long.toString(operationId).equals(context.getOperationId())
            || !context.hasProtocolSequence()
            || context.getProtocolSequence() != playlistRevision
            || context.getProtocolSequenceValue().getKind() != ProtocolSequence.Kind.PLAYLIST
            || !context.getSessionId().equals(context.getProtocolSequenceValue().getLaneIdentity())) {
            throw new IllegalArgumentException("public DLNA playlist notification context does not match payload");
        }
        // An empty runtime playback id is allowed only together with generation 0, and a non-empty
        // one only together with a positive generation; for example, generation 3 with "" is
        // rejected, as is generation 0 with "p1".
        if (runtimeSessionId.isEmpty()
            || (playbackRuntimeGeneration == 0L) != runtimePlaybackId.isEmpty()) {
            throw new IllegalArgumentException("native DLNA playlist Session/Playback identity is inconsistent");
        }
        // For a playback-bound notification, the context must have PLAYBACK scope, a playback id
        // and a positive playback generation. For a session-bound one, it must have SESSION scope,
        // no playback id and playback generation 0.
        if (playbackRuntimeGeneration > 0L) {
            if (context.getScope() != QuickCastEventScope.PLAYBACK
                || context.getPlaybackId() == null
                || context.getPlaybackGeneration() <= 0L) {
                throw new IllegalArgumentException("playback-bound playlist notification requires Playback context");
            }
        } else if (context.getScope() != QuickCastEventScope.SESSION
            || context.getPlaybackId() != null || context.getPlaybackGeneration() != 0L) {
            throw new IllegalArgumentException("session-bound playlist notification must not contain Playback context");
        }
    }
}
