/*
 * Immutable pair of a release outcome code and an owner epoch; isReleased is true only for
 * RELEASED, so ALREADY_EMPTY also reads as false.
 */
package com.veltenia.cast.internal.runtime;

import java.util.Objects;

/** Outcome of releasing a Zone owner token. */
public final class ReleaseResult {
    public enum Code {
        RELEASED,
        ALREADY_EMPTY,
        REJECTED_STALE_TOKEN,
        REJECTED_EPOCH_EXHAUSTED
    }

    private final Code code;
    private final long ownerEpoch;

    ReleaseResult(Code code, long ownerEpoch) {
        this.code = Objects.requireNonNull(code, "code");
        this.ownerEpoch = ownerEpoch;
    }

    public Code getCode() {
        return code;
    }

    public long getOwnerEpoch() {
        return ownerEpoch;
    }

    public boolean isReleased() {
        return code == Code.RELEASED;
    }
}
