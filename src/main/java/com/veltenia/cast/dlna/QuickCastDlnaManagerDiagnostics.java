/*
 * Holds a read-only snapshot of a DLNA runtime's state: binding, capacity and activity counts,
 * request and notification counters, the last operation with its status, playlist flags and
 * per-renderer entries. Only package code can build it, through a single constructor that takes
 * every value at once. The public getters only read stored fields, so a snapshot does not change
 * after it is built.
 */
package com.veltenia.cast.dlna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable resource diagnostics for a DLNA runtime. */
public final class QuickCastDlnaManagerDiagnostics {
    private final int lifecycleState;
    private final String bindAddress;
    private final String bindInterface;
    private final int maxRenderers;
    /**
     * Not a constructor argument: it is set from the size of the passed renderer list, so the
     * count and the stored list come from the same source.
     */
    private final int rendererCount;
    private final int activeSessionCount;
    private final int activePlaybackCount;
    private final boolean multicastLockHeld;
    private final long createdAtElapsedMs;
    private final long updatedAtElapsedMs;
    /**
     * The request counters are stored as given and are independent; the constructor does not check
     * that accepted plus rejected matches dispatched, or any other relation between them.
     */
    private final long dispatchedRequestCount;
    private final long acceptedRequestCount;
    private final long rejectedRequestCount;
    private final long completedRequestCount;
    private final long notificationCount;
    private final long operationFailureCount;
    private final String lastOperation;
    private final int lastStatus;
    private final boolean playlistCompiled;
    private final boolean playlistRuntimeEnabled;
    /**
     * Unmodifiable copy, so add or remove calls on it throw UnsupportedOperationException, and
     * later edits to the caller's list do not reach it.
     */
    private final List<QuickCastDlnaRendererDiagnostics> renderers;

    /**
     * Package-private, so only code in this package creates snapshots. A null renderers list fails
     * with NullPointerException at the size call before any copy is made. The other arguments are
     * stored without checks, so the bind strings and lastOperation may be null.
     */
    QuickCastDlnaManagerDiagnostics(int lifecycleState,
            String bindAddress,
            String bindInterface,
            int maxRenderers,
            int activeSessionCount,
            int activePlaybackCount,
            boolean multicastLockHeld,
            long createdAtElapsedMs,
            long updatedAtElapsedMs,
            long dispatchedRequestCount,
            long acceptedRequestCount,
            long rejectedRequestCount,
            long completedRequestCount,
            long notificationCount,
            long operationFailureCount,
            String lastOperation,
            int lastStatus,
            boolean playlistCompiled,
            boolean playlistRuntimeEnabled,
            List<QuickCastDlnaRendererDiagnostics> renderers) {
        this.lifecycleState = lifecycleState;
        this.bindAddress = bindAddress;
        this.bindInterface = bindInterface;
        this.maxRenderers = maxRenderers;
        this.rendererCount = renderers.size();
        this.activeSessionCount = activeSessionCount;
        this.activePlaybackCount = activePlaybackCount;
        this.multicastLockHeld = multicastLockHeld;
        this.createdAtElapsedMs = createdAtElapsedMs;
        this.updatedAtElapsedMs = updatedAtElapsedMs;
        this.dispatchedRequestCount = dispatchedRequestCount;
        this.acceptedRequestCount = acceptedRequestCount;
        this.rejectedRequestCount = rejectedRequestCount;
        this.completedRequestCount = completedRequestCount;
        this.notificationCount = notificationCount;
        this.operationFailureCount = operationFailureCount;
        this.lastOperation = lastOperation;
        this.lastStatus = lastStatus;
        this.playlistCompiled = playlistCompiled;
        this.playlistRuntimeEnabled = playlistRuntimeEnabled;
        // The list is copied first and then wrapped because wrapping alone would still show later
        // changes made through the caller's original list.
        this.renderers = Collections.unmodifiableList(new ArrayList<QuickCastDlnaRendererDiagnostics>(renderers));
    }

    public int getLifecycleState() { return lifecycleState; }
    public String getBindAddress() { return bindAddress; }
    public String getBindInterface() { return bindInterface; }
    public int getMaxRenderers() { return maxRenderers; }
    public int getRendererCount() { return rendererCount; }
    public int getActiveSessionCount() { return activeSessionCount; }
    public int getActivePlaybackCount() { return activePlaybackCount; }
    public boolean isMulticastLockHeld() { return multicastLockHeld; }
    public long getCreatedAtElapsedMs() { return createdAtElapsedMs; }
    public long getUpdatedAtElapsedMs() { return updatedAtElapsedMs; }
    public long getDispatchedRequestCount() { return dispatchedRequestCount; }
    public long getAcceptedRequestCount() { return acceptedRequestCount; }
    public long getRejectedRequestCount() { return rejectedRequestCount; }
    public long getCompletedRequestCount() { return completedRequestCount; }
    public long getNotificationCount() { return notificationCount; }
    public long getOperationFailureCount() { return operationFailureCount; }
    public String getLastOperation() { return lastOperation; }
    public int getLastStatus() { return lastStatus; }
    public boolean isPlaylistCompiled() { return playlistCompiled; }
    public boolean isPlaylistRuntimeEnabled() { return playlistRuntimeEnabled; }
    /**
     * Returns the same unmodifiable list on each call, so callers share it without copying.
     */
    public List<QuickCastDlnaRendererDiagnostics> getRenderers() { return renderers; }
}
