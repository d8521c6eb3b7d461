package com.veltenia.cast.events;

/**
 * Typed failure codes carried by {@link QuickCastError}.
 */
public enum QuickCastErrorCode {
    /** The endpoint is closed or the call does not fit its current state. */
    INVALID_STATE,
    /** Another owner already holds the receiver or discovery slot. */
    OWNER_CONFLICT,
    /** The protocol or feature is not compiled into this build. */
    NOT_COMPILED,
    /** The protocol or feature is compiled but disabled by the runtime flags. */
    DISABLED,
    /** The runtime refused or could not complete the start. */
    START_FAILED,
    /** The native runtime failed. */
    NATIVE_FAILURE
}
