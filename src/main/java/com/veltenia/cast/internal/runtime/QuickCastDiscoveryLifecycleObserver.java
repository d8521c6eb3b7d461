/*
 * Callback contract through which a discovery engine reports changes in discovery state and each
 * device it finds to the runtime; every call carries the discovery generation it belongs to.
 */
package com.veltenia.cast.internal.runtime;

/**
 * Internal adapter contract from a protocol discovery engine into the runtime.
 */
public interface QuickCastDiscoveryLifecycleObserver {
    void onDiscoveryStateChanged(
            long discoveryGeneration,
            boolean active,
            String zoneId,
            int stateCode
    );

    void onDiscoveryDeviceFound(
            long discoveryGeneration,
            int deviceType,
            String deviceKey,
            String name,
            String host,
            int port,
            String protocolName,
            String zoneId
    );
}
