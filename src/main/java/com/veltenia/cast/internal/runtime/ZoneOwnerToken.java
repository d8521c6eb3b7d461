package com.veltenia.cast.internal.runtime;

import java.util.Objects;

/**
 * Proof that one playback owns one output zone at one owner epoch. Minted only by the zone
 * ownership coordinator. Tokens compare by value; the coordinator also tells kept tokens from new
 * ones by reference, so tokens are never interned.
 */
public final class ZoneOwnerToken {
    private final String zoneId;
    private final long ownerEpoch;
    private final CastIdentity playbackIdentity;
    private final String claimOperationId;

    /**
     * The coordinator passes a registered zone, an epoch of at least 1, and the playback identity
     * and operation id of a claim request, which has checked them.
     */
    ZoneOwnerToken(String zoneId, long ownerEpoch, CastIdentity playbackIdentity,
                   String claimOperationId) {
        this.zoneId = zoneId;
        this.ownerEpoch = ownerEpoch;
        this.playbackIdentity = playbackIdentity;
        this.claimOperationId = claimOperationId;
    }

    /**
     * Returns the zone id when it is non-null, non-empty and has no surrounding whitespace, so
     * " display:main" is rejected rather than trimmed. Throws IllegalArgumentException otherwise.
     */
    public static String requireZone(String zoneId) {
        return requireText(zoneId, "zoneId");
    }

    /** Same rule as requireZone, for claim and event operation ids. */
    public static String requireOperation(String operationId) {
        return requireText(operationId, "operationId");
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isEmpty() || !value.equals(value.trim())) {
            throw new IllegalArgumentException(
                    name + " must be non-empty and have no surrounding whitespace");
        }
        return value;
    }

    public String getZoneId() {
        return zoneId;
    }

    public long getOwnerEpoch() {
        return ownerEpoch;
    }

    /** Always the playback form, without transport or stream. */
    public CastIdentity getPlaybackIdentity() {
        return playbackIdentity;
    }

    /** The operation of the claim that minted this token. */
    public String getClaimOperationId() {
        return claimOperationId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ZoneOwnerToken)) return false;
        ZoneOwnerToken other = (ZoneOwnerToken) obj;
        return ownerEpoch == other.ownerEpoch && zoneId.equals(other.zoneId)
                && playbackIdentity.equals(other.playbackIdentity)
                && claimOperationId.equals(other.claimOperationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(zoneId, ownerEpoch, playbackIdentity, claimOperationId);
    }
}
