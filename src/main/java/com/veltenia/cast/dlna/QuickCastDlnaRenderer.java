package com.veltenia.cast.dlna;

/**
 * Handle of one renderer added to a {@link QuickCastDlnaManager}. It also keeps the renderer's
 * diagnostics.
 *
 * <p>The record methods are called from the native callback thread and from callers holding the
 * manager's locks, and {@link #getDiagnostics()} without any lock. The renderer therefore guards
 * its mutable state with its own monitor, a leaf lock: it never calls back into the manager.</p>
 */
public final class QuickCastDlnaRenderer {
    private final QuickCastDlnaManager owner;
    private final QuickCastDlnaRendererConfig config;
    private final long generation;

    private String friendlyName;
    private int state = QuickCastDlnaConstants.RendererState.ACTIVE;
    private long acceptedRequestCount;
    private long rejectedRequestCount;
    private long completedRequestCount;
    private long notificationCount;

    /**
     * Created by the manager once the native add and the owner registration both succeeded;
     * generation is the native renderer generation.
     */
    QuickCastDlnaRenderer(QuickCastDlnaManager owner, QuickCastDlnaRendererConfig config,
            long generation) {
        this.owner = owner;
        this.config = config;
        this.generation = generation;
        this.friendlyName = config.getFriendlyName();
    }

    public String getRendererId() { return config.getRendererId(); }

    public long getGeneration() { return generation; }

    /**
     * Compares by reference, not with equals.
     */
    boolean isOwnedBy(QuickCastDlnaManager other) {
        return owner == other;
    }

    boolean isPlaylistCompatibilityEnabled() {
        return config.getPlaylistCompatibility() != null;
    }

    /** Called after the native rename succeeded. */
    synchronized void recordFriendlyName(String value) {
        friendlyName = value;
    }

    synchronized void recordRemoved() {
        state = QuickCastDlnaConstants.RendererState.REMOVED;
    }

    synchronized void recordManagerDestroyed() {
        state = QuickCastDlnaConstants.RendererState.MANAGER_DESTROYED;
    }

    /**
     * Called for requests that reached the handler. Result 0 counts as accepted and every other
     * value as rejected.
     */
    synchronized void recordRequest(QuickCastDlnaRequest request, int dispatchResult) {
        if (dispatchResult == QuickCastDlnaConstants.DispatchResult.ACCEPTED) {
            acceptedRequestCount++;
        } else {
            rejectedRequestCount++;
        }
    }

    synchronized void recordCompletion(int result, QuickCastDlnaProjection projection) {
        completedRequestCount++;
    }

    synchronized void recordNotification(QuickCastDlnaProjection projection) {
        notificationCount++;
    }

    synchronized QuickCastDlnaRendererDiagnostics getDiagnostics() {
        return new QuickCastDlnaRendererDiagnostics(
                config.getRendererId(),
                generation,
                friendlyName,
                state,
                acceptedRequestCount,
                rejectedRequestCount,
                completedRequestCount,
                notificationCount);
    }
}
