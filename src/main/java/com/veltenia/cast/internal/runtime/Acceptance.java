package com.veltenia.cast.internal.runtime;

import java.util.Objects;

/** Outcome of admitting a lifecycle event or an output side effect. */
public final class Acceptance {
    public enum Code {
        ACCEPTED,
        UNKNOWN_IDENTITY,
        TERMINAL_IDENTITY,
        STALE_IDENTITY,
        STALE_OWNER_EPOCH,
        STALE_TRANSPORT,
        STALE_STREAM,
        INVALID_SCOPE
    }

    private static final Acceptance ACCEPTED = new Acceptance(Code.ACCEPTED, null);

    private final Code code;
    private final String reason;

    private Acceptance(Code code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public static Acceptance accepted() {
        return ACCEPTED;
    }

    /** The code must name a rejection, so ACCEPTED is refused. */
    public static Acceptance rejected(Code code, String reason) {
        Objects.requireNonNull(code, "code");
        if (code == Code.ACCEPTED) {
            throw new IllegalArgumentException("a rejection needs a rejection code");
        }
        return new Acceptance(code, reason);
    }

    public boolean isAccepted() {
        return code == Code.ACCEPTED;
    }

    public Code getCode() {
        return code;
    }

    /** Null for an acceptance. */
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason == null ? "Acceptance{" + code + '}'
                : "Acceptance{" + code + ", reason=" + reason + '}';
    }
}
