package com.veltenia.cast;

import com.veltenia.cast.receiver.QuickCastReceiverIdentity;
import com.veltenia.cast.receiver.QuickCastReceiverSnapshot;

/**
 * Handle for a running or finished receiver instance.
 */
public interface QuickCastReceiverHandle {

    QuickCastReceiverIdentity getIdentity();

    QuickCastReceiverSnapshot getSnapshot();

    /**
     * stop only requests shutdown, so this can still be false right after stop returns. close is a
     * separate step from stop.
     */
    boolean isTerminal();

    /**
     * Request stop of this receiver instance.
     */
    void stop();

    /**
     * Release resources held for this receiver instance.
     */
    void close();
}
