package com.veltenia.cast.receiver;

import com.veltenia.cast.events.QuickCastDiscoveryEvent;

/**
 * Receives discovery state events of an endpoint. Callbacks are serialized by the endpoint's dispatcher;
 * an exception thrown here is swallowed and does not stop later listeners or events.
 */
public interface QuickCastDiscoveryListener {
    void onDiscoveryEvent(QuickCastDiscoveryEvent event);
}
