package com.veltenia.cast.internal.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Outcome of compensating a recorded claim. Lists are unmodifiable copies. */
public final class CompensationResult {
    public enum Code {
        COMPENSATED,
        PARTIALLY_COMPENSATED,
        ALREADY_COMPENSATED,
        NOOP_NO_ISSUED_GRANTS,
        REJECTED_UNKNOWN_OPERATION,
        REJECTED_REPLAY_EXPIRED,
        REJECTED_OPERATION_CONTEXT_MISMATCH,
        REJECTED_INVALID_TOKEN,
        REJECTED_EPOCH_EXHAUSTED
    }

    private final Code code;
    private final List<ZoneOwnerToken> releasedTokens;
    private final List<ZoneOwnerToken> alreadyNotOwnedTokens;
    private final List<ZoneOwnerToken> pendingTokens;

    private CompensationResult(Code code, List<ZoneOwnerToken> releasedTokens,
                               List<ZoneOwnerToken> alreadyNotOwnedTokens,
                               List<ZoneOwnerToken> pendingTokens) {
        this.code = code;
        this.releasedTokens = releasedTokens;
        this.alreadyNotOwnedTokens = alreadyNotOwnedTokens;
        this.pendingTokens = pendingTokens;
    }

    /** The coordinator passes the tokens it was asked to release; they are not kept. */
    static CompensationResult of(Code code, List<ZoneOwnerToken> requested,
                                 List<ZoneOwnerToken> released,
                                 List<ZoneOwnerToken> alreadyNotOwned,
                                 List<ZoneOwnerToken> pending) {
        return new CompensationResult(code, copy(released), copy(alreadyNotOwned),
                copy(pending));
    }

    private static List<ZoneOwnerToken> copy(List<ZoneOwnerToken> values) {
        return Collections.unmodifiableList(new ArrayList<ZoneOwnerToken>(values));
    }

    public Code getCode() {
        return code;
    }

    public List<ZoneOwnerToken> getReleasedTokens() {
        return releasedTokens;
    }

    /**
     * Tokens with nothing left to undo: compensated before, or whose zone is empty or already
     * held by a newer owner.
     */
    public List<ZoneOwnerToken> getAlreadyNotOwnedTokens() {
        return alreadyNotOwnedTokens;
    }

    /** Tokens still owned that a later call retries. */
    public List<ZoneOwnerToken> getPendingTokens() {
        return pendingTokens;
    }

    /** True when nothing is pending and the code is not a partial or rejected outcome. */
    public boolean isFullyCompensated() {
        if (!pendingTokens.isEmpty()) return false;
        switch (code) {
            case COMPENSATED:
            case ALREADY_COMPENSATED:
            case NOOP_NO_ISSUED_GRANTS:
                return true;
            default:
                return false;
        }
    }
}
