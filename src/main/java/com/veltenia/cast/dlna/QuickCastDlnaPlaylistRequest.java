/*
 * Event that holds one playlist command for the handler. It keeps the creating manager, the public
 * event context, the runtime identity numbers and the command payload. The constructor stores
 * everything and then validates only identity and context, throwing IllegalArgumentException on
 * any mismatch; the payload fields (action, option kind, item data, speed, position, volume,
 * option JSON) are stored as given. Unlike the notification, a request needs a positive request id
 * and deadline, and its context must carry no protocol sequence. A positive
 * playbackRuntimeGeneration makes the request playback-bound, and zero makes it session-bound.
 */
package com.veltenia.cast.dlna;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastEvent;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastEventScope;

import java.util.Objects;

/**
 * 原生 DLNA 播放列表命令。
 *
 * <p>描述一次播放列表逻辑操作（激活条目、暂停、恢复、停止、seek、倍速、音量、播放选项等）
 * 及其所属的 Session/Playback 身份。</p>
 */
public final class QuickCastDlnaPlaylistRequest implements QuickCastEvent {

    /**
     * Compared only by reference in isOwnedBy.
     */
    private final QuickCastDlnaManager owner;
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
    private final long requestId;
    /**
     * Only required to be positive; it is not compared with any clock here.
     */
    private final long deadlineMonotonicNs;
    /**
     * Stored without any check, so any value, zero included, is accepted.
     */
    private final long snapshotRevision;
    private final int action;
    /**
     * Stored without any check against the OptionKind codes.
     */
    private final int optionKind;
    private final String rendererId;
    private final String itemId;
    private final String title;
    private final String uri;
    private final String userAgent;
    private final long durationMs;
    /**
     * Unlike the projection builder, no 100..8000 range check is applied here.
     */
    private final int speedMilli;
    private final long positionMs;
    private final int volumePercent;
    /**
     * Kept as raw text and not parsed in this class.
     */
    private final String optionParametersJson;

    /**
     * 创建原始命令，并在构造时校验全部身份不变量。
     */
    QuickCastDlnaPlaylistRequest(
        QuickCastDlnaManager owner,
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
        long requestId,
        long deadlineMonotonicNs,
        long snapshotRevision,
        int action,
        int optionKind,
        String rendererId,
        String itemId,
        String title,
        String uri,
        String userAgent,
        long durationMs,
        int speedMilli,
        long positionMs,
        int volumePercent,
        String optionParametersJson
    ) {
        this.owner = Objects.requireNonNull(owner, "owner");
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
        this.requestId = requestId;
        this.deadlineMonotonicNs = deadlineMonotonicNs;
        this.snapshotRevision = snapshotRevision;
        this.action = action;
        this.optionKind = optionKind;
        this.rendererId = rendererId;
        this.itemId = itemId;
        this.title = title;
        this.uri = uri;
        this.userAgent = userAgent;
        this.durationMs = durationMs;
        this.speedMilli = speedMilli;
        this.positionMs = positionMs;
        this.volumePercent = volumePercent;
        this.optionParametersJson = optionParametersJson;
        // Runs after all fields are set; when it throws, the constructor fails and no instance is
        // returned.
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

    public long getRequestId() { return requestId; }

    public long getDeadlineMonotonicNs() { return deadlineMonotonicNs; }

    public long getSnapshotRevision() { return snapshotRevision; }

    public int getAction() { return action; }

    public int getOptionKind() { return optionKind; }

    public String getRendererId() { return rendererId; }

    public String getItemId() { return itemId; }

    public String getTitle() { return title; }

    public String getUri() { return uri; }

    public String getUserAgent() { return userAgent; }

    /**
     * Delegated to the context, which validation requires to hold a non-null transport id.
     */
    public String getTransportId() { return context.getTransportId(); }

    public long getTransportGeneration() { return context.getTransportGeneration(); }

    public long getDurationMs() { return durationMs; }

    public int getSpeedMilli() { return speedMilli; }

    public long getPositionMs() { return positionMs; }

    public int getVolumePercent() { return volumePercent; }

    public String getOptionParametersJson() { return optionParametersJson; }

    /** 判断该请求是否由指定 manager 创建。 */
    boolean isOwnedBy(QuickCastDlnaManager manager) {
        // Reference comparison, so a different manager instance never matches, even an equal one;
        // because owner is never null, a null argument returns false.
        return owner == manager;
    }

    long getPlaybackRuntimeGeneration() {
        return playbackRuntimeGeneration;
    }

    private void validateIdentity() {
        // Every id, generation and the deadline must be positive, except
        // playbackRuntimeGeneration, which may be 0, and operationBodyHash, which only has to be
        // non-zero.
        if (rendererGeneration <= 0L || runtimeTransportId <= 0L || connectionGeneration <= 0L
            || sessionRuntimeGeneration <= 0L || playbackRuntimeGeneration < 0L
            || operationId <= 0L || operationBodyHash == 0L
            || requestId <= 0L || deadlineMonotonicNs <= 0L) {
            throw new IllegalArgumentException("invalid native DLNA playlist request identity");
        }
        // Ties an empty runtime playback id to generation 0: generation 0 needs "", and a positive
        // generation needs a non-empty id.
        if (runtimeSessionId.isEmpty()
            || (playbackRuntimeGeneration == 0L) != runtimePlaybackId.isEmpty()) {
            throw new IllegalArgumentException("native DLNA playlist Session/Playback identity is inconsistent");
        }
        // A request context must not carry a protocol sequence, which is the opposite of the
        // notification rule. The operation id is matched as decimal text, so an operationId of 7
        // needs a context operation id of "7". A null rendererId throws NullPointerException here.
        if (context.getProtocol() != QuickCastProtocol.Value.DLNA
            || context.getSessionId() == null || context.getSessionGeneration() <= 0L
            || !rendererId.equals(context.getResourceId())
            || context.getTransportId() == null || context.getTransportGeneration() <= 0L
            || !Long.toString(operationId).equals(context.getOperationId())
            || context.hasProtocolSequence()) {
            throw new IllegalArgumentException("public DLNA playlist request context does not match payload");
        }
        // Playback-bound requests need PLAYBACK scope, a playback id and a positive playback
        // generation; session-bound requests need SESSION scope, no playback id and playback
        // generation 0.
        if (playbackRuntimeGeneration > 0L) {
            if (context.getScope() != QuickCastEventScope.PLAYBACK
                || context.getPlaybackId() == null
                || context.getPlaybackGeneration() <= 0L) {
                throw new IllegalArgumentException("playback-bound playlist request requires Playback context");
            }
        } else if (context.getScope() != QuickCastEventScope.SESSION
            || context.getPlaybackId() != null || context.getPlaybackGeneration() != 0L) {
            throw new IllegalArgumentException("session-bound playlist request must not contain Playback context");
        }
    }
}
