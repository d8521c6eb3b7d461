package com.veltenia.cast.internal.runtime;

/**
 * The discovery engine as the endpoint drives it. Implementations may report state through the
 * discovery lifecycle observer before start or stop returns.
 */
public interface DiscoveryRuntimeAdapter {
    /**
     * Returns whether discovery is running after the call. May throw RuntimeException or
     * LinkageError.
     */
    boolean start();

    void stop();

    boolean isRunning();
}
