package com.veltenia.cast.dlna;

/** Immutable diagnostics snapshot of one renderer, taken by its renderer handle. */
public final class QuickCastDlnaRendererDiagnostics {
    private final String rendererId;
    private final long generation;
    private final String friendlyName;
    /** {@link QuickCastDlnaConstants.RendererState} code. */
    private final int state;
    private final long acceptedRequestCount;
    private final long rejectedRequestCount;
    private final long completedRequestCount;
    private final long notificationCount;

    /**
     * Package-private, so each instance is a snapshot filled in by the renderer. Nothing here
     * checks that the counters agree with each other.
     */
    QuickCastDlnaRendererDiagnostics(String rendererId,
            long generation,
            String friendlyName,
            int state,
            long acceptedRequestCount,
            long rejectedRequestCount,
            long completedRequestCount,
            long notificationCount) {
        this.rendererId = rendererId;
        this.generation = generation;
        this.friendlyName = friendlyName;
        this.state = state;
        this.acceptedRequestCount = acceptedRequestCount;
        this.rejectedRequestCount = rejectedRequestCount;
        this.completedRequestCount = completedRequestCount;
        this.notificationCount = notificationCount;
    }

    public String getRendererId() { return rendererId; }
    public long getGeneration() { return generation; }
    public String getFriendlyName() { return friendlyName; }
    public int getState() { return state; }
    public long getAcceptedRequestCount() { return acceptedRequestCount; }
    public long getRejectedRequestCount() { return rejectedRequestCount; }
    public long getCompletedRequestCount() { return completedRequestCount; }
    public long getNotificationCount() { return notificationCount; }
}
