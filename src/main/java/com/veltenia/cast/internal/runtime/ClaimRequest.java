package com.veltenia.cast.internal.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One claim of output zones for one playback, keyed by its operation id for replay and
 * compensation.
 */
public final class ClaimRequest {
    /**
     * ALL_OR_NOTHING treats the zones as one unit: compensation releases every issued token.
     * BEST_EFFORT treats each zone alone: only the listed tokens are compensated and a partial
     * success stands.
     */
    public enum ActivationPolicy {
        ALL_OR_NOTHING,
        BEST_EFFORT
    }

    private final CastIdentity playbackIdentity;
    private final List<String> zoneIds;
    private final ActivationPolicy activationPolicy;
    private final String claimOperationId;
    private final long replayExpiresAtMonotonicMs;

    /**
     * The identity is kept in its playback form. Zone ids are checked with requireZone and must
     * not repeat, since the coordinator mints one token per listed zone. The expiry is checked by
     * the coordinator against its clock.
     */
    public ClaimRequest(CastIdentity playbackIdentity, List<String> zoneIds,
                        ActivationPolicy activationPolicy, String claimOperationId,
                        long replayExpiresAtMonotonicMs) {
        List<String> zones = new ArrayList<String>(zoneIds.size());
        Set<String> seen = new HashSet<String>();
        for (String zoneId : zoneIds) {
            String zone = ZoneOwnerToken.requireZone(zoneId);
            if (!seen.add(zone)) {
                throw new IllegalArgumentException("zone is listed twice: " + zone);
            }
            zones.add(zone);
        }
        this.playbackIdentity = playbackIdentity.playbackIdentity();
        this.zoneIds = Collections.unmodifiableList(zones);
        this.activationPolicy = Objects.requireNonNull(activationPolicy, "activationPolicy");
        this.claimOperationId = ZoneOwnerToken.requireOperation(claimOperationId);
        this.replayExpiresAtMonotonicMs = replayExpiresAtMonotonicMs;
    }

    public CastIdentity getPlaybackIdentity() {
        return playbackIdentity;
    }

    /** Unmodifiable, in the order given. */
    public List<String> getZoneIds() {
        return zoneIds;
    }

    public ActivationPolicy getActivationPolicy() {
        return activationPolicy;
    }

    public String getClaimOperationId() {
        return claimOperationId;
    }

    public long getReplayExpiresAtMonotonicMs() {
        return replayExpiresAtMonotonicMs;
    }

    /**
     * Same operation, playback, zones (in order) and policy. The expiry is left out, because a
     * replay keeps the first request's expiry.
     */
    boolean sameContext(ClaimRequest other) {
        return other != null && claimOperationId.equals(other.claimOperationId)
                && playbackIdentity.equals(other.playbackIdentity)
                && zoneIds.equals(other.zoneIds)
                && activationPolicy == other.activationPolicy;
    }
}
