package com.veltenia.cast;

/**
 * Availability of one protocol or feature, with a code and a short reason such as
 * "dlna-runtime-enabled" or "unsupported-protocol". Reasons use only letters, digits and ".:_-".
 */
public final class QuickCastCapabilityStatus {
    private final String id;
    private final Code code;
    private final String reason;

    private QuickCastCapabilityStatus(String id, Code code, String reason) {
        this.id = id;
        this.code = code;
        this.reason = reason;
    }

    /**
     * id is the protocol or feature id it describes, e.g. "dlna", "dlna.control-point" or
     * "unknown(7)" for an invalid protocol code.
     */
    static QuickCastCapabilityStatus create(String id, Code code, String reason) {
        return new QuickCastCapabilityStatus(id, code, reason);
    }

    public String getId() {
        return id;
    }

    public Code getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public boolean isAvailable() {
        return code == Code.AVAILABLE;
    }

    /**
     * Each code has a stable id, written as "code" in the diagnostics manifest.
     */
    public enum Code {
        AVAILABLE("available"),
        UNSUPPORTED("unsupported"),
        PROTOCOL_NOT_COMPILED("protocol-not-compiled"),
        FEATURE_NOT_COMPILED("feature-not-compiled"),
        PLATFORM_UNAVAILABLE("platform-unavailable"),
        RUNTIME_DISABLED("runtime-disabled");

        private final String id;

        Code(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
