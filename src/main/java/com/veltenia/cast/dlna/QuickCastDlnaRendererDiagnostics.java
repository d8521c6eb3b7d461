package com.veltenia.cast.dlna;

/** Immutable diagnostics snapshot of one renderer, taken by its renderer handle. */
public final class QuickCastDlnaRendererDiagnostics {
    private final String rendererId;
    private final long generation;
    private final String friendlyName;
    private final String uuid;
    /** {@link QuickCastDlnaConstants.RendererState} code. */
    private final int state;
    private final boolean playlistCompatibilityEnabled;
    private final long createdAtElapsedMs;
    private final long updatedAtElapsedMs;
    private final long dispatchedRequestCount;
    private final long acceptedRequestCount;
    private final long rejectedRequestCount;
    private final long completedRequestCount;
    private final long notificationCount;
    /** {@link QuickCastDlnaConstants.Action} of the last dispatched request, 0 before any. */
    private final int lastAction;
    /** {@link QuickCastDlnaConstants.RequestResult} of the last completion, -1 before any. */
    private final int lastRequestResult;
    /** Last projection completed or notified; null before any. Projections are immutable. */
    private final QuickCastDlnaProjection lastProjection;

    /**
     * Package-private, so each instance is a snapshot filled in by the renderer. Nothing here
     * checks that the counters agree with each other.
     */
    QuickCastDlnaRendererDiagnostics(String rendererId,
            long generation,
            String friendlyName,
            String uuid,
            int state,
            boolean playlistCompatibilityEnabled,
            long createdAtElapsedMs,
            long updatedAtElapsedMs,
            long dispatchedRequestCount,
            long acceptedRequestCount,
            long rejectedRequestCount,
            long completedRequestCount,
            long notificationCount,
            int lastAction,
            int lastRequestResult,
            QuickCastDlnaProjection lastProjection) {
        this.rendererId = rendererId;
        this.generation = generation;
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.state = state;
        this.playlistCompatibilityEnabled = playlistCompatibilityEnabled;
        this.createdAtElapsedMs = createdAtElapsedMs;
        this.updatedAtElapsedMs = updatedAtElapsedMs;
        this.dispatchedRequestCount = dispatchedRequestCount;
        this.acceptedRequestCount = acceptedRequestCount;
        this.rejectedRequestCount = rejectedRequestCount;
        this.completedRequestCount = completedRequestCount;
        this.notificationCount = notificationCount;
        this.lastAction = lastAction;
        this.lastRequestResult = lastRequestResult;
        this.lastProjection = lastProjection;
    }

    public String getRendererId() { return rendererId; }
    public long getGeneration() { return generation; }
    public String getFriendlyName() { return friendlyName; }
    public String getUuid() { return uuid; }
    public int getState() { return state; }
    public boolean isPlaylistCompatibilityEnabled() { return playlistCompatibilityEnabled; }
    public long getCreatedAtElapsedMs() { return createdAtElapsedMs; }
    public long getUpdatedAtElapsedMs() { return updatedAtElapsedMs; }
    public long getDispatchedRequestCount() { return dispatchedRequestCount; }
    public long getAcceptedRequestCount() { return acceptedRequestCount; }
    public long getRejectedRequestCount() { return rejectedRequestCount; }
    public long getCompletedRequestCount() { return completedRequestCount; }
    public long getNotificationCount() { return notificationCount; }
    public int getLastAction() { return lastAction; }
    public int getLastRequestResult() { return lastRequestResult; }
    public QuickCastDlnaProjection getLastProjection() { return lastProjection; }
}
