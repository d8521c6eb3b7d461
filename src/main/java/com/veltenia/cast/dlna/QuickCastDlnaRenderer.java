package com.veltenia.cast.dlna;

import android.os.SystemClock;

import java.util.Objects;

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
    private final long createdAtElapsedMs;

    private String friendlyName;
    private int state = QuickCastDlnaConstants.RendererState.ACTIVE;
    private long updatedAtElapsedMs;
    private long dispatchedRequestCount;
    private long acceptedRequestCount;
    private long rejectedRequestCount;
    private long completedRequestCount;
    private long notificationCount;
    private int lastAction;
    private int lastRequestResult = -1;
    private QuickCastDlnaProjection lastProjection;

    /**
     * Created by the manager once the native add and the owner registration both succeeded;
     * generation is the native renderer generation.
     */
    QuickCastDlnaRenderer(QuickCastDlnaManager owner, QuickCastDlnaRendererConfig config,
            long generation) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.config = Objects.requireNonNull(config, "config");
        this.generation = generation;
        this.friendlyName = config.getFriendlyName();
        this.createdAtElapsedMs = SystemClock.elapsedRealtime();
        this.updatedAtElapsedMs = createdAtElapsedMs;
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
        touchLocked();
    }

    synchronized void recordRemoved() {
        state = QuickCastDlnaConstants.RendererState.REMOVED;
        touchLocked();
    }

    synchronized void recordManagerDestroyed() {
        state = QuickCastDlnaConstants.RendererState.MANAGER_DESTROYED;
        touchLocked();
    }

    /**
     * Called for requests that reached the handler. Result 0 counts as accepted and every other
     * value as rejected.
     */
    synchronized void recordRequest(QuickCastDlnaRequest request, int dispatchResult) {
        dispatchedRequestCount++;
        if (dispatchResult == QuickCastDlnaConstants.DispatchResult.ACCEPTED) {
            acceptedRequestCount++;
        } else {
            rejectedRequestCount++;
        }
        lastAction = request.getAction();
        touchLocked();
    }

    /** A null projection leaves the last projection as it was. */
    synchronized void recordCompletion(int result, QuickCastDlnaProjection projection) {
        completedRequestCount++;
        lastRequestResult = result;
        if (projection != null) {
            lastProjection = projection;
        }
        touchLocked();
    }

    synchronized void recordNotification(QuickCastDlnaProjection projection) {
        notificationCount++;
        lastProjection = projection;
        touchLocked();
    }

    synchronized QuickCastDlnaRendererDiagnostics getDiagnostics() {
        return new QuickCastDlnaRendererDiagnostics(
                config.getRendererId(),
                generation,
                friendlyName,
                config.getUuid(),
                state,
                isPlaylistCompatibilityEnabled(),
                createdAtElapsedMs,
                updatedAtElapsedMs,
                dispatchedRequestCount,
                acceptedRequestCount,
                rejectedRequestCount,
                completedRequestCount,
                notificationCount,
                lastAction,
                lastRequestResult,
                lastProjection);
    }

    private void touchLocked() {
        updatedAtElapsedMs = SystemClock.elapsedRealtime();
    }
}
