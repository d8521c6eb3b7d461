/*
 * Names the scopes that decide which identity fields an event context needs.
 */
package com.veltenia.cast.events;

public enum QuickCastEventScope {
    ENDPOINT,
    RECEIVER,
    RESOURCE,
    TRANSPORT,
    SESSION,
    PLAYBACK,
    STREAM,
    DISCOVERY
}
