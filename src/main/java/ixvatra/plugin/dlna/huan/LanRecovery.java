package ixvatra.plugin.dlna.huan;

/**
 * Coordinates recovery retries with backoff.
 */
final class LanRecovery {
    interface Scheduler {
        void post(Runnable task, long delayMs);
        void cancel(Runnable task);
    }

    enum Result {
        /** The desired runtime is now present. */
        COMPLETE,
        /** Another owner is still resolving the lifecycle operation. */
        WAITING,
        /** An attempt was made but no running runtime exists yet. */
        RETRY
    }

    interface Host {
        Result attempt();
    }

    private final Scheduler scheduler;
    private final Host host;

    /**
     * Bumped by cancel(). Each scheduled task captures it and exits if it has changed, so stale
     * tasks do nothing.
     */
    private long generation;
    private Runnable pending;
    private boolean requested;
    private int failures;
    private int waits;

    LanRecovery(Scheduler scheduler, Host host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    void restart() {
        cancel();
        requested = true;
        failures = 0;
        waits = 0;
        schedule(0);
    }

    void cancel() {
        generation++;
        requested = false;
        if (pending != null) scheduler.cancel(pending);
        pending = null;
    }

    void wake() {
        // Only resumes an active request that has nothing queued, so tasks never stack.
        if (requested && pending == null) schedule(250);
    }

    private void schedule(long delayMs) {
        long ticket = generation;
        pending = () -> {
            if (!requested || ticket != generation) return;
            pending = null;
            Result result = host.attempt();
            // Rechecked because attempt() may call restart() or cancel().
            if (!requested || ticket != generation) return;
            if (result == Result.COMPLETE) {
                requested = false;
            } else if (result == Result.RETRY) {
                if (failures == 3) {
                    requested = false;
                } else {
                    // Retry delays are 1000, 2000 and 4000 ms. The fourth RETRY ends the request.
                    schedule(1000L << (failures++));
                }
            } else {
                // A waiting owner is polled for up to 10 seconds.
                if (++waits < 40) schedule(250);
            }
        };
        scheduler.post(pending, delayMs);
    }
}
