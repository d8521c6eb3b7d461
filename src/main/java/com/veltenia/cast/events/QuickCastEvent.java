package com.veltenia.cast.events;

/**
 * Common type of every event the endpoint dispatcher delivers. The context carries the identity
 * and the endpoint-wide event sequence that orders delivery.
 */
public interface QuickCastEvent {
    QuickCastEventContext getContext();
}
