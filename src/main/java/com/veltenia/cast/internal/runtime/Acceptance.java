package com.veltenia.cast.internal.runtime;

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

    private static final Acceptance ACCEPTED = new Acceptance(Code.ACCEPTED);

    private final Code code;

    private Acceptance(Code code) {
        this.code = code;
    }

    public static Acceptance accepted() {
        return ACCEPTED;
    }

    /** The reason explains the rejection where it is made; only the code is kept. */
    public static Acceptance rejected(Code code, String reason) {
        return new Acceptance(code);
    }

    public boolean isAccepted() {
        return code == Code.ACCEPTED;
    }

    public Code getCode() {
        return code;
    }
}
