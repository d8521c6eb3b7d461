/*
 * Keeps, for each registered output zone, the current owner token and a rising owner epoch, and
 * lets playbacks claim, release and prove ownership of zones. A claim takes the lock, prunes
 * expired replay records, and either replays an earlier result for the same operation id or
 * commits a new one. Committing issues all new tokens, then installs them, then stops old
 * playbacks that own no zone any more. Compensation later releases tokens a claim issued. With an
 * EndpointRuntimeRegistry, playback admission, termination and operation ids go through the
 * registry. Without one, a local map of playback states is used instead.
 */
package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastEventScope;
import com.veltenia.cast.events.QuickCastPlaybackState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Atomic output-zone owner epoch coordinator.
 *
 * <p>Claims validate all requested zones, issue all tokens, revoke all changed old owners,
 * terminate superseded playbacks and write the replay result before releasing the coordinator lock.
 */
public final class ZoneOwnershipCoordinator {
    /**
     * Longest time a claim result stays replayable: 5 × 60 × 1000 = 300000 ms. It is also the
     * upper bound on how far ahead a request's replay expiry may lie.
     */
    public static final long MAX_CLAIM_REPLAY_WINDOW_MS = 5L * 60L * 1000L;
    /**
     * Largest number of live replay records; it also caps how many expired operation ids are
     * remembered.
     */
    public static final int DEFAULT_REPLAY_CAPACITY = 128;

    /**
     * Guards every mutable field below; all reads and writes of zones, replay records and local
     * playbacks happen while holding it.
     */
    private final Object lock = new Object();
    private final RuntimeClock clock;
    private final EndpointRuntimeRegistry registry;
    private final int replayCapacity;
    private final long maxReplayWindowMs;
    /**
     * Zone id to its owner state; insertion order fixes the scan order of owner lookups and
     * subtree releases.
     */
    private final Map<String, ZoneRecord> zones = new LinkedHashMap<String, ZoneRecord>();
    /**
     * Operation id to the stored outcome of a committed claim, kept until its expiry passes.
     */
    private final Map<String, ReplayRecord> replayResults = new LinkedHashMap<String, ReplayRecord>();
    /**
     * Operation ids whose replay record was pruned, so a reused id is rejected as expired rather
     * than treated as a new claim.
     */
    private final Set<String> expiredOperations = new HashSet<String>();
    /**
     * Used only when no registry is present; holds the state of each playback registered through
     * registerPlayback.
     */
    private final Map<CastIdentity, QuickCastPlaybackState> registeredPlaybacks =
            new HashMap<CastIdentity, QuickCastPlaybackState>();
    /**
     * Counter behind the "claim-local-" operation ids used when there is no registry.
     */
    private final GenerationAllocator standaloneClaimOperations = new GenerationAllocator();

    /**
     * Standalone coordinator on the system clock with default capacity and window; playbacks must
     * be registered locally.
     */
    public ZoneOwnershipCoordinator() {
        this(new SystemRuntimeClock(), DEFAULT_REPLAY_CAPACITY, MAX_CLAIM_REPLAY_WINDOW_MS);
    }

    public ZoneOwnershipCoordinator(EndpointRuntimeRegistry registry) {
        this(registry, DEFAULT_REPLAY_CAPACITY, MAX_CLAIM_REPLAY_WINDOW_MS);
    }

