/*
 * Holds a zone claim's outcome: a code plus three lists, the tokens granted, the grants revoked
 * and the playbacks terminated. Instances are built only through the package-private factory,
 * which copies each list, and isGranted sorts the codes into grants and rejections. ClaimReceipt
 * reads the grants and keeps those minted under its request's operation id.
 */
package com.veltenia.cast.internal.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Outcome of a zone claim. Lists are unmodifiable copies. */
public final class ClaimResult {
    /** Codes without the REJECTED_ prefix are grants. */
    public enum Code {
        /**
         * isGranted returns true for these five codes. A new non-rejected code must be added to
         * that switch, or it will count as a rejection.
         */
        GRANTED,
        ALREADY_OWNER,
        REVOKED_OLD_ZONE_GRANT,
        TERMINATED_OLD_PLAYBACK,
        REPLAYED_GRANT,
        REJECTED_UNKNOWN_ZONE,
        REJECTED_UNKNOWN_IDENTITY,
        REJECTED_INVALID_STATE,
        REJECTED_CONFLICT,
        REJECTED_REPLAY_EXPIRED,
        REJECTED_REPLAY_CAPACITY,
        REJECTED_OPERATION_CONTEXT_MISMATCH,
        REJECTED_EPOCH_EXHAUSTED
    }

    private final Code code;
    private final List<ZoneOwnerToken> grants;
    private final List<ZoneOwnerToken> revokedGrants;
    private final List<CastIdentity> terminatedPlaybacks;

    /**
     * Private, so every instance comes from the factory with copied, unmodifiable lists.
     */
    private ClaimResult(Code code, List<ZoneOwnerToken> grants,
                        List<ZoneOwnerToken> revokedGrants,
                        List<CastIdentity> terminatedPlaybacks) {
        this.code = code;
        this.grants = grants;
        this.revokedGrants = revokedGrants;
        this.terminatedPlaybacks = terminatedPlaybacks;
    }

    /**
     * The coordinator also passes whether the result answers a repeated operation id; that flag
     * is not kept.
     */
    static ClaimResult of(Code code, List<ZoneOwnerToken> grants,
                          List<ZoneOwnerToken> revokedGrants,
                          List<CastIdentity> terminatedPlaybacks, boolean replayed) {
        // A null list throws NullPointerException from the ArrayList copy, and an empty one gives
        // an empty result list.
        return new ClaimResult(code, copy(grants), copy(revokedGrants),
                copy(terminatedPlaybacks));
    }

    private static <T> List<T> copy(List<T> values) {
        // Copying first means later changes to the caller's list do not show through here.
        return Collections.unmodifiableList(new ArrayList<T>(values));
    }

    public Code getCode() {
        return code;
    }

    public boolean isGranted() {
        switch (code) {
            case GRANTED:
            case ALREADY_OWNER:
            case REVOKED_OLD_ZONE_GRANT:
            case TERMINATED_OLD_PLAYBACK:
            case REPLAYED_GRANT:
                return true;
            // Catches every REJECTED_ code, and any code added later without a case above.
            default:
                return false;
        }
    }

    /** One token per requested zone, kept tokens included, in the request's zone order. */
    public List<ZoneOwnerToken> getGrants() {
        return grants;
    }

    public List<ZoneOwnerToken> getRevokedGrants() {
        return revokedGrants;
    }

    public List<CastIdentity> getTerminatedPlaybacks() {
        return terminatedPlaybacks;
    }
}
