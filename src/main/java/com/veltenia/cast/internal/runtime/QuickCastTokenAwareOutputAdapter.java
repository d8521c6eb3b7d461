/*
 * Wraps one output capability and forwards side effects, release and compensation to it. A lane
 * must be given, but it does not change routing: every execute variant passes the side effect to
 * the same capability execute, so settlement and token checks are the same in every lane.
 */
package com.veltenia.cast.internal.runtime;

import java.util.Objects;

/**
 * Adapter facade that runs side effects through the output capability. It exposes no raw
 * owner-token mutation path.
 */
public final class QuickCastTokenAwareOutputAdapter {
    public enum Lane {
        NATIVE,
        PLAYER,
        CONTROL
    }

    private final QuickCastOutputCapability capability;

    private QuickCastTokenAwareOutputAdapter(QuickCastOutputCapability capability) {
        this.capability = Objects.requireNonNull(capability, "capability");
    }

    public static QuickCastTokenAwareOutputAdapter from(QuickCastOutputCapability capability) {
        return new QuickCastTokenAwareOutputAdapter(capability);
    }

    public QuickCastOutputCapability getCapability() {
        return capability;
    }

    public Acceptance executeNative(Runnable sideEffect) {
        return execute(Lane.NATIVE, sideEffect);
    }

    public Acceptance executePlayer(Runnable sideEffect) {
        return execute(Lane.PLAYER, sideEffect);
    }

    public Acceptance executeControl(Runnable sideEffect) {
        return execute(Lane.CONTROL, sideEffect);
    }

    /**
     * Throws NullPointerException for a null lane or side effect before the capability is reached.
     */
    public Acceptance execute(Lane lane, Runnable sideEffect) {
        Objects.requireNonNull(lane, "lane");
        Objects.requireNonNull(sideEffect, "sideEffect");
        return capability.execute(sideEffect);
    }

    public ReleaseResult release() {
        return capability.release();
    }

    public CompensationResult compensate() {
        return capability.compensate();
    }
}
