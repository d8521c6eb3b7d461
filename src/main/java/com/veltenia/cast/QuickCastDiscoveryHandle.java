package com.veltenia.cast;

/**
 * Handle for one discovery run started by {@link QuickCastEndpoint#startDiscovery()}.
 */
public interface QuickCastDiscoveryHandle {

    String getDiscoveryRunId();

    QuickCastDiscoverySnapshot getSnapshot();

    /**
     * Requests stop of this discovery run. Only the first stop or close of a handle does any work.
     */
    void stop();

    boolean isTerminal();

    /**
     * Same as {@link #stop()}.
     */
    void close();
}