    /**
     * Registry-backed coordinator; it reads time from the registry's clock so both share one
     * monotonic timeline.
     */
    public ZoneOwnershipCoordinator(EndpointRuntimeRegistry registry, int replayCapacity,
            long maxReplayWindowMs) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.clock = registry.getRuntimeClock();
        if (replayCapacity < 1 || maxReplayWindowMs < 1) {
            throw new IllegalArgumentException("replay capacity and window must be positive");
        }
        this.replayCapacity = replayCapacity;
        this.maxReplayWindowMs = maxReplayWindowMs;
    }

    /**
     * Standalone variant with an injected clock. Capacity and window must each be at least 1.
     */
    ZoneOwnershipCoordinator(RuntimeClock clock, int replayCapacity, long maxReplayWindowMs) {
        this.registry = null;
        this.clock = Objects.requireNonNull(clock, "clock");
        if (replayCapacity < 1 || maxReplayWindowMs < 1) {
            throw new IllegalArgumentException("replay capacity and window must be positive");
        }
        this.replayCapacity = replayCapacity;
        this.maxReplayWindowMs = maxReplayWindowMs;
    }

    /**
     * putIfAbsent makes registering an existing zone a no-op, so its current owner and epoch
     * survive.
     */
    public void registerZone(String zoneId) {
        synchronized (lock) {
            String normalized = ZoneOwnerToken.requireZone(zoneId);
            zones.putIfAbsent(normalized, new ZoneRecord(normalized));
        }
    }

    /**
     * Zones are normalised and inserted one by one, so an invalid id part-way through leaves the
     * earlier ones registered.
     */
    public void registerZones(Collection<String> zoneIds) {
        Objects.requireNonNull(zoneIds, "zoneIds");
        synchronized (lock) {
            for (String zoneId : zoneIds) {
                String normalized = ZoneOwnerToken.requireZone(zoneId);
                zones.putIfAbsent(normalized, new ZoneRecord(normalized));
            }
        }
    }

    public boolean isKnownZone(String zoneId) {
        synchronized (lock) {
            return zones.containsKey(ZoneOwnerToken.requireZone(zoneId));
        }
    }

    /**
     * Ids come from the registry when present, otherwise from the local counter.
     */
    public String allocateOperationId() {
        synchronized (lock) {
            return registry != null ? registry.newOperationId() : newStandaloneClaimOperationId();
        }
    }

    /**
     * With a registry, playback state lives there, so the call only validates the identity and
     * returns.
     */
    public void registerPlayback(CastIdentity identity, QuickCastPlaybackState state) {
        CastIdentity playback = requirePlaybackIdentity(identity);
        if (registry != null) {
            return;
        }
        synchronized (lock) {
            registeredPlaybacks.put(playback, Objects.requireNonNull(state, "state"));
        }
    }

    public void unregisterPlayback(CastIdentity identity) {
        CastIdentity playback = requirePlaybackIdentity(identity);
        if (registry != null) {
            return;
        }
        synchronized (lock) {
            registeredPlaybacks.remove(playback);
        }
    }

    /**
     * Single-zone claim with ALL_OR_NOTHING policy; the zone id is normalised before the request
     * is built.
     */
    public ClaimResult claimForOutput(CastIdentity playbackIdentity, String zoneId) {
        return claimForOutput(playbackIdentity, Collections.singletonList(ZoneOwnerToken.requireZone(zoneId)),
                ClaimRequest.ActivationPolicy.ALL_OR_NOTHING);
    }

    public ClaimResult claimForOutput(CastIdentity playbackIdentity, List<String> zoneIds,
            ClaimRequest.ActivationPolicy activationPolicy) {
        return claimForOutputReceipt(playbackIdentity, zoneIds, activationPolicy).getResult();
    }

    public ClaimReceipt claimForOutputReceipt(CastIdentity playbackIdentity, String zoneId) {
        return claimForOutputReceipt(playbackIdentity,
                Collections.singletonList(ZoneOwnerToken.requireZone(zoneId)),
                ClaimRequest.ActivationPolicy.ALL_OR_NOTHING);
    }

    /**
     * Builds a request with a fresh operation id and an expiry one full window ahead, then commits
     * it. The receipt keeps the request so the caller can replay or compensate with the same id
     * and context.
     */
    public ClaimReceipt claimForOutputReceipt(CastIdentity playbackIdentity, List<String> zoneIds,
            ClaimRequest.ActivationPolicy activationPolicy) {
        CastIdentity playback = requirePlaybackIdentity(playbackIdentity);
        Objects.requireNonNull(zoneIds, "zoneIds");
        Objects.requireNonNull(activationPolicy, "activationPolicy");
        long now = clock.monotonicTimeMs();
        // Saturate at Long.MAX_VALUE instead of overflowing.
        long expiresAt = now > Long.MAX_VALUE - maxReplayWindowMs ? Long.MAX_VALUE : now + maxReplayWindowMs;
        String operationId = allocateOperationId();
        ClaimRequest request = new ClaimRequest(playback, zoneIds, activationPolicy, operationId, expiresAt);
        return new ClaimReceipt(request, claim(request));
    }

    /**
     * Order matters here: the expiry is validated first, then any stored replay, then expired ids,
     * unknown zones and capacity, and only then admission and commit. Every rejection before the
     * commit leaves zone state untouched.
     */
    public ClaimResult claim(ClaimRequest request) {
        Objects.requireNonNull(request, "request");
        ClaimCommit committed;
        synchronized (lock) {
            long now = clock.monotonicTimeMs();
            // Pruning first lets a record whose expiry has just passed move to expiredOperations
            // before the lookup.
            pruneExpiredLocked(now);
            ReplayRecord replay = replayResults.get(request.getClaimOperationId());
            // Rejects an expiry already reached, or one further ahead than now + window. A
            // caller-built request therefore cannot extend its own replay life.
            if (request.getReplayExpiresAtMonotonicMs() <= now || !isValidExpiry(now, request.getReplayExpiresAtMonotonicMs()))
                return ClaimResult.of(ClaimResult.Code.REJECTED_REPLAY_EXPIRED, Collections.<ZoneOwnerToken>emptyList(),
                        Collections.<ZoneOwnerToken>emptyList(), Collections.<CastIdentity>emptyList(), false);
            // A second call with the same operation id returns the stored outcome instead of
            // claiming again, as long as the context matches.
            if (replay != null) {
                if (!replay.request.sameContext(request)) {
                    return ClaimResult.of(ClaimResult.Code.REJECTED_OPERATION_CONTEXT_MISMATCH, Collections.<ZoneOwnerToken>emptyList(),
                            Collections.<ZoneOwnerToken>emptyList(), Collections.<CastIdentity>emptyList(), false);
                }
                // If any granted token has since been replaced or released, the old grant is
                // reported as a conflict rather than replayed. An empty grant list also fails this
                // check.
                if (!areCurrentOwnersLocked(replay.result.getGrants())) {
                    return ClaimResult.of(ClaimResult.Code.REJECTED_CONFLICT, Collections.<ZoneOwnerToken>emptyList(),
                            Collections.<ZoneOwnerToken>emptyList(), Collections.<CastIdentity>emptyList(), true);
                }
                return ClaimResult.of(ClaimResult.Code.REPLAYED_GRANT, replay.result.getGrants(),
                        replay.result.getRevokedGrants(), replay.result.getTerminatedPlaybacks(), true);
            }
            // Reached only by a request whose own expiry is still valid but whose operation id was
            // already pruned.
            if (expiredOperations.contains(request.getClaimOperationId())) {
                return rejected(ClaimResult.Code.REJECTED_REPLAY_EXPIRED);
            }

            for (String zoneId : request.getZoneIds()) {
                if (!zones.containsKey(zoneId)) return rejected(ClaimResult.Code.REJECTED_UNKNOWN_ZONE);
            }
            // Each committed claim adds one replay record, including ALREADY_OWNER results. Once
            // capacity is reached, new claims fail until records expire.
            if (replayResults.size() >= replayCapacity) return rejected(ClaimResult.Code.REJECTED_REPLAY_CAPACITY);

            if (registry != null) {
                ClaimCommit[] holder = new ClaimCommit[1];
                // The commit runs inside the registry's admission callback, still under the
                // coordinator lock. The one-element array carries its result out of the lambda.
                Acceptance admission = registry.executeClaimAdmission(request.getPlaybackIdentity(),
                        () -> holder[0] = commitClaimLocked(request));
                if (!admission.isAccepted()) {
                    return rejected(admission.getCode() == Acceptance.Code.UNKNOWN_IDENTITY
                            ? ClaimResult.Code.REJECTED_UNKNOWN_IDENTITY : ClaimResult.Code.REJECTED_INVALID_STATE);
                }
                committed = holder[0];
            } else {
                Admission admission = admitPlaybackLocked(request.getPlaybackIdentity());
                if (admission != Admission.ACCEPTED) {
                    return rejected(admission == Admission.TERMINAL
                            ? ClaimResult.Code.REJECTED_INVALID_STATE : ClaimResult.Code.REJECTED_UNKNOWN_IDENTITY);
                }
                committed = commitClaimLocked(request);
            }
        }
        // Registry events are drained after the lock is released, so the drain never runs while
        // this coordinator's lock is held.
        if (committed.drainRegistryEvents) registry.drainEventsFromCoordinator();
        return committed.result;
    }

    /**
     * Releases zones that a committed claim issued, looked up by its operation id. Tokens released
     * earlier by compensation are remembered in the replay record, so repeating the call reports
     * them as already done.
     */
    public CompensationResult compensate(ClaimRequest request, Collection<ZoneOwnerToken> failedGrants) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(failedGrants, "failedGrants");
        synchronized (lock) {
            pruneExpiredLocked(clock.monotonicTimeMs());
            ReplayRecord replay = replayResults.get(request.getClaimOperationId());
            if (replay == null) {
                return CompensationResult.of(expiredOperations.contains(request.getClaimOperationId())
                                ? CompensationResult.Code.REJECTED_REPLAY_EXPIRED
                                : CompensationResult.Code.REJECTED_UNKNOWN_OPERATION,
                        Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList(),
                        Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList());
            }
            if (!replay.request.sameContext(request)) {
                return CompensationResult.of(
                        CompensationResult.Code.REJECTED_OPERATION_CONTEXT_MISMATCH,
                        Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList(),
                        Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList());
            }
            // The issued list holds only tokens that were new for this claim. Zones the playback
            // owned before the claim are never released here.
            List<ZoneOwnerToken> issued = issuedTokens(replay);
            List<ZoneOwnerToken> requested = new ArrayList<ZoneOwnerToken>();
            // ALL_OR_NOTHING compensates every issued token whatever failedGrants lists, but
            // failedGrants must still be a subset of the issued tokens.
            if (request.getActivationPolicy() == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING) {
                requested.addAll(issued);
                if (!areValidCompensationTokens(failedGrants, issued)) {
                    return CompensationResult.of(CompensationResult.Code.REJECTED_INVALID_TOKEN,
                            Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList(),
                            Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList());
                }
            } else {
                if (!areValidCompensationTokens(failedGrants, issued)) {
                    return CompensationResult.of(CompensationResult.Code.REJECTED_INVALID_TOKEN,
                            Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList(),
                            Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList());
                }
                // Any other policy compensates just the listed tokens. Duplicates are dropped and
                // the given order is kept.
                requested.addAll(new LinkedHashSet<ZoneOwnerToken>(failedGrants));
            }
            // Empty work means either the claim issued nothing, or a partial-policy caller passed
            // no tokens.
            if (requested.isEmpty()) {
                return CompensationResult.of(issued.isEmpty()
                                ? CompensationResult.Code.NOOP_NO_ISSUED_GRANTS
                                : CompensationResult.Code.ALREADY_COMPENSATED,
                        requested, Collections.<ZoneOwnerToken>emptyList(), Collections.<ZoneOwnerToken>emptyList(),
                        Collections.<ZoneOwnerToken>emptyList());
            }
            List<ZoneOwnerToken> released = new ArrayList<ZoneOwnerToken>();
            List<ZoneOwnerToken> already = new ArrayList<ZoneOwnerToken>();
            List<ZoneOwnerToken> pending = new ArrayList<ZoneOwnerToken>();
            boolean epochExhausted = false;
            for (ZoneOwnerToken token : requested) {
                if (replay.compensatedTokens.contains(token)) {
                    already.add(token);
                    continue;
                }
                // release takes the same lock again; Java monitors are reentrant, so this does not
                // block.
                ReleaseResult release = release(token);
                switch (release.getCode()) {
                    case RELEASED:
                        replay.compensatedTokens.add(token);
                        released.add(token);
                        break;
                    // An empty zone or a different current owner means the token no longer owns
                    // anything. It counts as compensated so later calls do not retry it.
                    case ALREADY_EMPTY:
                    case REJECTED_STALE_TOKEN:
                        replay.compensatedTokens.add(token);
                        already.add(token);
                        break;
                    case REJECTED_EPOCH_EXHAUSTED:
                        epochExhausted = true;
                        pending.add(token);
                        break;
                    default:
                        pending.add(token);
                        break;
                }
            }
            CompensationResult.Code code;
            // Example: issued [A, B], A releases and B already has another owner, giving released
            // [A], already [B] and pending [] for COMPENSATED. If both hit exhausted epochs, the
            // result is REJECTED_EPOCH_EXHAUSTED.
            if (released.isEmpty() && already.isEmpty()) {
                code = epochExhausted ? CompensationResult.Code.REJECTED_EPOCH_EXHAUSTED
                        : CompensationResult.Code.ALREADY_COMPENSATED;
            } else if (pending.isEmpty()) {
                code = released.isEmpty()
                        ? CompensationResult.Code.ALREADY_COMPENSATED
                        : CompensationResult.Code.COMPENSATED;
            } else {
                code = CompensationResult.Code.PARTIALLY_COMPENSATED;
            }
            return CompensationResult.of(code, requested, released, already, pending);
        }
    }

    private static List<ZoneOwnerToken> issuedTokens(ReplayRecord replay) {
        return replay.issuedTokens;
    }

    /**
     * Rejects any null token or any token this claim did not issue; an empty collection passes.
     */
    private static boolean areValidCompensationTokens(Collection<ZoneOwnerToken> requested,
            List<ZoneOwnerToken> issued) {
        for (ZoneOwnerToken token : requested) {
            if (token == null || !issued.contains(token)) return false;
        }
        return true;
    }

    /**
     * Two-pass commit. The first pass builds one token per requested zone and allocates every new
     * epoch, and the second pass installs them. An epoch failure in the first pass therefore
     * returns before any zone record changes and before any replay record is stored.
     */
    private ClaimCommit commitClaimLocked(ClaimRequest request) {
        List<ZoneOwnerToken> provisional = new ArrayList<ZoneOwnerToken>();
        List<ZoneOwnerToken> issued = new ArrayList<ZoneOwnerToken>();
        List<ZoneOwnerToken> revoked = new ArrayList<ZoneOwnerToken>();
        Set<CastIdentity> oldPlaybacks = new HashSet<CastIdentity>();
        boolean changed = false;

        for (String zoneId : request.getZoneIds()) {
            ZoneRecord record = zones.get(zoneId);
            ZoneOwnerToken current = record.currentOwner;
            // A zone the requesting playback already owns keeps its existing token. It is listed
            // in the grants but not in the issued tokens.
            if (current != null && current.getPlaybackIdentity().isSamePlayback(request.getPlaybackIdentity())) {
                provisional.add(current);
                continue;
            }
            long next;
            try {
                next = GenerationAllocator.nextValue(record.lastOwnerEpoch);
            } catch (GenerationAllocator.GenerationExhaustedException exception) {
                return new ClaimCommit(rejected(ClaimResult.Code.REJECTED_EPOCH_EXHAUSTED),
                        Collections.<ZoneOwnerToken>emptyList(), false);
            }
            ZoneOwnerToken token = new ZoneOwnerToken(zoneId, next,
                    request.getPlaybackIdentity(), request.getClaimOperationId());
            provisional.add(token);
            issued.add(token);
            // Only a displaced owner is revoked; claiming an empty zone revokes nothing.
            if (current != null) {
                revoked.add(current);
                oldPlaybacks.add(current.getPlaybackIdentity());
            }
            changed = true;
        }

        int index = 0;
        for (String zoneId : request.getZoneIds()) {
            ZoneRecord record = zones.get(zoneId);
            ZoneOwnerToken token = provisional.get(index++);
            // Reference comparison skips zones whose provisional entry is the existing owner
            // token; every other zone gets the new token and its epoch.
            if (record.currentOwner != token) {
                record.lastOwnerEpoch = token.getOwnerEpoch();
                record.currentOwner = token;
            }
        }

        // A superseded playback is terminated only if it now owns no zone at all. Example: P owns
        // A and B and the claim takes only A, so P keeps B and is not terminated.
        List<CastIdentity> terminated = new ArrayList<CastIdentity>();
        for (CastIdentity old : oldPlaybacks) {
            if (!hasOwnerLocked(old)) {
                terminateSupersededLocked(old);
                terminated.add(old);
            }
        }

        // Precedence: nothing new is ALREADY_OWNER, then TERMINATED_OLD_PLAYBACK, then
        // REVOKED_OLD_ZONE_GRANT, otherwise GRANTED.
        ClaimResult.Code code;
        if (!changed) {
            code = ClaimResult.Code.ALREADY_OWNER;
        } else if (!terminated.isEmpty()) {
            code = ClaimResult.Code.TERMINATED_OLD_PLAYBACK;
        } else if (!revoked.isEmpty()) {
            code = ClaimResult.Code.REVOKED_OLD_ZONE_GRANT;
        } else {
            code = ClaimResult.Code.GRANTED;
        }
        ClaimResult result = ClaimResult.of(code, provisional, revoked, terminated, false);
        // The drain flag is set only when a registry exists and some playback was terminated.
        ClaimCommit commit = new ClaimCommit(result, issued,
                registry != null && !terminated.isEmpty());
        replayResults.put(request.getClaimOperationId(),
                new ReplayRecord(request, result, commit.issuedTokens, request.getReplayExpiresAtMonotonicMs()));
        return commit;
    }

    /**
     * Empties a zone only for the exact current token. Releasing still advances the zone epoch, so
     * the released token and any older token stay stale after a later claim.
     */
    public ReleaseResult release(ZoneOwnerToken token) {
        Objects.requireNonNull(token, "token");
        synchronized (lock) {
            ZoneRecord record = zones.get(token.getZoneId());
            if (record == null || record.currentOwner == null) {
                // An unregistered zone also reports ALREADY_EMPTY, with epoch 0.
                return new ReleaseResult(ReleaseResult.Code.ALREADY_EMPTY,
                        record == null ? 0 : record.lastOwnerEpoch);
            }
            if (!record.currentOwner.equals(token)) {
                return new ReleaseResult(ReleaseResult.Code.REJECTED_STALE_TOKEN, record.lastOwnerEpoch);
            }
            CastIdentity old = record.currentOwner.getPlaybackIdentity();
            long next;
            try {
                next = GenerationAllocator.nextValue(record.lastOwnerEpoch);
            } catch (GenerationAllocator.GenerationExhaustedException exception) {
                return new ReleaseResult(ReleaseResult.Code.REJECTED_EPOCH_EXHAUSTED,
                        record.lastOwnerEpoch);
            }
            record.lastOwnerEpoch = next;
            record.currentOwner = null;
            hasOwnerLocked(old);
            return new ReleaseResult(ReleaseResult.Code.RELEASED, record.lastOwnerEpoch);
        }
    }

    /**
     * Checks run in order: playback admission, then owner token, then transport and stream
     * incarnation. The incarnation checks apply only with a registry and when the identity carries
     * those parts.
     */
    public Acceptance acceptOutput(CastIdentity identity, ZoneOwnerToken token) {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(token, "token");
        synchronized (lock) {
            Admission admission = admitPlaybackLocked(identity);
            if (admission == Admission.UNKNOWN) {
                return Acceptance.rejected(Acceptance.Code.UNKNOWN_IDENTITY,
                        "playback not registered");
            }
            if (admission == Admission.TERMINAL) {
                return Acceptance.rejected(Acceptance.Code.TERMINAL_IDENTITY, "playback is terminal");
            }
            Acceptance owner = validateOwnerTokenLocked(identity, token);
            if (!owner.isAccepted()) return owner;
            if (identity.hasTransportIdentity() && registry != null
                    && !registry.isCurrentTransport(identity)) {
                return Acceptance.rejected(Acceptance.Code.STALE_TRANSPORT,
                        "transport incarnation is stale");
            }
            if (identity.hasStreamIdentity() && registry != null && !registry.isCurrentStream(identity)) {
                return Acceptance.rejected(Acceptance.Code.STALE_STREAM,
                        "stream incarnation is stale");
            }
            return Acceptance.accepted();
        }
    }

    /**
     * The event context must itself report ownership by the token; otherwise it is rejected before
     * the lock is taken.
     */
    public Acceptance acceptOutput(QuickCastEventContext context, ZoneOwnerToken token) {
        Objects.requireNonNull(context, "context");
        if (!context.isOwnedOutputBy(token)) {
            return Acceptance.rejected(Acceptance.Code.STALE_OWNER_EPOCH,
                    "event owner token mismatch");
        }
        return acceptOutput(context.getIdentity(), token);
    }

    /**
     * The token is validated first. With a registry, admission and running the side effect are
     * handed to the registry. Standalone, the side effect runs under the lock, so no claim or
     * release can change the owner between the check and the effect.
     */
    public Acceptance executeOutput(CastIdentity identity, ZoneOwnerToken token, Runnable sideEffect) {
        Objects.requireNonNull(sideEffect, "sideEffect");
        synchronized (lock) {
            Acceptance accepted = validateOwnerTokenLocked(identity, token);
            if (!accepted.isAccepted()) return accepted;
            if (registry != null) return registry.executeOutput(identity, token, sideEffect);
            Admission admission = admitPlaybackLocked(identity);
            if (admission == Admission.UNKNOWN) {
                return Acceptance.rejected(Acceptance.Code.UNKNOWN_IDENTITY,
                        "playback not registered");
            }
            if (admission == Admission.TERMINAL) {
                return Acceptance.rejected(Acceptance.Code.TERMINAL_IDENTITY, "playback is terminal");
            }
            sideEffect.run();
            return Acceptance.accepted();
        }
    }

    /**
     * With a registry, admission is delegated to it. Standalone, DISCOVERY events pass without an
     * identity, and only PLAYBACK or STREAM events with a playback identity are checked against
     * local state.
     */
    public Acceptance acceptLifecycle(QuickCastEventContext context) {
        Objects.requireNonNull(context, "context");
        synchronized (lock) {
            if (registry != null) return registry.admitEventContext(context);
            if (context.getScope() == QuickCastEventScope.DISCOVERY) return Acceptance.accepted();
            if (context.getScope() != QuickCastEventScope.PLAYBACK
                    && context.getScope() != QuickCastEventScope.STREAM) {
                return Acceptance.rejected(Acceptance.Code.INVALID_SCOPE,
                        "standalone admission requires Playback or Stream scope");
            }
            if (!context.hasPlaybackIdentity()) {
                return Acceptance.rejected(Acceptance.Code.INVALID_SCOPE,
                        "Playback identity is required");
            }
            Admission admission = admitPlaybackLocked(context.getIdentity());
            if (admission == Admission.ACCEPTED) return Acceptance.accepted();
            return Acceptance.rejected(admission == Admission.TERMINAL
                            ? Acceptance.Code.TERMINAL_IDENTITY
                            : Acceptance.Code.UNKNOWN_IDENTITY,
                    admission == Admission.TERMINAL
                            ? "playback is terminal"
                            : "playback identity is not registered");
        }
    }

    public ZoneOwnerToken currentOwner(String zoneId) {
        synchronized (lock) {
            ZoneRecord record = zones.get(ZoneOwnerToken.requireZone(zoneId));
            return record == null ? null : record.currentOwner;
        }
    }

    /**
     * 0 for a zone never registered; otherwise the highest epoch ever used on that zone.
     */
    public long lastOwnerEpoch(String zoneId) {
        synchronized (lock) {
            ZoneRecord record = zones.get(ZoneOwnerToken.requireZone(zoneId));
            return record == null ? 0 : record.lastOwnerEpoch;
        }
    }

    public int replaySize() {
        synchronized (lock) { return replayResults.size(); }
    }

    /**
     * Owner tokens are collected in one pass and released in a second. Each release goes through
     * the normal token check and epoch advance.
     */
    void releaseMatching(CastIdentity rootIdentity) {
        Objects.requireNonNull(rootIdentity, "rootIdentity");
        synchronized (lock) {
            List<ZoneOwnerToken> victims = new ArrayList<ZoneOwnerToken>();
            for (ZoneRecord record : zones.values()) {
                if (record.currentOwner != null && isDescendant(rootIdentity,
                        record.currentOwner.getPlaybackIdentity())) {
                    victims.add(record.currentOwner);
                }
            }
            for (ZoneOwnerToken token : victims) release(token);
        }
    }

    /**
     * Frees every zone held by any playback under the root, then terminates that subtree.
     * Termination goes through the registry, or locally by marking matching playbacks STOPPED.
     * Registry events drain after the lock is released.
     */
    public void shutdownSubtree(CastIdentity rootIdentity) {
        Objects.requireNonNull(rootIdentity, "rootIdentity");
        boolean drainRegistryEvents = false;
        synchronized (lock) {
            releaseMatching(rootIdentity);
            if (registry != null) {
                registry.terminateSubtreeFromCoordinator(rootIdentity);
                drainRegistryEvents = true;
            } else {
                for (Map.Entry<CastIdentity, QuickCastPlaybackState> entry
                        : registeredPlaybacks.entrySet()) {
                    if (isDescendant(rootIdentity, entry.getKey())) {
                        entry.setValue(QuickCastPlaybackState.STOPPED);
                    }
                }
            }
        }
        if (drainRegistryEvents) registry.drainEventsFromCoordinator();
    }

    /**
     * Without a registry the playback is marked STOPPED locally; this also inserts it if it was
     * never registered.
     */
    private void terminateSupersededLocked(CastIdentity identity) {
        if (registry != null) {
            registry.terminatePlaybackSupersededFromCoordinator(identity);
        } else {
            registeredPlaybacks.put(identity, QuickCastPlaybackState.STOPPED);
        }
    }

    /**
     * The token must be the zone's current owner, and it must belong to the same playback as the
     * caller.
     */
    private Acceptance validateOwnerTokenLocked(CastIdentity identity, ZoneOwnerToken token) {
        ZoneRecord record = zones.get(token.getZoneId());
        if (record == null || record.currentOwner == null || !record.currentOwner.equals(token)) {
            return Acceptance.rejected(Acceptance.Code.STALE_OWNER_EPOCH,
                    "owner token is not current");
        }
        if (!token.getPlaybackIdentity().isSamePlayback(identity)) {
            return Acceptance.rejected(Acceptance.Code.STALE_IDENTITY,
                    "playback identity mismatch");
        }
        return Acceptance.accepted();
    }

    private boolean hasOwnerLocked(CastIdentity playbackIdentity) {
        for (ZoneRecord record : zones.values()) {
            if (record.currentOwner != null && record.currentOwner.getPlaybackIdentity()
                    .isSamePlayback(playbackIdentity)) {
                return true;
            }
        }
        return false;
    }

    private boolean areCurrentOwnersLocked(List<ZoneOwnerToken> grants) {
        if (grants.isEmpty()) return false;
        for (ZoneOwnerToken grant : grants) {
            ZoneRecord record = zones.get(grant.getZoneId());
            if (record == null || record.currentOwner == null || !record.currentOwner.equals(grant)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps playback status to three outcomes. With a registry, a playback not found as active is
     * TERMINAL if the registry recorded its termination and UNKNOWN otherwise.
     */
    private Admission admitPlaybackLocked(CastIdentity identity) {
        CastIdentity playback = requirePlaybackIdentity(identity);
        if (registry != null) {
            PlaybackRuntimeRecord record = registry.findActivePlayback(playback);
            if (record == null) {
                return registry.wasPlaybackTerminated(playback)
                        ? Admission.TERMINAL : Admission.UNKNOWN;
            }
            return record.isTerminal() ? Admission.TERMINAL : Admission.ACCEPTED;
        }
        QuickCastPlaybackState state = registeredPlaybacks.get(playback);
        if (state == null) return Admission.UNKNOWN;
        return state.isTerminal() ? Admission.TERMINAL : Admission.ACCEPTED;
    }

    /**
     * Moves replay records whose expiry has been reached into expiredOperations. That set is then
     * trimmed to replayCapacity by removing entries in HashSet iteration order.
     */
    private void pruneExpiredLocked(long now) {
        List<String> expired = new ArrayList<String>();
        for (Map.Entry<String, ReplayRecord> entry : replayResults.entrySet()) {
            if (entry.getValue().expiry <= now) expired.add(entry.getKey());
        }
        for (String key : expired) {
            replayResults.remove(key);
            expiredOperations.add(key);
        }
        while (expiredOperations.size() > replayCapacity) {
            expiredOperations.remove(expiredOperations.iterator().next());
        }
    }

    /**
     * Example: window 300000 and now 1000 gives a maximum of 301000, so an expiry of 400000 is
     * rejected.
     */
    private boolean isValidExpiry(long now, long expiry) {
        if (expiry <= now) return false;
        long maximum = now <= Long.MAX_VALUE - maxReplayWindowMs
                ? now + maxReplayWindowMs : Long.MAX_VALUE;
        return expiry <= maximum;
    }

    private String newStandaloneClaimOperationId() {
        synchronized (lock) { return "claim-local-" + standaloneClaimOperations.next(); }
    }

    private static ClaimResult rejected(ClaimResult.Code code) {
        return ClaimResult.of(code, Collections.<ZoneOwnerToken>emptyList(),
                Collections.<ZoneOwnerToken>emptyList(), Collections.<CastIdentity>emptyList(), false);
    }

    /**
     * Fails with IllegalArgumentException when no playback part is present. The result is the
     * identity's playbackIdentity() view, which keys local playback states.
     */
    private static CastIdentity requirePlaybackIdentity(CastIdentity identity) {
        CastIdentity value = Objects.requireNonNull(identity, "identity");
        if (!value.hasPlaybackIdentity()) {
            throw new IllegalArgumentException("Playback identity is required");
        }
        return value.playbackIdentity();
    }

    /**
     * True when the identity matches the root at every level the root defines: endpoint always,
     * then receiver (with protocol), resource, session and playback. A root that carries transport
     * or stream identity matches nothing. Example: a root with only the endpoint matches all
     * identities of that endpoint instance and generation.
     */
    static boolean isDescendant(CastIdentity root, CastIdentity identity) {
        if (!root.getEndpointInstanceId().equals(identity.getEndpointInstanceId())
                || root.getEndpointGeneration() != identity.getEndpointGeneration()) {
            return false;
        }
        if (root.hasReceiverIdentity() && (root.getProtocol() != identity.getProtocol())) return false;
        if (root.hasReceiverIdentity() && (!root.getReceiverInstanceId()
                .equals(identity.getReceiverInstanceId())
                || root.getReceiverGeneration() != identity.getReceiverGeneration())) return false;
        if (root.hasResourceIdentity() && (!root.getResourceId().equals(identity.getResourceId())
                || root.getResourceGeneration() != identity.getResourceGeneration())) return false;
        if (root.hasSessionIdentity() && (!root.getSessionId().equals(identity.getSessionId())
                || root.getSessionGeneration() != identity.getSessionGeneration())) return false;
        if (root.hasPlaybackIdentity() && !root.isSamePlayback(identity)) return false;
        return !root.hasTransportIdentity() && !root.hasStreamIdentity();
    }

    private enum Admission { ACCEPTED, UNKNOWN, TERMINAL }

    /**
     * Per-zone state. lastOwnerEpoch starts at 0 and is only ever moved forward, by claims and
     * releases.
     */
    private static final class ZoneRecord {
        final String id;
        long lastOwnerEpoch;
        ZoneOwnerToken currentOwner;
        ZoneRecord(String id) { this.id = id; }
    }

    /**
     * Stored outcome of one committed claim. Expiry is copied from the request. compensatedTokens
     * is the only part that changes after creation, and only under the coordinator lock.
     */
    private static final class ReplayRecord {
        final ClaimRequest request;
        final ClaimResult result;
        final List<ZoneOwnerToken> issuedTokens;
        final long expiry;
        final Set<ZoneOwnerToken> compensatedTokens = new HashSet<ZoneOwnerToken>();

        ReplayRecord(ClaimRequest request, ClaimResult result,
                List<ZoneOwnerToken> issuedTokens, long expiry) {
            this.request = request;
            this.result = result;
            this.issuedTokens =
                    Collections.unmodifiableList(new ArrayList<ZoneOwnerToken>(issuedTokens));
            this.expiry = expiry;
        }
    }

    /**
     * Result of one commit, carried out of the registry callback. issuedTokens lists only the
     * tokens newly created by the commit.
     */
    private static final class ClaimCommit {
        final ClaimResult result;
        final List<ZoneOwnerToken> issuedTokens;
        final boolean drainRegistryEvents;
        ClaimCommit(ClaimResult result, List<ZoneOwnerToken> issuedTokens,
                boolean drainRegistryEvents) {
            this.result = result;
            this.issuedTokens =
                    Collections.unmodifiableList(new ArrayList<ZoneOwnerToken>(issuedTokens));
            this.drainRegistryEvents = drainRegistryEvents;
        }
    }
}
