package ixvatra.plugin.dlna.huan.callback.nextep;

/**
 * For senders that advance on their own once the renderer reports the item as finished: after a
 * next event the playback is reported as stopped at its end, until reset.
 */
public final class NextEpDouyin implements INextEp {

    private static final int TRANSPORT_STOPPED = 1;

    /**
     * reset runs on the request worker, the other calls under the manager's state lock.
     */
    private volatile boolean nextRequested;

    @Override
    public void reset() {
        nextRequested = false;
    }

    @Override
    public void onNextEvent() {
        nextRequested = true;
    }

    @Override
    public int computePlayerStatus(int transportState) {
        return nextRequested ? TRANSPORT_STOPPED : transportState;
    }

    @Override
    public long computePosition(long positionMs, long durationMs) {
        return nextRequested ? durationMs : positionMs;
    }
}
