package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.internal.QuickCastDiscoveryHost;

/**
 * Drives the process-wide QuickCastDiscoveryHost. The host exists once QuickCast.initialize has
 * run; before that, start returns false and stop does nothing.
 */
public final class DefaultDiscoveryRuntimeAdapter implements DiscoveryRuntimeAdapter {
    /**
     * The engine reports a run disabled by flags through its status callback and stays stopped,
     * so false then follows a failure the observer has already seen.
     */
    @Override
    public boolean start() {
        QuickCastDiscoveryHost host = QuickCastDiscoveryHost.instanceOrNull();
        if (host == null) {
            return false;
        }
        host.startDiscovery();
        return host.isDiscoveryRunning();
    }

    @Override
    public void stop() {
        QuickCastDiscoveryHost host = QuickCastDiscoveryHost.instanceOrNull();
        if (host != null) {
            host.stopDiscovery();
        }
    }

    @Override
    public boolean isRunning() {
        QuickCastDiscoveryHost host = QuickCastDiscoveryHost.instanceOrNull();
        return host != null && host.isDiscoveryRunning();
    }
}
