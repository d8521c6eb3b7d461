package ixvatra.plugin.dlna.huan.callback.nextep;

import com.veltenia.cast.dlna.QuickCastDlnaConstants;

/**
 * For senders that advance on their own once the renderer reports the item as finished: after a
 * next event the playback is reported as stopped at its end, until reset.
 */
public final class NextEpDouyin implements INextEp {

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
        return nextRequested ? QuickCastDlnaConstants.TransportState.STOPPED : transportState;
    }

    @Override
    public long computePosition(long positionMs, long durationMs) {
        return nextRequested ? durationMs : positionMs;
    }
}
