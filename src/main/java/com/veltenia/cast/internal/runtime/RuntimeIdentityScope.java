package com.veltenia.cast.internal.runtime;

/** Identity scopes used in runtime diagnostics. */
public enum RuntimeIdentityScope {
    /**
     * Paired with the identity string in a diagnostic entry to tell which kind of object it names.
     */
    ENDPOINT,
    RECEIVER,
    RESOURCE,
    TRANSPORT,
    SESSION,
    PLAYBACK,
    STREAM,
    DISCOVERY
}
