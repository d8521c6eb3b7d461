/*
 * Defines the receiver protocol codes and maps between an int code, the Value enum and a display
 * name. DLNA, code 2, is the only code accepted, and every other code maps to UNKNOWN.
 */
package com.veltenia.cast;

/**
 * Stable QuickCast receiver protocol id.
 */
public final class QuickCastProtocol {

    public static final int DLNA = 2;

    private QuickCastProtocol() {
    }

    public static boolean isValid(int protocol) {
        return protocol == DLNA;
    }

    public static boolean isReceiverProtocol(int protocol) {
        return isValid(protocol);
    }

    public static Value fromCode(int protocol) {
        return Value.fromCode(protocol);
    }

    public static String toName(Value protocol) {
        return protocol == null ? "unknown(null)" : protocol.getId();
    }

    /**
     * Unrecognized codes keep their number in the name, so 5 gives "unknown(5)" while 2 gives
     * "dlna".
     */
    public static String toName(int protocol) {
        Value value = fromCode(protocol);
        if (value == Value.UNKNOWN) {
            return "unknown(" + protocol + ")";
        }
        return value.getId();
    }

    public enum Value {
        DLNA(QuickCastProtocol.DLNA, "dlna"),
        UNKNOWN(0, "unknown");

        private final int code;
        private final String id;

        Value(int code, String id) {
            this.code = code;
            this.id = id;
        }

        public int getCode() {
            return code;
        }

        public String getId() {
            return id;
        }

        /**
         * Compares against the DLNA constant rather than each constant's code, so 0 also yields
         * UNKNOWN and a new constant needs its own branch here.
         */
        public static Value fromCode(int protocol) {
            if (protocol == QuickCastProtocol.DLNA) {
                return DLNA;
            }
            return UNKNOWN;
        }
    }
}
