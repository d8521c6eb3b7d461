/*
 * Integer status codes for runtime reporting: zero means success, and the other codes sit in the
 * 1001 to 1008 range.
 */
package com.veltenia.cast.events;

public final class QuickCastRuntimeStatusCode {

    public static final int CODE_OK = 0;
    public static final int CODE_UNSUPPORTED_PROTOCOL = 1001;
    public static final int CODE_NOT_IMPLEMENTED = 1002;
    public static final int CODE_DISABLED = 1003;
    /**
     * An alias, not a new code: CODE_RUNTIME_DISABLED equals CODE_DISABLED, 1003, so the two
     * cannot be told apart.
     */
    public static final int CODE_RUNTIME_DISABLED = CODE_DISABLED;
    public static final int CODE_START_FAILED = 1004;
    public static final int CODE_STOP_REQUESTED = 1005;
    public static final int CODE_PROTOCOL_NOT_COMPILED = 1006;
    public static final int CODE_FEATURE_NOT_COMPILED = 1007;
    public static final int CODE_PLATFORM_UNAVAILABLE = 1008;

    private QuickCastRuntimeStatusCode() {}
}
