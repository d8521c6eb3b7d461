/*
 * Binds one Playback identity to one Zone owner token and routes output through the coordinator.
 * accept and execute check the token there, release gives it back, and compensate undoes the Claim
 * that issued it. The constructor checks that the token belongs to the same Playback and, when a
 * receipt is given, that it is among that Claim's grants. A settled flag, set by a conclusive
 * release or a full compensation, makes later accept and execute return a stale-epoch rejection,
 * release return ALREADY_EMPTY, and compensate return null.
 */
package com.veltenia.cast.internal.runtime;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Playback-scoped adapter facade over the Zone ownership coordinator. It exposes no owner mutation API.
 */
public final class QuickCastOutputCapability {
    public static final String DEFAULT_DISPLAY_ZONE_ID = "display:main";

    private final ZoneOwnershipCoordinator coordinator;
    private final CastIdentity identity;
    private final ZoneOwnerToken token;
    private final ClaimReceipt claimReceipt;
    private final List<ZoneOwnerToken> issuedTokens;
    private final boolean createdOwner;
    /**
     * Read before each coordinator call and set only after a conclusive release or full
     * compensation; once set it is never cleared.
     */
    private final AtomicBoolean settled = new AtomicBoolean();

    private QuickCastOutputCapability(
            ZoneOwnershipCoordinator coordinator,
            CastIdentity identity,
            ZoneOwnerToken token,
            ClaimReceipt claimReceipt) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.identity = Objects.requireNonNull(identity, "identity");
        if (!identity.hasPlaybackIdentity()) {
            throw new IllegalArgumentException("output capability requires Playback identity");
        }
        this.token = Objects.requireNonNull(token, "token");
        if (!token.getPlaybackIdentity().isSamePlayback(identity)) {
            throw new IllegalArgumentException("owner token does not match Playback identity");
        }
        this.claimReceipt = claimReceipt;
        // With no receipt the issued list is empty and createdOwner is false, so compensate
        // returns null for such a handle.
        this.issuedTokens = claimReceipt == null ? Collections.<ZoneOwnerToken>emptyList() : claimReceipt.getIssuedTokens();
        if (claimReceipt != null && !claimReceipt.getResult().getGrants().contains(token)) {
            throw new IllegalArgumentException("owner token is not part of the Claim receipt");
        }
        // Under ALL_OR_NOTHING this is true if the Claim issued any token; under any other policy
        // it is true only if the Claim issued this token. For example, if a receipt issued only A
        // to a handle holding B, ALL_OR_NOTHING gives true and other policies give false.
        this.createdOwner = claimReceipt != null && (claimReceipt.getRequest().getActivationPolicy() == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING
                ? !issuedTokens.isEmpty() : issuedTokens.contains(token));
    }

    public static QuickCastOutputCapability create(
            ZoneOwnershipCoordinator coordinator,
            CastIdentity identity,
            ZoneOwnerToken token,
            ClaimReceipt claimReceipt) {
        return new QuickCastOutputCapability(coordinator, identity, token, claimReceipt);
    }

    public CastIdentity getIdentity() {
        return identity;
    }

    public ZoneOwnerToken getToken() {
        return token;
    }

    public String getZoneId() {
        return token.getZoneId();
    }

    public long getOwnerEpoch() {
        return token.getOwnerEpoch();
    }

    public boolean createdOwner() {
        return createdOwner;
    }

    public List<ZoneOwnerToken> getIssuedTokens() {
        return issuedTokens;
    }

    public Acceptance accept() {
        if (settled.get()) {
            return Acceptance.rejected(Acceptance.Code.STALE_OWNER_EPOCH, "output capability has been settled");
        }
        return coordinator.acceptOutput(identity, token);
    }

    public Acceptance execute(Runnable sideEffect) {
        Objects.requireNonNull(sideEffect, "sideEffect");
        if (settled.get()) {
            return Acceptance.rejected(Acceptance.Code.STALE_OWNER_EPOCH, "output capability has been settled");
        }
        return coordinator.executeOutput(identity, token, sideEffect);
    }

    public ReleaseResult release() {
        if (settled.get()) {
            // Answers locally with the token's epoch, so a repeated release never reaches the
            // coordinator.
            return new ReleaseResult(ReleaseResult.Code.ALREADY_EMPTY, token.getOwnerEpoch());
        }
        ReleaseResult result = coordinator.release(token);
        // RELEASED, ALREADY_EMPTY and REJECTED_STALE_TOKEN settle the handle;
        // REJECTED_EPOCH_EXHAUSTED or any other code leaves it open, so release can be called
        // again.
        switch (result.getCode()) {
            case RELEASED:
            case ALREADY_EMPTY:
            case REJECTED_STALE_TOKEN:
                settled.set(true);
                break;
            case REJECTED_EPOCH_EXHAUSTED:
            default:
                break;
        }
        return result;
    }

    /** Returns null when this handle did not create the owning Claim or is already settled. */
    public CompensationResult compensate() {
        if (!createdOwner || claimReceipt == null || settled.get()) {
            return null;
        }
        // ALL_OR_NOTHING rolls back every token the Claim issued; other policies roll back only
        // this handle's token.
        List<ZoneOwnerToken> failedTokens = claimReceipt.getRequest().getActivationPolicy() == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING
                ? issuedTokens
                : Collections.singletonList(token);
        CompensationResult result = coordinator.compensate(claimReceipt.getRequest(), failedTokens);
        // A null or partial result leaves the handle unsettled, so compensate or release can still
        // be called.
        if (result != null && result.isFullyCompensated()) {
            settled.set(true);
        }
        return result;
    }
}
