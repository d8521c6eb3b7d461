/*
 * Checks ZoneOwnershipCoordinator as it grants, revokes, releases and rolls back ownership of
 * output zones. setUp starts a DLNA receiver, registers two renderers and registers the display
 * and audio zones with the coordinator. playback() gets a CastIdentity by sending a bridge
 * request. A claim returns ZoneOwnerTokens that carry an owner epoch. acceptOutput and
 * executeOutput let output through only when the identity is live and the token holds the zone's
 * current epoch. Releasing a zone, or another playback claiming it, moves the epoch on, and an old
 * token is then refused.
 */
package com.veltenia.cast.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastEventScope;
import com.veltenia.cast.events.QuickCastReceiverState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The zone-ownership rules that an app's own player driven through the media-host adapter
 * rests on. Playback identities come from DLNA requests through the identity bridge, as on the
 * receiver path.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneOwnershipCoordinatorTest {
    private static final String DISPLAY = QuickCastOutputCapability.DEFAULT_DISPLAY_ZONE_ID;
    /**
     * An id registered in setUp; "display:second" is not registered, so claims on it are refused
     * as unknown.
     */
    private static final String AUDIO = "audio:main";

    private EndpointRuntimeRegistry registry;
    private DlnaRuntimeIdentityBridge bridge;
    private ZoneOwnershipCoordinator coordinator;
    /**
     * Bumped before use, so the first request id is 1 and every later call uses a higher value,
     * which each session lane accepts as newer.
     */
    private long nextRequest;

    @Before
    public void setUp() {
        registry = EndpointRuntimeRegistry.create();
        ReceiverRuntimeRecord receiver = registry.beginReceiver(QuickCastProtocol.Value.DLNA);
        // Unlike the registry test, these transition results are not asserted; setUp only needs a
        // listening receiver.
        registry.transitionReceiver(receiver, QuickCastReceiverState.STARTING, null, null);
        registry.transitionReceiver(receiver, QuickCastReceiverState.LISTENING, null, null);
        bridge = new DlnaRuntimeIdentityBridge(registry, receiver);
        assertTrue(bridge.registerRenderer("renderer-1", 1L));
        assertTrue(bridge.registerRenderer("renderer-2", 2L));
        // The coordinator reads identity state from this registry, which is how a playback
        // superseded through the bridge shows up as terminal in acceptOutput.
        coordinator = new ZoneOwnershipCoordinator(registry);
        // Only registered zones can be claimed; any other zone id gets REJECTED_UNKNOWN_ZONE.
        coordinator.registerZones(Arrays.asList(DISPLAY, AUDIO));
    }

    @After
    public void tearDown() {
        registry.close();
    }

    /** A control request on a renderer's session; returns its output identity. */
    private CastIdentity playback(String renderer, long rendererGeneration, long generation) {
        // Each renderer uses one session, "session-" plus its name, at generation 1, so a second
        // call with a higher generation on the same renderer supersedes the earlier playback.
        long id = ++nextRequest;
        QuickCastEventContext context = bridge.onRequest(renderer, rendererGeneration,
                "session-" + renderer, 1L, "play-" + generation, generation, id, id, id);
        assertNotNull(context);
        return context.getIdentity();
    }

    @Test
    public void stalePlaybackGenerationIsRefused() {
        CastIdentity first = playback("renderer-1", 1L, 1L);
        ZoneOwnerToken firstToken = coordinator.claimForOutput(first, DISPLAY).getGrants().get(0);
        // Counts how many times an output action actually runs; the final value of 1 proves the
        // refused executeOutput did not run its action.
        AtomicInteger outputs = new AtomicInteger();

        // A newer generation on the same session supersedes the first playback.
        CastIdentity second = playback("renderer-1", 1L, 2L);
        // The token was never revoked at this point, yet the terminal identity alone makes the
        // output fail.
        assertEquals(Acceptance.Code.TERMINAL_IDENTITY,
                coordinator.acceptOutput(first, firstToken).getCode());
        assertFalse(coordinator.executeOutput(first, firstToken, outputs::incrementAndGet)
                .isAccepted());
        // A terminated playback cannot claim again.
        assertEquals(ClaimResult.Code.REJECTED_INVALID_STATE,
                coordinator.claimForOutput(first, DISPLAY).getCode());

        ClaimResult taken = coordinator.claimForOutput(second, DISPLAY);
        assertTrue(taken.isGranted());
        // The grant moves to the live playback, and the first token is reported as revoked.
        assertEquals(Collections.singletonList(firstToken), taken.getRevokedGrants());
        ZoneOwnerToken secondToken = taken.getGrants().get(0);
        assertTrue(secondToken.getOwnerEpoch() > firstToken.getOwnerEpoch());
        // The live identity with an old token is still refused, so the token must hold the current
        // epoch and not only match the playback.
        assertEquals(Acceptance.Code.STALE_OWNER_EPOCH,
                coordinator.acceptOutput(second, firstToken).getCode());
        assertTrue(coordinator.executeOutput(second, secondToken, outputs::incrementAndGet)
                .isAccepted());
        assertEquals(1, outputs.get());
    }

    @Test
    public void secondClaimOnOwnedZone() {
        CastIdentity owner = playback("renderer-1", 1L, 1L);
        // With ALL_OR_NOTHING, both zones are granted in the listed order: index 0 is display,
        // index 1 is audio.
        ClaimResult granted = coordinator.claimForOutput(owner, Arrays.asList(DISPLAY, AUDIO),
                ClaimRequest.ActivationPolicy.ALL_OR_NOTHING);
        assertEquals(ClaimResult.Code.GRANTED, granted.getCode());
        ZoneOwnerToken display = granted.getGrants().get(0);

        // The owner claiming again keeps its token and spends no epoch.
        ClaimReceipt again = coordinator.claimForOutputReceipt(owner, DISPLAY);
        assertEquals(ClaimResult.Code.ALREADY_OWNER, again.getResult().getCode());
        assertSame(display, again.getResult().getGrants().get(0));
        assertFalse(again.isCreatedOwner());
        // The zone's last epoch is unchanged, so a repeat claim by the owner spends no epoch.
        assertEquals(display.getOwnerEpoch(), coordinator.lastOwnerEpoch(DISPLAY));

        // Another playback takes one zone: the grant is revoked, the owner keeps the other zone
        // and stays alive.
        CastIdentity other = playback("renderer-2", 2L, 1L);
        ClaimResult revoked = coordinator.claimForOutput(other, DISPLAY);
        assertEquals(ClaimResult.Code.REVOKED_OLD_ZONE_GRANT, revoked.getCode());
        assertEquals(Collections.singletonList(display), revoked.getRevokedGrants());
        // The owner still holds audio, so it is not terminated and its audio token below is still
        // accepted.
        assertTrue(revoked.getTerminatedPlaybacks().isEmpty());
        assertEquals(Acceptance.Code.STALE_OWNER_EPOCH,
                coordinator.acceptOutput(owner, display).getCode());
        assertTrue(coordinator.acceptOutput(owner, granted.getGrants().get(1)).isAccepted());

        // Taking its last zone terminates the displaced playback.
        ClaimResult terminated = coordinator.claimForOutput(other, AUDIO);
        // The playback that lost its last zone is listed as terminated and can no longer claim.
        assertEquals(ClaimResult.Code.TERMINATED_OLD_PLAYBACK, terminated.getCode());
        assertEquals(Collections.singletonList(owner.playbackIdentity()),
                terminated.getTerminatedPlaybacks());
        assertEquals(ClaimResult.Code.REJECTED_INVALID_STATE,
                coordinator.claimForOutput(owner, DISPLAY).getCode());
        assertEquals(ClaimResult.Code.REJECTED_UNKNOWN_ZONE,
                coordinator.claimForOutput(other, "display:second").getCode());
    }

    @Test
    public void releaseThenClaim() {
        CastIdentity owner = playback("renderer-1", 1L, 1L);
        ZoneOwnerToken token = coordinator.claimForOutput(owner, DISPLAY).getGrants().get(0);

        // Release moves the epoch past the token's and leaves the zone with no owner; releasing
        // again finds it ALREADY_EMPTY.
        ReleaseResult released = coordinator.release(token);
        assertTrue(released.isReleased());
        assertTrue(released.getOwnerEpoch() > token.getOwnerEpoch());
        assertNull(coordinator.currentOwner(DISPLAY));
        assertEquals(ReleaseResult.Code.ALREADY_EMPTY, coordinator.release(token).getCode());
        assertEquals(Acceptance.Code.STALE_OWNER_EPOCH,
                coordinator.acceptOutput(owner, token).getCode());

        // Releasing does not end the playback: it may claim again, past the released epoch.
        ClaimResult reclaimed = coordinator.claimForOutput(owner, DISPLAY);
        assertEquals(ClaimResult.Code.GRANTED, reclaimed.getCode());
        ZoneOwnerToken next = reclaimed.getGrants().get(0);
        // The new grant starts past the released epoch, so the old token never matches again.
        assertTrue(next.getOwnerEpoch() > released.getOwnerEpoch());
        assertNotEquals(token, next);
        // The zone is owned again through a newer token, so the old one is now refused as stale
        // rather than reported as empty.
        assertEquals(ReleaseResult.Code.REJECTED_STALE_TOKEN, coordinator.release(token).getCode());
        assertTrue(coordinator.acceptOutput(owner, next).isAccepted());
    }

    @Test
    public void compensationReleasesIssuedTokens() {
        CastIdentity owner = playback("renderer-1", 1L, 1L);
        // Audio is owned before the receipt claim, so that claim mints a token only for display.
        ZoneOwnerToken audio = coordinator.claimForOutput(owner, AUDIO).getGrants().get(0);
        ClaimReceipt receipt = coordinator.claimForOutputReceipt(owner,
                Arrays.asList(DISPLAY, AUDIO), ClaimRequest.ActivationPolicy.ALL_OR_NOTHING);
        assertEquals(ClaimResult.Code.GRANTED, receipt.getResult().getCode());
        ZoneOwnerToken display = receipt.getResult().getGrants().get(0);
        assertEquals(Collections.singletonList(display), receipt.getIssuedTokens());

        // A token this claim did not mint may not be compensated.
        assertEquals(CompensationResult.Code.REJECTED_INVALID_TOKEN, coordinator.compensate(
                receipt.getRequest(), Collections.singletonList(audio)).getCode());

        // Only the minted token is released; the zone held before the claim stays owned.
        CompensationResult result =
                coordinator.compensate(receipt.getRequest(), receipt.getIssuedTokens());
        assertEquals(CompensationResult.Code.COMPENSATED, result.getCode());
        assertTrue(result.isFullyCompensated());
        assertEquals(Collections.singletonList(display), result.getReleasedTokens());
        assertNull(coordinator.currentOwner(DISPLAY));
        // Compensation released only display; audio keeps the same token.
        assertEquals(audio, coordinator.currentOwner(AUDIO));

        CompensationResult repeated =
                coordinator.compensate(receipt.getRequest(), receipt.getIssuedTokens());
        assertEquals(CompensationResult.Code.ALREADY_COMPENSATED, repeated.getCode());
        // A repeat reports the display token as no longer owned instead of releasing anything.
        assertEquals(Collections.singletonList(display), repeated.getAlreadyNotOwnedTokens());

        // A fresh operation id the coordinator never used for a claim is unknown, even with an
        // empty token list.
        ClaimRequest unknown = new ClaimRequest(owner, Collections.singletonList(DISPLAY),
                ClaimRequest.ActivationPolicy.ALL_OR_NOTHING, coordinator.allocateOperationId(),
                receipt.getRequest().getReplayExpiresAtMonotonicMs());
        assertEquals(CompensationResult.Code.REJECTED_UNKNOWN_OPERATION,
                coordinator.compensate(unknown, Collections.<ZoneOwnerToken>emptyList()).getCode());
    }

    @Test
    public void eventContextOwnershipAndFailedChecks() {
        CastIdentity owner = playback("renderer-1", 1L, 1L);
        ZoneOwnerToken token = coordinator.claimForOutput(owner, DISPLAY).getGrants().get(0);
        QuickCastEventContext context = QuickCastEventContext.builder(QuickCastEventScope.PLAYBACK, owner)
                .ordering(1L, 0L, 0L).build();
        // The same context passes only once the token is attached with withOutputOwner; without
        // it, the epoch check fails.
        assertTrue(coordinator.acceptOutput(context.withOutputOwner(token), token).isAccepted());
        assertEquals(Acceptance.Code.STALE_OWNER_EPOCH,
                coordinator.acceptOutput(context, token).getCode());

        // The endpoint id from a live identity feeds the builders that take protocol, scope and
        // endpoint directly.
        String endpoint = owner.getEndpointInstanceId();
        // Every failed check is an IllegalArgumentException.
        assertThrows("no ordering", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastEventScope.PLAYBACK, owner).build());
        // Some checks fire on the builder call itself, before build: a zone with leading space, or
        // an operation that is only a space.
        assertThrows("padded zone", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastEventScope.PLAYBACK, owner)
                        .zone(" " + DISPLAY, 1L));
        assertThrows("blank operation", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastEventScope.PLAYBACK, owner)
                        .operation(" "));
        assertThrows("zone without epoch", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastEventScope.PLAYBACK, owner)
                        .zone(DISPLAY, 0L).ordering(1L, 0L, 0L).build());
        // Zero is refused as a request sequence and as a playback generation.
        assertThrows("request sequence 0", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastProtocol.Value.DLNA,
                        QuickCastEventScope.PLAYBACK, endpoint).request("op-1", 0L));
        assertThrows("playback generation 0", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastProtocol.Value.DLNA,
                        QuickCastEventScope.PLAYBACK, endpoint)
                        .receiver("receiver").resource("renderer-1", 1L).session("session", 1L)
                        .playback("play", 0L).ordering(1L, 0L, 0L).build());
        // A session-scoped context may not carry a zone.
        assertThrows("zone on a session", IllegalArgumentException.class,
                () -> QuickCastEventContext.builder(QuickCastProtocol.Value.DLNA,
                        QuickCastEventScope.SESSION, endpoint)
                        .receiver("receiver").resource("renderer-1", 1L).session("session", 1L)
                        .zone(DISPLAY, 1L).ordering(1L, 0L, 0L).build());
    }
}
