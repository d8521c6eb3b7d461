/*
 * Forwards native DLNA transport requests to a QuickCastMediaHost only while this adapter holds
 * output ownership of its bound Zone or Zones, and routes each host result back to the native
 * request. bindOutputOwnership must run first. onRequest then maps the action to a media command,
 * checks the lifecycle with the ZoneOwnershipCoordinator, obtains or reuses a Zone owner token
 * (one Zone, or a fan-out over several) and calls the host inside an owned-output dispatch. Host
 * callbacks wait until the calling thread has left the adapter's locks, then run on the completion
 * executor, which answers the native request under the same token and releases the owner or
 * compensates the Claim. Per-playback owner state lives in ownerStates and fanoutOwnerStates;
 * wherever both locks are held, claimLock is taken before ownerLock, and unbindOutputOwnership
 * closes the adapter for good.
 */
package com.veltenia.cast.dlna;

import android.util.Log;

import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.internal.runtime.Acceptance;
import com.veltenia.cast.internal.runtime.CastIdentity;
import com.veltenia.cast.internal.runtime.ClaimReceipt;
import com.veltenia.cast.internal.runtime.ClaimRequest;
import com.veltenia.cast.internal.runtime.ClaimResult;
import com.veltenia.cast.internal.runtime.CompensationResult;
import com.veltenia.cast.internal.runtime.QuickCastOutputCapability;
import com.veltenia.cast.internal.runtime.QuickCastTokenAwareOutputAdapter;
import com.veltenia.cast.internal.runtime.ReleaseResult;
import com.veltenia.cast.internal.runtime.ZoneOwnerToken;
import com.veltenia.cast.internal.runtime.ZoneOwnershipCoordinator;
import com.veltenia.cast.media.QuickCastMediaHost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Bridges native DLNA requests to the QuickCast media host. */
public final class QuickCastDlnaMediaHostAdapter
        implements QuickCastDlnaManager.RequestHandler {
    private static final String TAG = "QuickCastDlnaMedia";

    private final QuickCastMediaHost host;
    /**
     * Runs single-Zone completions and finished fan-out collections; if it throws when work is
     * submitted, that work runs on the calling thread instead.
     */
    private final Executor completionExecutor;
    /**
     * Guards changes to ownershipBinding and closed, every access to fanoutOwnerStates, and the
     * check-then-write steps on ownerStates; owned-output dispatch holds it while the host side
     * effect runs.
     */
    private final Object ownerLock = new Object();
    /**
     * Serialises Claim, release and compensation sequences; wherever both locks are held it is
     * taken before ownerLock.
     */
    private final Object claimLock = new Object();
    /**
     * Single-Zone owner per playback identity. It is a concurrent map because acquireGrant reads
     * it while holding only claimLock. A commandSequence of 0 marks a token recorded before the
     * coordinator admitted output for it.
     */
    private final ConcurrentHashMap<CastIdentity, OwnerState> ownerStates =
            new ConcurrentHashMap<>();
    /**
     * Fan-out owner tokens per playback identity, keyed by Zone id inside each entry; a plain
     * HashMap because every access happens under ownerLock.
     */
    private final Map<CastIdentity, FanoutOwnerState> fanoutOwnerStates = new HashMap<>();
    /**
     * Work produced on this thread while it holds ownerLock or claimLock, such as a host callback
     * fired synchronously from inside an owned-output dispatch; it is drained when that dispatch
     * ends.
     */
    private final ThreadLocal<ArrayDeque<Runnable>> deferredCompletions =
            new ThreadLocal<ArrayDeque<Runnable>>() {
                @Override
                protected ArrayDeque<Runnable> initialValue() {
                    return new ArrayDeque<>();
                }
            };
    /**
     * True while this thread is draining, so a completion that dispatches again queues its work
     * instead of starting a nested drain.
     */
    private final ThreadLocal<Boolean> drainingCompletions =
            new ThreadLocal<Boolean>() {
                @Override
                protected Boolean initialValue() {
                    return Boolean.FALSE;
                }
            };
    /**
     * Guards activeOutputDispatches and the cross-thread queue; held only for counter and queue
     * updates, never while work runs.
     */
    private final Object completionGateLock = new Object();
    /**
     * Work that became ready while some dispatch, on any thread, was open; taken by the next drain
     * that finds no dispatch open.
     */
    private final ArrayDeque<Runnable> crossThreadDeferredCompletions = new ArrayDeque<>();
    /**
     * Number of owned-output dispatches currently in progress across all threads.
     */
    private int activeOutputDispatches;

    /**
     * Read without a lock on the request path; each request keeps the instance it saw and compares
     * it by identity later, so an unbind in between makes the request stale.
     */
    private volatile OwnershipBinding ownershipBinding;
    /**
     * Set by unbindOutputOwnership and never cleared, so a closed adapter cannot be bound again.
     */
    private volatile boolean closed;

    public QuickCastDlnaMediaHostAdapter(
            QuickCastMediaHost host,
            Executor completionExecutor
    ) {
        this.host = Objects.requireNonNull(host, "host");
        this.completionExecutor =
                Objects.requireNonNull(completionExecutor, "completionExecutor");
    }

    /**
     * Binds one Zone with ALL_OR_NOTHING; a single-Zone binding takes the single-owner path in
     * onRequest, not the fan-out path.
     */
    public void bindOutputOwnership(
            ZoneOwnershipCoordinator coordinator,
            String zoneId
    ) {
        bindOutputOwnership(coordinator, Collections.singletonList(ZoneOwnerToken.requireZone(zoneId)),
                ClaimRequest.ActivationPolicy.ALL_OR_NOTHING);
    }

    /**
     * Normalises the Zone ids, requires each to be registered with the coordinator, and installs
     * the binding once. A repeat call with the same coordinator instance, the same sorted Zone
     * list and the same policy does nothing; any other repeat throws, and so does every call after
     * unbind.
     */
    public void bindOutputOwnership(
            ZoneOwnershipCoordinator coordinator,
            Collection<String> zoneIds,
            ClaimRequest.ActivationPolicy activationPolicy
    ) {
        ZoneOwnershipCoordinator resolvedCoordinator =
                Objects.requireNonNull(coordinator, "coordinator");
        Objects.requireNonNull(zoneIds, "zoneIds");
        Objects.requireNonNull(activationPolicy, "activationPolicy");
        // requireZone validates each id and the LinkedHashSet drops duplicates; for example b, a,
        // b becomes a, b after sorting, so the same set given in any order compares equal on a
        // repeat bind.
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String zoneId : zoneIds) {
            normalized.add(ZoneOwnerToken.requireZone(zoneId));
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("output Zone set must not be empty");
        }
        ArrayList<String> orderedZones = new ArrayList<>(normalized);
        // The sorted order fixes the dispatch order of fan-out Zones and makes the first sorted
        // Zone the single-owner zoneId.
        Collections.sort(orderedZones);
        // Registration is checked before ownerLock is taken, so an unknown Zone fails without
        // touching adapter state.
        for (String zone : orderedZones) {
            if (!resolvedCoordinator.isKnownZone(zone)) {
                throw new IllegalStateException(
                        "output Zone must be registered before adapter binding: " + zone);
            }
        }
        synchronized (ownerLock) {
            if (closed) {
                throw new IllegalStateException("DLNA media host adapter is closed");
            }
            OwnershipBinding current = ownershipBinding;
            if (current == null) {
                ownershipBinding =
                        new OwnershipBinding(
                                resolvedCoordinator,
                                Collections.unmodifiableList(orderedZones),
                                activationPolicy);
                return;
            }
            // The coordinator is compared by reference, so an equal but different coordinator
            // instance counts as a conflicting binding.
            if (current.coordinator != resolvedCoordinator
                    || !current.zoneIds.equals(orderedZones)
                    || current.activationPolicy != activationPolicy) {
                throw new IllegalStateException(
                        "DLNA media host adapter is already bound to another Endpoint/Zone");
            }
        }
    }

    /**
     * Closes the adapter and releases every owner token it still tracks. Both locks are held
     * throughout, so no grant can be acquired, published, released or compensated meanwhile. A
     * release that throws or stays pending is logged and its state is kept.
     */
    public void unbindOutputOwnership() {
        synchronized (claimLock) {
            synchronized (ownerLock) {
                // closed is set before any release, so every in-flight request that rechecks
                // isBindingCurrent sees its binding as stale from here on, even when nothing was
                // bound.
                closed = true;
                OwnershipBinding binding = ownershipBinding;
                ownershipBinding = null;
                if (binding == null) {
                    return;
                }
                // Iterates a copy because settled entries are removed during the loop; remove(key,
                // value) drops only an entry still holding the state that was released.
                for (Map.Entry<CastIdentity, OwnerState> entry
                        : new HashMap<>(ownerStates).entrySet()) {
                    ReleaseResult release;
                    try {
                        release = binding.coordinator.release(entry.getValue().token);
                    } catch (RuntimeException failure) {
                        Log.e(TAG, "DLNA owner release failed while unbinding", failure);
                        continue;
                    }
                    if (isSettledRelease(release)) {
                        ownerStates.remove(entry.getKey(), entry.getValue());
                    } else {
                        Log.e(TAG, "DLNA owner release remains pending while unbinding: "
                                + release.getCode());
                    }
                }
                // Fan-out tokens are released Zone by Zone; a failed or pending release is only
                // logged here, and the check below decides what is kept.
                for (Map.Entry<CastIdentity, FanoutOwnerState> entry
                        : new HashMap<>(fanoutOwnerStates).entrySet()) {
                    FanoutOwnerState state = entry.getValue();
                    for (ZoneOwnerToken token : state.tokens.values()) {
                        ReleaseResult release;
                        try {
                            release = binding.coordinator.release(token);
                        } catch (RuntimeException failure) {
                            Log.e(TAG, "DLNA fan-out owner release failed while unbinding", failure);
                            continue;
                        }
                        if (!isSettledRelease(release)) {
                            Log.e(TAG, "DLNA fan-out owner release remains pending while unbinding: "
                                    + release.getCode());
                        }
                    }
                    // After the releases, a Zone token is kept only if the coordinator still names
                    // it the current owner, so settled releases drop out and the entry vanishes
                    // once no token survives.
                    FanoutOwnerState current = fanoutOwnerStates.get(entry.getKey());
                    if (current == null) {
                        continue;
                    }
                    LinkedHashMap<String, ZoneOwnerToken> activeTokens = new LinkedHashMap<>();
                    for (Map.Entry<String, ZoneOwnerToken> tokenEntry : current.tokens.entrySet()) {
                        ZoneOwnerToken token = tokenEntry.getValue();
                        ZoneOwnerToken currentOwner =
                                binding.coordinator.currentOwner(token.getZoneId());
                        if (token.equals(currentOwner)) {
                            activeTokens.put(tokenEntry.getKey(), token);
                        }
                    }
                    if (activeTokens.isEmpty()) {
                        fanoutOwnerStates.remove(entry.getKey(), current);
                    } else if (activeTokens.size() != current.tokens.size()) {
                        fanoutOwnerStates.put(
                                entry.getKey(),
                                new FanoutOwnerState(activeTokens, current.commandSequence));
                    }
                }
            }
        }
    }

    /**
     * Validates and maps the request, obtains a single-Zone grant and hands the media request to
     * the host inside an owned-output dispatch. ACCEPTED means only that the host took the
     * command; the native request is answered later through complete. Every rejection returns
     * INVALID_REQUEST, and a grant created by this startup command is compensated on failures that
     * occur before the host reports.
     */
    @Override
    public int onRequest(QuickCastDlnaRequest request) {
        // This one snapshot of the binding is used for every later check, so an unbind or rebind
        // during the request makes it fail rather than mixing two bindings.
        OwnershipBinding binding = ownershipBinding;
        if (binding == null || !isBindingCurrent(binding)) {
            Log.w(TAG, "reject DLNA media request before output ownership binding");
            return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
        // More than one bound Zone selects the fan-out path, which returns its own result.
        if (binding.isFanout()) {
            return onFanoutRequest(request, binding);
        }
        OwnerGrant grant = null;
        QuickCastMediaHost.Command command = null;
        CastIdentity outputIdentity = null;
        QuickCastEventContext context = request.getContext();
        QuickCastMediaHost.Request mediaRequest;
        try {
            // toMediaCommand and requireOutputIdentity throw on an unsupported action or an
            // incomplete identity; the catch below turns that into INVALID_REQUEST.
            command = toMediaCommand(request.getAction());
            outputIdentity = requireOutputIdentity(context);
            Acceptance lifecycleAcceptance = binding.coordinator.acceptLifecycle(context);
            if (!lifecycleAcceptance.isAccepted()) {
                Log.w(TAG, "reject stale DLNA lifecycle: "
                        + lifecycleAcceptance.getCode() + " context="
                        + diagnosticContext(context, null));
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
            // Rechecked after the coordinator call, so an unbind that landed in between rejects
            // the request.
            if (!isBindingCurrent(binding)) {
                Log.w(TAG, "reject DLNA media request after output ownership unbind context="
                        + diagnosticContext(context, null));
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
            // The event sequence serves as the command sequence; it must be positive and, for an
            // existing owner, strictly greater than the last one recorded.
            grant = acquireGrant(
                    binding,
                    outputIdentity,
                    command,
                    context.getEventSequence());
            if (grant == null) {
                Log.w(TAG, "reject DLNA command without current output grant context="
                        + diagnosticContext(context, null));
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
            mediaRequest = toMediaRequest(request, command, grant.token);
        } catch (RuntimeException failure) {
            Log.w(TAG, "reject invalid DLNA media host request", failure);
            // Compensation needs all three values, which are set only if preparation reached the
            // grant; shouldCompensate further limits it to an OPEN or PLAY whose Claim created the
            // owner.
            if (grant != null && outputIdentity != null && command != null
                    && shouldCompensate(grant, command)) {
                compensateGrant(binding, outputIdentity, grant,
                        "DLNA startup request preparation failed");
            }
            return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
        // All four values are set once the try block completes normally; these final copies are
        // what the callbacks capture.
        QuickCastMediaHost.Command acceptedCommand =
                Objects.requireNonNull(command, "command");
        CastIdentity outputIdentityForCompletion =
                Objects.requireNonNull(outputIdentity, "outputIdentity");
        OwnerGrant grantForCompletion =
                Objects.requireNonNull(grant, "grant");
        QuickCastMediaHost.Request mediaRequestForCompletion =
                Objects.requireNonNull(mediaRequest, "mediaRequest");
        // Set by the first host report; later reports become no-ops, and the catch below uses it
        // to learn that the completion path already owns the outcome.
        AtomicBoolean terminal = new AtomicBoolean();
        try {
            // Runs host.handle under ownerLock with the grant's token and command sequence, so a
            // command already superseded by a newer sequence is rejected before host.handle runs.
            Acceptance dispatch = executeOwnedOutput(
                    binding,
                    outputIdentityForCompletion,
                    grantForCompletion.token,
                    grantForCompletion.commandSequence,
                    laneForCommand(acceptedCommand),
                    () -> host.handle(mediaRequestForCompletion, result -> {
                        if (!terminal.compareAndSet(false, true)) {
                            return;
                        }
                        // A null result is replaced by a rejected INTERNAL result, so complete
                        // always receives a non-null result.
                        QuickCastMediaHost.Result safeResult = result;
                        if (safeResult == null) {
                            safeResult = QuickCastMediaHost.Result.rejected(
                                    new QuickCastMediaHost.Error(
                                            QuickCastMediaHost.ErrorCode.INTERNAL,
                                            "media host returned a null completion", false));
                        }
                        QuickCastMediaHost.Result completionResult = safeResult;
                        // The callback may fire on this thread while ownerLock is still held;
                        // dispatchCompletion defers it until the dispatch ends and then submits
                        // complete to the completion executor.
                        dispatchCompletion(() -> complete(
                                request,
                                mediaRequestForCompletion,
                                binding,
                                grantForCompletion,
                                completionResult));
                    }));
            // Rejected admission means this dispatch did nothing on the output; a startup owner it
            // created is compensated before the request is refused.
            if (!dispatch.isAccepted()) {
                if (shouldCompensate(grantForCompletion, acceptedCommand)) {
                    compensateGrant(binding, outputIdentityForCompletion,
                            grantForCompletion, "DLNA output admission rejected");
                }
                Log.w(TAG, "reject stale DLNA output dispatch: "
                        + dispatch.getCode() + " context=" + diagnosticContext(
                                context, grantForCompletion.token));
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
            return QuickCastDlnaConstants.DispatchResult.ACCEPTED;
        } catch (RuntimeException dispatchFailure) {
            // A host that reported a result and then threw has already routed the outcome to
            // complete, so the request still counts as accepted and nothing is compensated here.
            if (terminal.get()) {
                Log.w(TAG, "DLNA media host threw after completion", dispatchFailure);
                return QuickCastDlnaConstants.DispatchResult.ACCEPTED;
            }
            if (shouldCompensate(grantForCompletion, acceptedCommand)) {
                compensateGrant(binding, outputIdentityForCompletion,
                        grantForCompletion, "DLNA media host dispatch failed");
            }
            Log.w(TAG, "DLNA media host rejected dispatch", dispatchFailure);
            return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
    }

    /**
     * Fan-out variant: obtains one grant covering several Zones, then sends one media request per
     * Zone, each under that Zone's own token. Per-Zone outcomes, local rejections included, are
     * gathered by a FanoutCompletionCollector, which answers the native request once every granted
     * Zone has reported. Once a grant exists the method returns ACCEPTED even if every Zone then
     * fails, since the collector reports that failure.
     */
    private int onFanoutRequest(QuickCastDlnaRequest request, OwnershipBinding binding) {
        FanoutGrant grant = null;
        QuickCastMediaHost.Command command = null;
        CastIdentity outputIdentity = null;
        try {
            command = toMediaCommand(request.getAction());
            outputIdentity = requireOutputIdentity(request.getContext());
            Acceptance lifecycle = binding.coordinator.acceptLifecycle(request.getContext());
            if (!lifecycle.isAccepted() || !isBindingCurrent(binding)) {
                Log.w(TAG, "reject stale DLNA fan-out lifecycle: "
                        + lifecycle.getCode() + " context="
                        + diagnosticContext(request.getContext(), null));
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
            grant = acquireFanoutGrant(
                    binding,
                    outputIdentity,
                    command,
                    request.getContext().getEventSequence());
            if (grant == null || grant.tokens.isEmpty()) {
                Log.w(TAG, "reject DLNA fan-out command without a current Zone grant context="
                        + diagnosticContext(request.getContext(), null));
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
        } catch (RuntimeException failure) {
            Log.w(TAG, "reject invalid DLNA fan-out request", failure);
            // An empty failed-Zone set means every issued token is compensated under
            // ALL_OR_NOTHING and none under the other policy, because compensateFanoutGrant scopes
            // by failed Zones.
            if (grant != null && outputIdentity != null && command != null) {
                compensateFanoutGrant(binding, outputIdentity, grant,
                        Collections.<String>emptySet(),
                        "DLNA fan-out request preparation failed");
            }
            return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
        CastIdentity outputIdentityForCompletion = outputIdentity;
        FanoutGrant grantForCompletion = grant;
        QuickCastMediaHost.Command commandForCompletion = command;
        // The collector waits for exactly one report per granted Zone before completing.
        FanoutCompletionCollector collector =
                new FanoutCompletionCollector(
                        request,
                        binding,
                        outputIdentityForCompletion,
                        commandForCompletion,
                        grantForCompletion);
        // Zones are dispatched in sorted order, matching the order completeFanout uses to pick the
        // reported Zone.
        ArrayList<String> zoneIds = new ArrayList<>(grantForCompletion.tokens.keySet());
        Collections.sort(zoneIds);
        for (String zoneId : zoneIds) {
            ZoneOwnerToken ownerToken = grantForCompletion.tokens.get(zoneId);
            QuickCastMediaHost.Request mediaRequest;
            try {
                // A Zone whose request cannot be built is never registered, so completeFanout
                // finds no request for it and counts it as failed.
                mediaRequest = toMediaRequest(request, commandForCompletion, ownerToken);
                collector.register(zoneId, mediaRequest);
            } catch (RuntimeException failure) {
                collector.completeZone(zoneId, rejectedResult(
                        QuickCastMediaHost.ErrorCode.INVALID_REQUEST,
                        "invalid DLNA fan-out media request"));
                continue;
            }
            QuickCastMediaHost.Request mediaRequestForCompletion = mediaRequest;
            String zoneIdForCompletion = zoneId;
            AtomicBoolean terminal = new AtomicBoolean();
            try {
                long expectedCommandSequence = grantForCompletion.commandSequence;
                QuickCastTokenAwareOutputAdapter.Lane lane =
                        laneForCommand(commandForCompletion);
                // Runs inside the Zone's owned-output dispatch; the host callback normalises a
                // null result and hands it to the collector.
                Runnable sideEffect = () -> host.handle(mediaRequestForCompletion, result -> {
                    if (!terminal.compareAndSet(false, true)) {
                        return;
                    }
                    QuickCastMediaHost.Result safeResult =
                            normalizeResult(result);
                    // Deferred because the callback may arrive while this thread still holds
                    // ownerLock inside the dispatch.
                    deferUntilUnlocked(() -> collector.completeZone(
                            zoneIdForCompletion, safeResult));
                });
                Acceptance dispatch = executeFanoutOwnedOutput(
                        binding,
                        outputIdentityForCompletion,
                        zoneIdForCompletion,
                        ownerToken,
                        expectedCommandSequence,
                        lane,
                        sideEffect);
                // The compareAndSet records a local rejection only if the host has not reported,
                // and also turns any later host callback for this Zone into a no-op.
                if (!dispatch.isAccepted() && terminal.compareAndSet(false, true)) {
                    collector.completeZone(zoneIdForCompletion, rejectedResult(
                            QuickCastMediaHost.ErrorCode.STALE_GENERATION,
                            "DLNA fan-out output admission rejected: "
                                    + dispatch.getCode()));
                }
            } catch (RuntimeException failure) {
                // A throwing dispatch is reported as PLAYER_UNAVAILABLE for this Zone unless the
                // host already reported, so the collector still reaches its count.
                if (terminal.compareAndSet(false, true)) {
                    collector.completeZone(zoneIdForCompletion, rejectedResult(
                            QuickCastMediaHost.ErrorCode.PLAYER_UNAVAILABLE,
                            "DLNA fan-out host dispatch failed: "
                                    + failure.getMessage()));
                }
            }
        }
        return QuickCastDlnaConstants.DispatchResult.ACCEPTED;
    }

    /**
     * Turns a null host result into a rejected INTERNAL result so the collector and completeFanout
     * never see null.
     */
    private static QuickCastMediaHost.Result normalizeResult(
            QuickCastMediaHost.Result result
    ) {
        return result == null
                ? rejectedResult(QuickCastMediaHost.ErrorCode.INTERNAL,
                        "media host returned a null completion")
                : result;
    }

    private static QuickCastMediaHost.Result rejectedResult(
            QuickCastMediaHost.ErrorCode code,
            String message
    ) {
        return QuickCastMediaHost.Result.rejected(
                new QuickCastMediaHost.Error(code, message, false));
    }

    /**
     * Wraps the work in executeCompletion before deferring, so it reaches the completion executor
     * only after this thread holds no adapter lock and no dispatch is open.
     */
    private void dispatchCompletion(Runnable completion) {
        Objects.requireNonNull(completion, "completion");
        deferUntilUnlocked(() -> executeCompletion(completion));
    }

    /**
     * Opens the dispatch gate; every call is paired with endOutputDispatch in the finally block of
     * an execute method.
     */
    private void beginOutputDispatch() {
        synchronized (completionGateLock) {
            activeOutputDispatches++;
        }
    }

    /**
     * An end without a matching begin throws and leaves the count unchanged.
     */
    private void endOutputDispatch() {
        synchronized (completionGateLock) {
            if (activeOutputDispatches <= 0) {
                throw new IllegalStateException("DLNA output dispatch gate underflow");
            }
            activeOutputDispatches--;
        }
    }

    /** Runs work now, or defers it while adapter locks are held or an output dispatch is active. */
    private void deferUntilUnlocked(Runnable work) {
        Objects.requireNonNull(work, "work");
        // Work from a thread holding an adapter lock stays on that thread's own queue, which a
        // later drain on the same thread runs or hands to the shared queue.
        if (Thread.holdsLock(ownerLock) || Thread.holdsLock(claimLock)) {
            deferredCompletions.get().addLast(work);
            return;
        }
        // Otherwise, while any dispatch is open on any thread, the work waits in the shared queue
        // for a drain that finds no dispatch open.
        synchronized (completionGateLock) {
            if (activeOutputDispatches > 0) {
                crossThreadDeferredCompletions.addLast(work);
                return;
            }
        }
        work.run();
    }

    /**
     * Submits a completion to the executor; if submission throws, it is logged and the completion
     * runs here instead, so a result is never dropped by a rejecting executor.
     */
    private void executeCompletion(Runnable completion) {
        try {
            completionExecutor.execute(completion);
        } catch (RuntimeException executorFailure) {
            Log.w(TAG, "DLNA media completion executor rejected work", executorFailure);
            completion.run();
        }
    }

    /**
     * Drains from the finally block of every output dispatch, once the gate count has been
     * decremented. It does nothing while this thread still holds an adapter lock, or when it is
     * already draining further up this thread's stack. While any dispatch is still open, it hands
     * this thread's deferred work to the cross-thread queue, which the last dispatch to close
     * drains. A completion that dispatches again therefore appends to the queue instead of
     * recursing. This thread's own deferred work runs ahead of work taken from other threads.
     */
    private void drainDeferredCompletions() {
        // Returning here leaves this thread's queue untouched for a later drain on the same
        // thread.
        if (Thread.holdsLock(ownerLock) || Thread.holdsLock(claimLock)
                || Boolean.TRUE.equals(drainingCompletions.get())) {
            return;
        }
        synchronized (completionGateLock) {
            if (activeOutputDispatches > 0) {
                // addAll followed by remove hands the whole thread-local deque over, and this
                // thread gets a fresh deque the next time it defers.
                crossThreadDeferredCompletions.addAll(deferredCompletions.get());
                deferredCompletions.remove();
                return;
            }
        }
        // Work deferred by nested dispatches during the loop lands on this same deque, since the
        // draining flag stops nested drains, so this loop runs it too.
        ArrayDeque<Runnable> queue = deferredCompletions.get();
        ArrayList<Runnable> crossThreadWork = new ArrayList<>();
        // All cross-thread work is taken in one batch under the gate lock and then run with the
        // lock released.
        synchronized (completionGateLock) {
            while (!crossThreadDeferredCompletions.isEmpty()) {
                crossThreadWork.add(crossThreadDeferredCompletions.removeFirst());
            }
        }
        if (queue.isEmpty() && crossThreadWork.isEmpty()) {
            return;
        }
        drainingCompletions.set(Boolean.TRUE);
        try {
            // Each pass prefers this thread's queue, so work that a running item appends there
            // runs before the remaining cross-thread work.
            while (!queue.isEmpty() || !crossThreadWork.isEmpty()) {
                Runnable work;
                if (!queue.isEmpty()) {
                    work = queue.removeFirst();
                } else {
                    work = crossThreadWork.remove(0);
                }
                work.run();
            }
        } finally {
            drainingCompletions.set(Boolean.FALSE);
            // The thread-local deque is removed only once everything taken by this drain has run.
            if (queue.isEmpty() && crossThreadWork.isEmpty()) {
                deferredCompletions.remove();
            }
        }
    }

    /**
     * Returns the fan-out grant for this command, or null to reject it. With existing owner state
     * it reuses the still-admitted tokens for a strictly newer command sequence; without it, only
     * OPEN or PLAY may Claim the bound Zones under the binding's activation policy. Tokens this
     * Claim issued but cannot use are compensated before returning.
     */
    private FanoutGrant acquireFanoutGrant(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            QuickCastMediaHost.Command command,
            long commandSequence
    ) {
        if (commandSequence <= 0L) {
            throw new IllegalArgumentException("command sequence must be positive");
        }
        synchronized (claimLock) {
            CastIdentity playbackIdentity = outputIdentity.playbackIdentity();
            // Pruning first means the existing-state branch below sees only tokens that are
            // admitted or still held.
            pruneFanoutStaleGrants(binding, playbackIdentity);
            if (!isBindingCurrent(binding)) {
                return null;
            }
            FanoutOwnerState existing;
            synchronized (ownerLock) {
                existing = fanoutOwnerStates.get(playbackIdentity);
            }
            if (existing != null) {
                // Sequences must rise strictly: with stored sequence 5, event 6 proceeds while a
                // repeated 5 or an older 4 is rejected.
                if (commandSequence <= existing.commandSequence) {
                    return null;
                }
                LinkedHashMap<String, ZoneOwnerToken> accepted = new LinkedHashMap<>();
                boolean containsCurrentFailure = false;
                for (Map.Entry<String, ZoneOwnerToken> entry
                        : existing.tokens.entrySet()) {
                    ZoneOwnerToken token = entry.getValue();
                    Acceptance acceptance = binding.coordinator.acceptOutput(
                            outputIdentity, token);
                    if (acceptance.isAccepted()) {
                        accepted.put(entry.getKey(), entry.getValue());
                    } else if (isCurrentPlaybackToken(binding, outputIdentity, token)) {
                        containsCurrentFailure = true;
                    }
                }
                if (containsCurrentFailure) {
                    return null;
                }
                if (accepted.isEmpty()) {
                    return null;
                }
                // Storing the narrowed set with the new sequence makes any dispatch still carrying
                // the older sequence fail its check in executeFanoutOwnedOutput.
                FanoutOwnerState next = new FanoutOwnerState(accepted, commandSequence);
                synchronized (ownerLock) {
                    if (!isBindingCurrent(binding)) {
                        return null;
                    }
                    fanoutOwnerStates.put(playbackIdentity, next);
                }
                // No receipt and no created tokens: the grant reuses existing owners, so a failure
                // of this command never compensates them.
                return new FanoutGrant(accepted, commandSequence, null,
                        Collections.<ZoneOwnerToken>emptyList());
            }
            // Without existing owners only OPEN or PLAY may start a Claim; other commands are
            // rejected.
            if (!isStartupCommand(command)) {
                return null;
            }
            ClaimReceipt receipt = binding.coordinator.claimForOutputReceipt(
                    playbackIdentity, binding.zoneIds, binding.activationPolicy);
            ClaimResult result = receipt.getResult();
            if (!result.isGranted()) {
                return null;
            }
            LinkedHashMap<String, ZoneOwnerToken> accepted = new LinkedHashMap<>();
            ArrayList<ZoneOwnerToken> mustCompensate = new ArrayList<>();
            boolean pendingCurrentAdmission = false;
            for (String zoneId : binding.zoneIds) {
                ZoneOwnerToken token = findGrant(result, zoneId, playbackIdentity);
                if (token == null) {
                    // Under ALL_OR_NOTHING a Zone missing from the grants undoes every token the
                    // Claim issued; under the other policy that Zone is skipped.
                    if (binding.activationPolicy == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING) {
                        compensateReceipt(binding, receipt, receipt.getIssuedTokens(),
                                "DLNA fan-out Claim omitted a configured Zone");
                        return null;
                    }
                    continue;
                }
                Acceptance acceptance = binding.coordinator.acceptOutput(outputIdentity, token);
                if (acceptance.isAccepted()) {
                    accepted.put(zoneId, token);
                } else if (isCurrentPlaybackToken(binding, outputIdentity, token)) {
                    accepted.put(zoneId, token);
                    pendingCurrentAdmission = true;
                } else if (receipt.getIssuedTokens().contains(token)) {
                    mustCompensate.add(token);
                } else if (binding.activationPolicy == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING) {
                    compensateReceipt(binding, receipt, receipt.getIssuedTokens(),
                            "DLNA fan-out Claim admission rejected");
                    return null;
                }
            }
            if (!mustCompensate.isEmpty()) {
                compensateReceipt(binding, receipt, mustCompensate,
                        "DLNA fan-out Zone admission rejected");
            }
            // Some Zone is owned but not admitted: the tokens are stored with sequence 0 and this
            // command is rejected. A later command with any positive sequence then takes the
            // existing-state branch and checks admission again; for example sequence 7 passes 7
            // greater than 0.
            if (pendingCurrentAdmission) {
                synchronized (ownerLock) {
                    if (isBindingCurrent(binding) && !accepted.isEmpty()) {
                        fanoutOwnerStates.put(playbackIdentity,
                                new FanoutOwnerState(accepted, 0L));
                    }
                }
                return null;
            }
            if (accepted.isEmpty()) {
                // All issued tokens are compensated here only when none were compensated above.
                if (!receipt.getIssuedTokens().isEmpty() && mustCompensate.isEmpty()) {
                    compensateReceipt(binding, receipt, receipt.getIssuedTokens(),
                            "DLNA fan-out Claim produced no accepted Zone");
                }
                return null;
            }
            // Publication rechecks the binding under ownerLock; if an unbind won the race, the
            // whole Claim is undone and nothing is stored.
            synchronized (ownerLock) {
                if (!isBindingCurrent(binding)) {
                    compensateReceipt(binding, receipt, receipt.getIssuedTokens(),
                            "DLNA fan-out Claim raced adapter unbind");
                    return null;
                }
                fanoutOwnerStates.put(playbackIdentity, new FanoutOwnerState(accepted, commandSequence));
            }
            // Only tokens both issued by this Claim and accepted count as created; a non-empty
            // list is what lets completeFanout compensate a failed startup.
            ArrayList<ZoneOwnerToken> ownedTokens = new ArrayList<>();
            for (ZoneOwnerToken token : receipt.getIssuedTokens()) {
                if (accepted.containsKey(token.getZoneId()) && !mustCompensate.contains(token)) {
                    ownedTokens.add(token);
                }
            }
            return new FanoutGrant(accepted, commandSequence, receipt, ownedTokens);
        }
    }

    /**
     * Prunes this playback's fan-out tokens that the coordinator no longer admits. A token that is
     * no longer the Zone's current owner is dropped without a release; a current but unadmitted
     * one is released and dropped only if the release settles, and kept if it stays pending or
     * throws. The entry is rewritten only when the set shrank, keeping its command sequence.
     */
    private void pruneFanoutStaleGrants(
            OwnershipBinding binding,
            CastIdentity playbackIdentity
    ) {
        synchronized (ownerLock) {
            FanoutOwnerState current = fanoutOwnerStates.get(playbackIdentity);
            if (current == null) {
                return;
            }
            LinkedHashMap<String, ZoneOwnerToken> activeTokens = new LinkedHashMap<>();
            for (Map.Entry<String, ZoneOwnerToken> entry : current.tokens.entrySet()) {
                ZoneOwnerToken token = entry.getValue();
                Acceptance acceptance =
                        binding.coordinator.acceptOutput(playbackIdentity, token);
                if (acceptance.isAccepted()) {
                    activeTokens.put(entry.getKey(), token);
                    continue;
                }
                ZoneOwnerToken currentOwner =
                        binding.coordinator.currentOwner(entry.getKey());
                if (!token.equals(currentOwner)) {
                    continue;
                }
                try {
                    ReleaseResult release = binding.coordinator.release(token);
                    if (!isSettledRelease(release)) {
                        activeTokens.put(entry.getKey(), token);
                    }
                } catch (RuntimeException failure) {
                    Log.e(TAG, "DLNA fan-out stale owner release failed", failure);
                    activeTokens.put(entry.getKey(), token);
                }
            }
            if (activeTokens.isEmpty()) {
                fanoutOwnerStates.remove(playbackIdentity);
            } else if (activeTokens.size() != current.tokens.size()) {
                fanoutOwnerStates.put(
                        playbackIdentity,
                        new FanoutOwnerState(activeTokens, current.commandSequence));
            }
        }
    }

    /**
     * Runs one Zone's side effect through that Zone's owner capability, but only while the binding
     * is current and the stored fan-out state still holds the expected command sequence and this
     * exact token for the Zone. The gate opens before ownerLock is taken, and closes and drains
     * after ownerLock is released, so callbacks fired by the side effect wait until the lock is
     * free.
     */
    private Acceptance executeFanoutOwnedOutput(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            String zoneId,
            ZoneOwnerToken token,
            long expectedCommandSequence,
            QuickCastTokenAwareOutputAdapter.Lane lane,
            Runnable sideEffect
    ) {
        beginOutputDispatch();
        try {
            synchronized (ownerLock) {
                if (!isBindingCurrent(binding)) {
                    return Acceptance.rejected(Acceptance.Code.STALE_OWNER_EPOCH,
                            "DLNA fan-out binding is no longer current");
                }
                FanoutOwnerState current = fanoutOwnerStates.get(outputIdentity.playbackIdentity());
                if (current == null
                        || current.commandSequence != expectedCommandSequence
                        || !token.equals(current.tokens.get(zoneId))) {
                    return Acceptance.rejected(Acceptance.Code.STALE_OWNER_EPOCH,
                            "DLNA fan-out command is superseded");
                }
                return QuickCastTokenAwareOutputAdapter.from(
                        QuickCastOutputCapability.create(
                                binding.coordinator, outputIdentity, token, null))
                        .execute(lane, sideEffect);
            }
        } finally {
            // The count must drop first; otherwise the drain would see this dispatch still open
            // and move the work to the shared queue instead of running it.
            endOutputDispatch();
            drainDeferredCompletions();
        }
    }

    /**
     * Runs once per fan-out command after every Zone has reported. A Zone succeeds only if its
     * request was built, its result is an accepted snapshot for the same playback and owner token
     * without a FAILED outcome, and its token is still the Zone's current owner. If the binding
     * changed meanwhile, it returns without answering the native request.
     */
    private void completeFanout(
            QuickCastDlnaRequest request,
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            QuickCastMediaHost.Command command,
            FanoutGrant grant,
            Map<String, QuickCastMediaHost.Request> requests,
            Map<String, QuickCastMediaHost.Result> results
    ) {
        if (!isBindingCurrent(binding)) {
            return;
        }
        ArrayList<String> successZones = new ArrayList<>();
        LinkedHashSet<String> failedZones = new LinkedHashSet<>();
        LinkedHashMap<String, QuickCastMediaHost.Snapshot> snapshots = new LinkedHashMap<>();
        for (String zoneId : sortedKeys(grant.tokens)) {
            QuickCastMediaHost.Result result = results.get(zoneId);
            QuickCastMediaHost.Request mediaRequest = requests.get(zoneId);
            ZoneOwnerToken ownerToken = grant.tokens.get(zoneId);
            if (mediaRequest != null
                    && isValidFanoutResult(mediaRequest, ownerToken, result)
                    && ownerToken.equals(binding.coordinator.currentOwner(zoneId))) {
                successZones.add(zoneId);
                snapshots.put(zoneId, result.getSnapshot());
            } else {
                failedZones.add(zoneId);
            }
        }
        // Example: Zones a and b, OPEN, a succeeds and b fails. Under ALL_OR_NOTHING every issued
        // token is compensated and the reply is UNAVAILABLE naming [b]; under the other policy
        // only b is compensated and the code below replies OK with a partial-failure diagnostic.
        if (!grant.createdTokens.isEmpty() && isStartupCommand(command)
                && !failedZones.isEmpty()) {
            compensateFanoutGrant(binding, outputIdentity, grant, failedZones,
                    "DLNA fan-out startup failed");
            if (successZones.isEmpty()
                    || binding.activationPolicy == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING) {
                completeFanoutNative(request, binding, outputIdentity, grant,
                        QuickCastDlnaConstants.RequestResult.UNAVAILABLE,
                        "DLNA fan-out startup failed in Zones " + failedZones, null);
                return;
            }
        }
        // With no success, the error of the first Zone in sorted order picks the result code; a
        // missing result maps to INTERNAL_ERROR.
        if (successZones.isEmpty()) {
            QuickCastMediaHost.Result first = results.get(sortedKeys(grant.tokens).get(0));
            completeFanoutNative(request, binding, outputIdentity, grant,
                    toRequestResult(first == null ? null : first.getError()),
                    "DLNA fan-out output failed in Zones " + failedZones, null);
            return;
        }
        // The first successful Zone in sorted order stands for the whole fan-out; with successes b
        // and c, b's request and snapshot build the projection.
        String representativeZone = successZones.get(0);
        QuickCastMediaHost.Request representativeRequest =
                requests.get(representativeZone);
        QuickCastMediaHost.Snapshot representativeSnapshot =
                snapshots.get(representativeZone);
        QuickCastDlnaProjection projection = toProjection(
                request, representativeRequest, representativeSnapshot);
        String diagnostic = failedZones.isEmpty()
                ? "" : "DLNA fan-out partial failure in Zones " + failedZones;
        boolean completed = completeFanoutNative(
                request, binding, outputIdentity, grant,
                QuickCastDlnaConstants.RequestResult.OK, diagnostic, projection);
        // Owners are released only after the native reply went through and the command or snapshot
        // is terminal.
        if (completed && isTerminal(command, representativeSnapshot)) {
            releaseFanoutGrants(binding, outputIdentity, grant);
        }
    }

    /**
     * Applies the same acceptance, identity, owner and outcome checks that complete uses on the
     * single-Zone path.
     */
    private static boolean isValidFanoutResult(
            QuickCastMediaHost.Request request,
            ZoneOwnerToken ownerToken,
            QuickCastMediaHost.Result result
    ) {
        if (result == null || !result.isAccepted() || result.getSnapshot() == null) {
            return false;
        }
        QuickCastMediaHost.Snapshot snapshot = result.getSnapshot();
        return request.getIdentity().isSamePlayback(snapshot.getIdentity())
                && snapshot.getIdentity().isOwnedOutputBy(ownerToken)
                && snapshot.getTerminalOutcome() != QuickCastMediaHost.TerminalOutcome.FAILED;
    }

    private static List<String> sortedKeys(Map<String, ?> values) {
        ArrayList<String> keys = new ArrayList<>(values.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Answers the native request through the first Zone, in sorted order, whose owner capability
     * accepts the NATIVE lane. attempted lets request.complete run at most once, even if it
     * throws, and stops the remaining Zones from trying again. If no Zone answered and the binding
     * is still current, completeTerminal is called with the result adjusted by
     * resolveFanoutFallback. Returns whether either call succeeded.
     */
    private boolean completeFanoutNative(
            QuickCastDlnaRequest request,
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            FanoutGrant grant,
            int result,
            String diagnostic,
            QuickCastDlnaProjection projection
    ) {
        AtomicBoolean completed = new AtomicBoolean();
        AtomicBoolean attempted = new AtomicBoolean();
        for (String zoneId : sortedKeys(grant.tokens)) {
            ZoneOwnerToken token = grant.tokens.get(zoneId);
            try {
                Acceptance acceptance = executeFanoutOwnedOutput(
                        binding,
                        outputIdentity,
                        zoneId,
                        token,
                        grant.commandSequence,
                        QuickCastTokenAwareOutputAdapter.Lane.NATIVE,
                        () -> {
                            if (!attempted.compareAndSet(false, true)) {
                                return;
                            }
                            request.complete(result, diagnostic, projection);
                            completed.set(true);
                        });
                if (acceptance.isAccepted() && completed.get()) {
                    return true;
                }
            } catch (RuntimeException failure) {
                Log.w(TAG, "DLNA fan-out native completion rejected for Zone " + zoneId,
                        failure);
            }
        }
        // After an unbind nothing answers the native request.
        if (!isBindingCurrent(binding)) {
            return false;
        }
        if (!completed.get()) {
            try {
                // The owner counts as superseded only when none of the grant's tokens is still a
                // current Zone owner.
                boolean ownerSuperseded = !hasCurrentFanoutOwner(binding, grant);
                FanoutTerminalDecision decision =
                        resolveFanoutFallback(result, diagnostic, !ownerSuperseded);
                request.completeTerminal(decision.result, decision.diagnostic);
                completed.set(true);
            } catch (RuntimeException failure) {
                Log.w(TAG, "DLNA fan-out native completion rejected after owner loss", failure);
            }
        }
        return completed.get();
    }

    /**
     * True if at least one granted Zone still has the grant's token as its current owner.
     */
    private static boolean hasCurrentFanoutOwner(
            OwnershipBinding binding,
            FanoutGrant grant
    ) {
        for (String zone : sortedKeys(grant.tokens)) {
            if (grant.tokens.get(zone).equals(binding.coordinator.currentOwner(zone))) {
                return true;
            }
        }
        return false;
    }

    /** Turns a success into a superseded result when no granted Zone owner is current any more. */
    static FanoutTerminalDecision resolveFanoutFallback(
            int result,
            String diagnostic,
            boolean hasCurrentOwner
    ) {
        boolean superseded = !hasCurrentOwner;
        // Only OK is rewritten: OK with no current owner becomes SUPERSEDED, while an error result
        // passes through unchanged whether or not an owner remains.
        int finalResult = result == QuickCastDlnaConstants.RequestResult.OK && superseded
                ? QuickCastDlnaConstants.RequestResult.SUPERSEDED
                : result;
        String finalDiagnostic = diagnostic;
        if (superseded && result == QuickCastDlnaConstants.RequestResult.OK) {
            String suffix = "DLNA fan-out output ownership was superseded";
            // The suffix is joined with a semicolon: an empty diagnostic yields the suffix alone,
            // and a partial-failure diagnostic yields that text, then a semicolon and space, then
            // the suffix.
            finalDiagnostic = diagnostic + (diagnostic.isEmpty() ? "" : "; ") + suffix;
        }
        // The decision carries no projection; completeTerminal takes only a result and a
        // diagnostic.
        return new FanoutTerminalDecision(finalResult, finalDiagnostic, false);
    }

    /**
     * Releases the grant's tokens after a terminal success, unless a newer command has replaced
     * the stored sequence. Only stored tokens that match the grant Zone by Zone are released;
     * other tokens, and any release that stays pending or throws, stay in the stored state.
     */
    private void releaseFanoutGrants(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            FanoutGrant grant
    ) {
        synchronized (claimLock) {
            synchronized (ownerLock) {
                FanoutOwnerState current = fanoutOwnerStates.get(outputIdentity.playbackIdentity());
                if (current == null || current.commandSequence != grant.commandSequence) {
                    return;
                }
                LinkedHashMap<String, ZoneOwnerToken> remaining = new LinkedHashMap<>(current.tokens);
                for (Map.Entry<String, ZoneOwnerToken> entry : current.tokens.entrySet()) {
                    if (!grant.tokens.containsKey(entry.getKey())
                            || !grant.tokens.get(entry.getKey()).equals(entry.getValue())) {
                        continue;
                    }
                    try {
                        ReleaseResult result = binding.coordinator.release(entry.getValue());
                        if (isSettledRelease(result)) {
                            remaining.remove(entry.getKey());
                        }
                    } catch (RuntimeException failure) {
                        Log.e(TAG, "DLNA fan-out owner release failed", failure);
                    }
                }
                if (remaining.isEmpty()) {
                    fanoutOwnerStates.remove(outputIdentity.playbackIdentity());
                } else {
                    fanoutOwnerStates.put(outputIdentity.playbackIdentity(),
                            new FanoutOwnerState(remaining, current.commandSequence));
                }
            }
        }
    }

    /**
     * Undoes Claims issued by this grant's own receipt after a startup failure: the whole receipt
     * under ALL_OR_NOTHING, otherwise only tokens of failed Zones. Nothing happens for a grant
     * built from existing owners, when a newer command replaced the state, or when the coordinator
     * call threw. Zones whose token was released or already not owned are removed from the state;
     * pending ones stay.
     */
    private void compensateFanoutGrant(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            FanoutGrant grant,
            Set<String> failedZones,
            String reason
    ) {
        ClaimReceipt receipt = grant.claimReceipt;
        if (receipt == null || receipt.getIssuedTokens().isEmpty()) {
            return;
        }
        ArrayList<ZoneOwnerToken> scope = new ArrayList<>();
        if (binding.activationPolicy == ClaimRequest.ActivationPolicy.ALL_OR_NOTHING) {
            scope.addAll(receipt.getIssuedTokens());
        } else {
            for (ZoneOwnerToken token : receipt.getIssuedTokens()) {
                if (failedZones.contains(token.getZoneId())) {
                    scope.add(token);
                }
            }
        }
        if (scope.isEmpty()) {
            return;
        }
        synchronized (claimLock) {
            synchronized (ownerLock) {
                FanoutOwnerState current = fanoutOwnerStates.get(outputIdentity.playbackIdentity());
                if (current == null || current.commandSequence != grant.commandSequence) {
                    return;
                }
                CompensationResult result =
                        compensateReceipt(binding, receipt, scope, reason);
                if (result == null) {
                    return;
                }
                LinkedHashMap<String, ZoneOwnerToken> remaining = new LinkedHashMap<>(current.tokens);
                for (ZoneOwnerToken token : scope) {
                    if (result.getPendingTokens().contains(token)) {
                        continue;
                    }
                    if (result.getReleasedTokens().contains(token)
                            || result.getAlreadyNotOwnedTokens().contains(token)) {
                        if (token.equals(remaining.get(token.getZoneId()))) {
                            remaining.remove(token.getZoneId());
                        }
                    }
                }
                if (remaining.isEmpty()) {
                    fanoutOwnerStates.remove(outputIdentity.playbackIdentity());
                } else {
                    fanoutOwnerStates.put(outputIdentity.playbackIdentity(),
                            new FanoutOwnerState(remaining, current.commandSequence));
                }
            }
        }
    }

    /**
     * Requires every playback identity field; the transport generation must be positive, so 0 is
     * rejected.
     */
    private static CastIdentity requireOutputIdentity(QuickCastEventContext context) {
        Objects.requireNonNull(context, "context");
        if (!context.hasPlaybackIdentity()
                || context.getReceiverInstanceId() == null
                || context.getSessionId() == null
                || context.getPlaybackId() == null
                || context.getTransportId() == null
                || context.getTransportGeneration() <= 0L) {
            throw new IllegalArgumentException("DLNA media command requires playback identity");
        }
        return context.getIdentity();
    }

    /**
     * Adds the owner token to the diagnostic JSON only when one is known.
     */
    private static String diagnosticContext(
            QuickCastEventContext context,
            ZoneOwnerToken ownerToken
    ) {
        return ownerToken == null
                ? context.toDiagnosticJson()
                : context.withOutputOwner(ownerToken).toDiagnosticJson();
    }

    /**
     * Builds the host request under one owner token. The request id joins protocol id, operation
     * id and request id; protocol p with operation 4 and request 9 gives p:operation-4:request-9,
     * so each fan-out Zone shares the id and differs only in its token.
     */
    private static QuickCastMediaHost.Request toMediaRequest(
            QuickCastDlnaRequest request,
            QuickCastMediaHost.Command command,
            ZoneOwnerToken ownerToken
    ) {
        QuickCastEventContext context = request.getContext();
        QuickCastMediaHost.Identity identity =
                new QuickCastMediaHost.Identity(
                        context.getIdentity(),
                        ownerToken,
                        context.getProtocol().getId()
                                + ":operation-" + request.getOperationId()
                                + ":request-" + request.getRequestId());
        return new QuickCastMediaHost.Request(
                identity,
                command,
                QuickCastMediaHost.MediaKind.NONE,
                request.getUri(),
                request.getMetadata(),
                request.getSeekPositionMs(),
                request.getVolume(),
                request.isMute());
    }

    /**
     * CLEAR_URI and STOP both become STOP; any other action throws, which the request paths turn
     * into INVALID_REQUEST.
     */
    private static QuickCastMediaHost.Command toMediaCommand(int action) {
        switch (action) {
            case QuickCastDlnaConstants.Action.SET_URI:
                return QuickCastMediaHost.Command.OPEN;
            case QuickCastDlnaConstants.Action.PLAY:
                return QuickCastMediaHost.Command.PLAY;
            case QuickCastDlnaConstants.Action.PAUSE:
                return QuickCastMediaHost.Command.PAUSE;
            case QuickCastDlnaConstants.Action.CLEAR_URI:
            case QuickCastDlnaConstants.Action.STOP:
                return QuickCastMediaHost.Command.STOP;
            case QuickCastDlnaConstants.Action.SEEK:
                return QuickCastMediaHost.Command.SEEK;
            case QuickCastDlnaConstants.Action.SET_VOLUME:
                return QuickCastMediaHost.Command.SET_VOLUME;
            case QuickCastDlnaConstants.Action.SET_MUTE:
                return QuickCastMediaHost.Command.SET_MUTED;
            default:
                throw new IllegalArgumentException("unsupported DLNA action=" + action);
        }
    }

    /**
     * Finishes a single-Zone command once the host has reported. Each branch answers the native
     * request under the grant's token; only afterwards, in finally, is the owner released after a
     * terminal success or the failed startup compensated. Both steps require the grant to still
     * hold the latest command sequence, so a newer command on the same owner suppresses them.
     * After an unbind it returns without answering.
     */
    private void complete(
            QuickCastDlnaRequest request,
            QuickCastMediaHost.Request mediaRequest,
            OwnershipBinding binding,
            OwnerGrant grant,
            QuickCastMediaHost.Result result
    ) {
        CastIdentity outputIdentity = mediaRequest.getIdentity().requireCastIdentity();
        // Computed before the branches; it covers the same rejected, mismatched and FAILED cases
        // the branches below handle.
        boolean failedBeforeNative = isFailedCompletion(mediaRequest, result);
        boolean compensate = failedBeforeNative && shouldCompensate(grant, mediaRequest.getCommand());
        boolean release = false;
        boolean verifyLatestAfterCompletion = false;
        try {
            if (!isBindingCurrent(binding)) {
                return;
            }
            if (!result.isAccepted()) {
                QuickCastMediaHost.Error error = result.getError();
                boolean completed = completeWhileOwned(
                        request,
                        binding,
                        outputIdentity,
                        grant.token,
                        toRequestResult(error),
                        error == null ? "media host rejected command" : error.getMessage(),
                        null);
                // A failed startup is compensated only after the native reply went through and
                // while no newer command has taken over the owner.
                verifyLatestAfterCompletion = compensate && completed
                        && isLatestCommand(binding, outputIdentity, grant);
                return;
            }
            QuickCastMediaHost.Snapshot snapshot = result.getSnapshot();
            // The snapshot must describe this playback and carry this grant's token as owner;
            // otherwise the reply is INTERNAL_ERROR.
            if (snapshot == null
                    || !mediaRequest.getIdentity().isSamePlayback(snapshot.getIdentity())
                    || !snapshot.getIdentity().isOwnedOutputBy(grant.token)) {
                boolean completed = completeWhileOwned(
                        request,
                        binding,
                        outputIdentity,
                        grant.token,
                        QuickCastDlnaConstants.RequestResult.INTERNAL_ERROR,
                        "media host returned a mismatched playback identity or owner token",
                        null);
                verifyLatestAfterCompletion = compensate && completed
                        && isLatestCommand(binding, outputIdentity, grant);
                return;
            }
            if (snapshot.getTerminalOutcome() == QuickCastMediaHost.TerminalOutcome.FAILED) {
                QuickCastMediaHost.Error error = snapshot.getError();
                boolean completed = completeWhileOwned(
                        request,
                        binding,
                        outputIdentity,
                        grant.token,
                        toRequestResult(error),
                        error == null ? "media host playback failed" : error.getMessage(),
                        null);
                verifyLatestAfterCompletion = compensate && completed
                        && isLatestCommand(binding, outputIdentity, grant);
                return;
            }
            boolean completed = completeWhileOwned(
                    request,
                    binding,
                    outputIdentity,
                    grant.token,
                    QuickCastDlnaConstants.RequestResult.OK,
                    "",
                    toProjection(request, mediaRequest, snapshot));
            // Release waits for a terminal command or snapshot, and for the grant to still hold
            // the latest sequence.
            release = completed && isTerminal(mediaRequest.getCommand(), snapshot)
                    && isLatestCommand(binding, outputIdentity, grant);
        } catch (RuntimeException failure) {
            Log.w(TAG, "complete DLNA media host request failed", failure);
        } finally {
            if (release) {
                releaseGrant(binding, outputIdentity, grant.token, grant.commandSequence);
            }
            if (verifyLatestAfterCompletion) {
                compensateGrant(binding, outputIdentity, grant,
                        "DLNA URL startup failed");
            }
        }
    }

    /**
     * Answers the native request on the NATIVE lane under the token with no command sequence
     * check, so a newer command on the same owner does not block the reply. When the coordinator
     * refuses ownership the request is answered SUPERSEDED instead, if the binding is still
     * current, and false is returned.
     */
    private boolean completeWhileOwned(
            QuickCastDlnaRequest request,
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token,
            int result,
            String diagnostic,
            QuickCastDlnaProjection projection
    ) {
        AtomicBoolean completed = new AtomicBoolean();
        Acceptance acceptance = executeOwnedOutput(
                binding, outputIdentity, token, QuickCastTokenAwareOutputAdapter.Lane.NATIVE, () -> {
            request.complete(result, diagnostic, projection);
            completed.set(true);
        });
        if (!acceptance.isAccepted()) {
            completeSupersededIfBindingCurrent(request, binding, acceptance);
            return false;
        }
        return completed.get();
    }

    /**
     * Single-Zone counterpart of executeFanoutOwnedOutput. A positive expectedCommandSequence also
     * requires the stored owner state to hold this token at exactly that sequence; 0 skips that
     * check and leaves admission to the binding check and the coordinator capability.
     */
    private Acceptance executeOwnedOutput(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token,
            long expectedCommandSequence,
            QuickCastTokenAwareOutputAdapter.Lane lane,
            Runnable sideEffect
    ) {
        beginOutputDispatch();
        try {
            synchronized (ownerLock) {
            if (!isBindingCurrent(binding)) {
                return Acceptance.rejected(
                        Acceptance.Code.STALE_OWNER_EPOCH,
                        "DLNA media host binding is no longer current");
            }
            if (expectedCommandSequence > 0L) {
                OwnerState state = ownerStates.get(outputIdentity.playbackIdentity());
                if (state == null
                        || !state.token.equals(token)
                        || state.commandSequence != expectedCommandSequence) {
                    return Acceptance.rejected(
                            Acceptance.Code.STALE_OWNER_EPOCH,
                            "DLNA media command dispatch is superseded");
                }
            }
            return QuickCastTokenAwareOutputAdapter.from(
                    QuickCastOutputCapability.create(
                            binding.coordinator, outputIdentity, token, null))
                    .execute(lane, sideEffect);
            }
        } finally {
            endOutputDispatch();
            drainDeferredCompletions();
        }
    }

    /**
     * Sequence 0 turns the command sequence check off.
     */
    private Acceptance executeOwnedOutput(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token,
            QuickCastTokenAwareOutputAdapter.Lane lane,
            Runnable sideEffect
    ) {
        return executeOwnedOutput(
                binding, outputIdentity, token, 0L, lane, sideEffect);
    }

    /**
     * Uses the NATIVE lane with the given sequence check.
     */
    private Acceptance executeOwnedOutput(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token,
            long expectedCommandSequence,
            Runnable sideEffect
    ) {
        return executeOwnedOutput(
                binding,
                outputIdentity,
                token,
                expectedCommandSequence,
                QuickCastTokenAwareOutputAdapter.Lane.NATIVE,
                sideEffect);
    }

    /**
     * NATIVE lane with the sequence check turned off.
     */
    private Acceptance executeOwnedOutput(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token,
            Runnable sideEffect
    ) {
        return executeOwnedOutput(
                binding,
                outputIdentity,
                token,
                0L,
                QuickCastTokenAwareOutputAdapter.Lane.NATIVE,
                sideEffect);
    }

    /**
     * Same as isBindingCurrent plus a stored-state match, read together under ownerLock so all
     * three conditions hold at one moment.
     */
    private boolean isLatestCommand(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            OwnerGrant grant
    ) {
        synchronized (ownerLock) {
            if (closed || ownershipBinding != binding) {
                return false;
            }
            OwnerState state = ownerStates.get(outputIdentity.playbackIdentity());
            return state != null
                    && state.token.equals(grant.token)
                    && state.commandSequence == grant.commandSequence;
        }
    }

    /**
     * The binding is checked under ownerLock, but request.complete runs after the lock is
     * released.
     */
    private void completeSupersededIfBindingCurrent(
            QuickCastDlnaRequest request,
            OwnershipBinding binding,
            Acceptance acceptance
    ) {
        boolean current;
        synchronized (ownerLock) {
            current = isBindingCurrent(binding);
        }
        if (current) {
            request.complete(
                    QuickCastDlnaConstants.RequestResult.SUPERSEDED,
                    "output ownership rejected: " + acceptance.getCode(),
                    null);
        }
    }

    /**
     * Returns the single-Zone grant for this command, or null to reject it. An existing owner is
     * reused when the coordinator still admits its token and the sequence rises strictly;
     * otherwise only OPEN or PLAY Claims the bound Zone. A Claim that created the owner but cannot
     * be used is compensated, while a token that is the current owner for this playback but not
     * yet admitted is stored with sequence 0 and the command rejected.
     */
    private OwnerGrant acquireGrant(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            QuickCastMediaHost.Command command,
            long commandSequence
    ) {
        if (commandSequence <= 0L) {
            throw new IllegalArgumentException("command sequence must be positive");
        }
        synchronized (claimLock) {
        CastIdentity playbackIdentity = outputIdentity.playbackIdentity();
        // Prunes tracked owners of every playback, not only this one, before deciding.
        pruneStaleGrants(binding);
        if (!isBindingCurrent(binding)) {
            return null;
        }
        // Each pass either returns or, after another token was published first, loops so the next
        // pass takes the existing-owner branch.
        while (true) {
            OwnerState existing = ownerStates.get(playbackIdentity);
            if (existing != null) {
                Acceptance acceptance =
                        binding.coordinator.acceptOutput(outputIdentity, existing.token);
                if (!acceptance.isAccepted()) {
                    return null;
                }
                if (!recordLatestCommand(playbackIdentity, existing.token, commandSequence)) {
                    return null;
                }
                // createdOwner false and no receipt: a failure of this command never compensates
                // an owner it did not create.
                return new OwnerGrant(existing.token, false, commandSequence, null);
            }
            if (command != QuickCastMediaHost.Command.OPEN
                    && command != QuickCastMediaHost.Command.PLAY) {
                return null;
            }
            ClaimReceipt receipt =
                    binding.coordinator.claimForOutputReceipt(playbackIdentity, binding.zoneId);
            ClaimResult result = receipt.getResult();
            if (!result.isGranted()) {
                return null;
            }
            ZoneOwnerToken ownerToken =
                    findGrant(result, binding.zoneId, playbackIdentity);
            // True only when this Claim itself created the owner; only then may this request
            // compensate it.
            boolean createdOwner = receipt.isCreatedOwner();
            if (ownerToken == null) {
                if (createdOwner) {
                    compensateReceipt(binding, receipt, receipt.getIssuedTokens(),
                            "DLNA incomplete Claim admission");
                }
                return null;
            }
            Acceptance ownerAccepted =
                    binding.coordinator.acceptOutput(outputIdentity, ownerToken);
            // Not admitted but current for this playback: remembered for a later command. Any
            // other refusal, or an unbind, undoes an owner this Claim created.
            if (!ownerAccepted.isAccepted() || !isBindingCurrent(binding)) {
                if (!ownerAccepted.isAccepted()
                        && isCurrentPlaybackToken(binding, outputIdentity, ownerToken)) {
                    rememberUnadmittedGrant(binding, outputIdentity.playbackIdentity(), ownerToken);
                    return null;
                }
                if (createdOwner) {
                    compensateReceipt(binding, receipt, Collections.singletonList(ownerToken),
                            "DLNA failed Claim admission");
                }
                return null;
            }
            OwnerState candidate = new OwnerState(ownerToken, commandSequence);
            OwnerState previous;
            synchronized (ownerLock) {
                // putIfAbsent under ownerLock publishes only if no owner is stored; when the
                // binding is stale nothing is written and the check below rejects.
                previous = isBindingCurrent(binding)
                        ? ownerStates.putIfAbsent(playbackIdentity, candidate) : null;
            }
            if (!isBindingCurrent(binding)) {
                if (createdOwner) {
                    compensateReceipt(binding, receipt, Collections.singletonList(ownerToken),
                            "DLNA Claim invalidated during publish");
                }
                return null;
            }
            if (previous == null) {
                return new OwnerGrant(ownerToken, createdOwner, commandSequence, receipt);
            }
            // The same token was already stored, so this behaves like a reuse and needs a strictly
            // newer sequence.
            if (previous.token.equals(ownerToken)) {
                if (!recordLatestCommand(playbackIdentity, ownerToken, commandSequence)) {
                    if (createdOwner) {
                        compensateReceipt(binding, receipt, Collections.singletonList(ownerToken),
                                "DLNA duplicate or stale Claim command");
                    }
                    return null;
                }
                return new OwnerGrant(ownerToken, false, commandSequence, null);
            }
            // A different token won; the Claim made here is undone before retrying.
            if (createdOwner) {
                compensateReceipt(binding, receipt, Collections.singletonList(ownerToken),
                        "DLNA duplicate Claim");
            }
            if (!isBindingCurrent(binding)) {
                return null;
            }
        }
        }
    }

    /**
     * Releases every tracked owner, across all playbacks, whose token the coordinator no longer
     * admits, including tokens stored with sequence 0; the entry is removed only when the release
     * settles.
     */
    private void pruneStaleGrants(OwnershipBinding binding) {
        synchronized (ownerLock) {
        for (Map.Entry<CastIdentity, OwnerState> entry : new HashMap<>(ownerStates).entrySet()) {
            OwnerState state = entry.getValue();
            if (binding.coordinator.acceptOutput(entry.getKey(), state.token).isAccepted()) {
                continue;
            }
            ReleaseResult release;
            try {
                release = binding.coordinator.release(state.token);
            } catch (RuntimeException failure) {
                Log.e(TAG, "DLNA stale owner release failed", failure);
                continue;
            }
            if (isSettledRelease(release)) {
                ownerStates.remove(entry.getKey(), state);
            } else {
                Log.e(TAG, "DLNA stale owner release remains pending: " + release.getCode());
            }
        }
        }
    }

    /**
     * True when the token belongs to this playback and is still the coordinator's current owner of
     * its Zone, even if output is not admitted.
     */
    private static boolean isCurrentPlaybackToken(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token
    ) {
        return token.getPlaybackIdentity().isSamePlayback(outputIdentity)
                && token.equals(binding.coordinator.currentOwner(token.getZoneId()));
    }

    /**
     * Sequence 0 lets the next command with any positive sequence pass recordLatestCommand.
     */
    private void rememberUnadmittedGrant(
            OwnershipBinding binding,
            CastIdentity playbackIdentity,
            ZoneOwnerToken token
    ) {
        synchronized (ownerLock) {
            if (!isBindingCurrent(binding)) {
                return;
            }
            ownerStates.put(playbackIdentity, new OwnerState(token, 0L));
        }
    }

    /**
     * Advances the stored sequence only for the same token and a strictly higher value; with 5
     * stored, 6 succeeds while 5 or 4 returns false and leaves the state unchanged.
     */
    private boolean recordLatestCommand(
            CastIdentity playbackIdentity,
            ZoneOwnerToken token,
            long commandSequence
    ) {
        if (commandSequence <= 0L) {
            throw new IllegalArgumentException("command sequence must be positive");
        }
        synchronized (ownerLock) {
            OwnerState current = ownerStates.get(playbackIdentity);
            if (current == null || !current.token.equals(token)) {
                return false;
            }
            if (commandSequence <= current.commandSequence) {
                return false;
            }
            ownerStates.put(playbackIdentity, new OwnerState(token, commandSequence));
            return true;
        }
    }

    /**
     * Lock-free check; callers that need it atomic with owner-state changes call it inside
     * ownerLock.
     */
    private boolean isBindingCurrent(OwnershipBinding binding) {
        return !closed && ownershipBinding == binding;
    }

    /**
     * Releases the owner only if the stored state still has this token at this sequence, so a
     * newer command keeps its owner; a release that throws or stays pending leaves the state in
     * place.
     */
    private void releaseGrant(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            ZoneOwnerToken token,
            long commandSequence
    ) {
        synchronized (claimLock) {
        synchronized (ownerLock) {
            CastIdentity playbackIdentity = outputIdentity.playbackIdentity();
            OwnerState state = ownerStates.get(playbackIdentity);
            if (state == null
                    || !state.token.equals(token)
                    || state.commandSequence != commandSequence) {
                return;
            }
            ReleaseResult release;
            try {
                release = binding.coordinator.release(token);
            } catch (RuntimeException failure) {
                Log.e(TAG, "DLNA owner release failed", failure);
                return;
            }
            if (isSettledRelease(release)) {
                ownerStates.remove(playbackIdentity, state);
            } else {
                Log.e(TAG, "DLNA owner release remains pending: " + release.getCode());
            }
        }
        }
    }

    /**
     * These codes mean the coordinator no longer holds the token for this adapter, so local state
     * may be dropped; any other code keeps it for a later release attempt.
     */
    private static boolean isSettledRelease(ReleaseResult result) {
        switch (result.getCode()) {
            case RELEASED:
            case ALREADY_EMPTY:
            case REJECTED_STALE_TOKEN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the first granted token for this Zone and playback, or null when the Claim did not
     * cover it.
     */
    private static ZoneOwnerToken findGrant(
            ClaimResult result,
            String zoneId,
            CastIdentity playbackIdentity
    ) {
        for (ZoneOwnerToken token : result.getGrants()) {
            if (token.getZoneId().equals(zoneId)
                    && token.getPlaybackIdentity().isSamePlayback(playbackIdentity)) {
                return token;
            }
        }
        return null;
    }

    /**
     * OPEN and PLAY are the only commands allowed to start a Claim or trigger compensation.
     */
    private static boolean isStartupCommand(QuickCastMediaHost.Command command) {
        return command == QuickCastMediaHost.Command.OPEN
                || command == QuickCastMediaHost.Command.PLAY;
    }

    /**
     * Volume, mute and stop use the CONTROL lane; open, play, pause and seek use PLAYER. Native
     * replies use NATIVE separately.
     */
    private static QuickCastTokenAwareOutputAdapter.Lane laneForCommand(
            QuickCastMediaHost.Command command
    ) {
        switch (command) {
            case SET_VOLUME:
            case SET_MUTED:
            case STOP:
                return QuickCastTokenAwareOutputAdapter.Lane.CONTROL;
            default:
                return QuickCastTokenAwareOutputAdapter.Lane.PLAYER;
        }
    }

    /**
     * Only an OPEN or PLAY grant whose receipt created the owner is ever compensated.
     */
    private static boolean shouldCompensate(
            OwnerGrant grant,
            QuickCastMediaHost.Command command
    ) {
        return grant.createdOwner && grant.claimReceipt != null
                && isStartupCommand(command);
    }

    /**
     * Same checks as the branches of complete, plus a missing owner token on the request.
     */
    private static boolean isFailedCompletion(
            QuickCastMediaHost.Request request,
            QuickCastMediaHost.Result result
    ) {
        if (!result.isAccepted()) {
            return true;
        }
        QuickCastMediaHost.Snapshot snapshot = result.getSnapshot();
        ZoneOwnerToken ownerToken = request.getIdentity().getOwnerToken();
        return snapshot == null
                || ownerToken == null
                || !request.getIdentity().isSamePlayback(snapshot.getIdentity())
                || !snapshot.getIdentity().isOwnedOutputBy(ownerToken)
                || snapshot.getTerminalOutcome() == QuickCastMediaHost.TerminalOutcome.FAILED;
    }

    /**
     * Compensates the given tokens against the receipt's original request; incomplete compensation
     * is logged, and a thrown failure yields null, which callers treat as no change to local
     * state.
     */
    private CompensationResult compensateReceipt(
            OwnershipBinding binding,
            ClaimReceipt receipt,
            Collection<ZoneOwnerToken> tokens,
            String reason
    ) {
        try {
            CompensationResult result =
                    binding.coordinator.compensate(receipt.getRequest(), tokens);
            if (!result.isFullyCompensated()) {
                Log.e(TAG, "DLNA Claim compensation incomplete ("
                        + result.getCode() + "): " + reason);
            }
            return result;
        } catch (RuntimeException failure) {
            Log.e(TAG, "DLNA Claim compensation failed: " + reason, failure);
            return null;
        }
    }

    /**
     * Undoes the owner this grant's Claim created, but only while the stored state still holds
     * this token at this grant's sequence. The state is removed only when nothing is pending and
     * the token was released or already not owned.
     */
    private void compensateGrant(
            OwnershipBinding binding,
            CastIdentity outputIdentity,
            OwnerGrant grant,
            String reason
    ) {
        ClaimReceipt receipt = grant.claimReceipt;
        if (receipt == null) {
            Log.e(TAG, "DLNA startup failure has no Claim receipt: " + reason);
            return;
        }
        synchronized (claimLock) {
        synchronized (ownerLock) {
            OwnerState current = ownerStates.get(outputIdentity.playbackIdentity());
            if (current == null || current.commandSequence != grant.commandSequence
                    || !current.token.equals(grant.token)) {
                return;
            }
            CompensationResult result =
                    compensateReceipt(binding, receipt, Collections.singletonList(grant.token), reason);
            if (result != null && result.getPendingTokens().isEmpty()
                    && (result.getReleasedTokens().contains(grant.token)
                    || result.getAlreadyNotOwnedTokens().contains(grant.token))) {
                ownerStates.remove(outputIdentity.playbackIdentity(), current);
            }
        }
        }
    }

    /**
     * Terminal means a STOP command, any terminal outcome other than NONE, or a stopped,
     * completed, failed or released state; it decides when owners are released.
     */
    private static boolean isTerminal(
            QuickCastMediaHost.Command command,
            QuickCastMediaHost.Snapshot snapshot
    ) {
        if (command == QuickCastMediaHost.Command.STOP
                || snapshot.getTerminalOutcome() != QuickCastMediaHost.TerminalOutcome.NONE) {
            return true;
        }
        switch (snapshot.getState()) {
            case STOPPED:
            case COMPLETED:
            case FAILED:
            case RELEASED:
                return true;
            default:
                return false;
        }
    }

    /**
     * The sequence is at least 1; a protocol sequence of 0 becomes 1. Volume and mute replies
     * carry only that field, other commands carry transport state, position and duration, and OPEN
     * also carries the media URI.
     */
    private static QuickCastDlnaProjection toProjection(
            QuickCastDlnaRequest dlnaRequest,
            QuickCastMediaHost.Request request,
            QuickCastMediaHost.Snapshot snapshot
    ) {
        QuickCastDlnaProjection.Builder builder =
                QuickCastDlnaProjection.builder(Math.max(1L, dlnaRequest.getProtocolSequence()));
        switch (request.getCommand()) {
            case SET_VOLUME:
                builder.volume(request.getVolumePercent());
                break;
            case SET_MUTED:
                builder.mute(request.isMuted());
                break;
            default:
                builder.transportState(toTransportState(snapshot.getState()))
                        .positionMs(snapshot.getPositionMs())
                        .durationMs(snapshot.getDurationMs());
                if (request.getCommand() == QuickCastMediaHost.Command.OPEN) {
                    builder.uri(request.getAbsoluteMediaUrl());
                }
                break;
        }
        return builder.build();
    }

    /**
     * Any state not listed maps to NO_MEDIA.
     */
    private static int toTransportState(QuickCastMediaHost.PlaybackState state) {
        switch (state) {
            case STOPPED:
            case COMPLETED:
            case RELEASED:
                return QuickCastDlnaConstants.TransportState.STOPPED;
            case PREPARING:
            case WAITING_FOR_SURFACE:
                return QuickCastDlnaConstants.TransportState.TRANSITIONING;
            case READY:
            case PAUSED:
                return QuickCastDlnaConstants.TransportState.PAUSED;
            case PLAYING:
                return QuickCastDlnaConstants.TransportState.PLAYING;
            case FAILED:
                return QuickCastDlnaConstants.TransportState.ERROR;
            default:
                return QuickCastDlnaConstants.TransportState.NO_MEDIA;
        }
    }

    /**
     * A missing error maps to INTERNAL_ERROR, as does an unlisted code.
     */
    private static int toRequestResult(QuickCastMediaHost.Error error) {
        if (error == null) {
            return QuickCastDlnaConstants.RequestResult.INTERNAL_ERROR;
        }
        switch (error.getCode()) {
            case INVALID_REQUEST:
                return QuickCastDlnaConstants.RequestResult.INVALID_ARGUMENT;
            case UNSUPPORTED_MEDIA:
                return QuickCastDlnaConstants.RequestResult.RESOURCE_UNSUPPORTED;
            case PLAYER_UNAVAILABLE:
            case SURFACE_UNAVAILABLE:
                return QuickCastDlnaConstants.RequestResult.UNAVAILABLE;
            case STALE_GENERATION:
                return QuickCastDlnaConstants.RequestResult.SUPERSEDED;
            case INTERNAL:
            default:
                return QuickCastDlnaConstants.RequestResult.INTERNAL_ERROR;
        }
    }

    /**
     * Grant handed from acquireGrant to dispatch and completion; createdOwner and claimReceipt are
     * set only when this command's Claim created the owner.
     */
    private static final class OwnerGrant {
        private final ZoneOwnerToken token;
        private final boolean createdOwner;
        private final long commandSequence;
        private final ClaimReceipt claimReceipt;

        private OwnerGrant(
                ZoneOwnerToken token,
                boolean createdOwner,
                long commandSequence,
                ClaimReceipt claimReceipt
        ) {
            this.token = token;
            this.createdOwner = createdOwner;
            this.commandSequence = commandSequence;
            this.claimReceipt = claimReceipt;
        }
    }

    /**
     * Immutable owner record; replaced, never changed, when the sequence advances.
     */
    private static final class OwnerState {
        private final ZoneOwnerToken token;
        private final long commandSequence;

        private OwnerState(ZoneOwnerToken token, long commandSequence) {
            this.token = token;
            this.commandSequence = commandSequence;
        }
    }

    /**
     * Fan-out grant; createdTokens lists the tokens this command's own Claim issued and may
     * compensate.
     */
    private static final class FanoutGrant {
        private final Map<String, ZoneOwnerToken> tokens;
        private final long commandSequence;
        private final ClaimReceipt claimReceipt;
        private final List<ZoneOwnerToken> createdTokens;

        private FanoutGrant(
                Map<String, ZoneOwnerToken> tokens,
                long commandSequence,
                ClaimReceipt claimReceipt,
                List<ZoneOwnerToken> createdTokens
        ) {
            // Defensive copies keep later changes to the caller's map or list from altering the
            // grant.
            this.tokens = Collections.unmodifiableMap(new LinkedHashMap<>(tokens));
            this.commandSequence = commandSequence;
            this.claimReceipt = claimReceipt;
            this.createdTokens = Collections.unmodifiableList(new ArrayList<>(createdTokens));
        }
    }

    /**
     * Immutable per-playback fan-out record; shrinking the token set or changing the sequence
     * replaces it.
     */
    private static final class FanoutOwnerState {
        private final Map<String, ZoneOwnerToken> tokens;
        private final long commandSequence;

        private FanoutOwnerState(
                Map<String, ZoneOwnerToken> tokens,
                long commandSequence
        ) {
            this.tokens = Collections.unmodifiableMap(new LinkedHashMap<>(tokens));
            this.commandSequence = commandSequence;
        }
    }

    /**
     * Collects one result per granted Zone and starts completeFanout exactly once, when the last
     * Zone reports.
     */
    private final class FanoutCompletionCollector {
        private final QuickCastDlnaRequest request;
        private final OwnershipBinding binding;
        private final CastIdentity outputIdentity;
        private final QuickCastMediaHost.Command command;
        private final FanoutGrant grant;
        private final Map<String, QuickCastMediaHost.Request> requests = new LinkedHashMap<>();
        private final Map<String, QuickCastMediaHost.Result> results = new LinkedHashMap<>();
        /**
         * Counts the Zones still to report; it starts at the number of granted tokens.
         */
        private final AtomicInteger remaining;
        /**
         * Ignores a second report for the same Zone, so duplicates cannot drive the count below
         * zero.
         */
        private final Set<String> seen = new LinkedHashSet<>();

        private FanoutCompletionCollector(
                QuickCastDlnaRequest request,
                OwnershipBinding binding,
                CastIdentity outputIdentity,
                QuickCastMediaHost.Command command,
                FanoutGrant grant
        ) {
            this.request = request;
            this.binding = binding;
            this.outputIdentity = outputIdentity;
            this.command = command;
            this.grant = grant;
            this.remaining = new AtomicInteger(grant.tokens.size());
        }

        /**
         * Synchronised so registration and completion on different threads see the same map.
         */
        synchronized void register(String zoneId, QuickCastMediaHost.Request mediaRequest) {
            requests.put(zoneId, mediaRequest);
        }

        /**
         * Records the first report per Zone, and the report that brings the count to zero copies
         * both maps and submits completeFanout to the completion executor, running it here if
         * submission throws.
         */
        void completeZone(String zoneId, QuickCastMediaHost.Result result) {
            Map<String, QuickCastMediaHost.Request> requestSnapshot;
            Map<String, QuickCastMediaHost.Result> resultSnapshot;
            synchronized (this) {
                if (!seen.add(zoneId)) {
                    return;
                }
                results.put(zoneId, normalizeResult(result));
                if (remaining.decrementAndGet() != 0) {
                    return;
                }
                requestSnapshot = new LinkedHashMap<>(requests);
                resultSnapshot = new LinkedHashMap<>(results);
            }
            Runnable completion = () -> completeFanout(
                    request, binding, outputIdentity, command, grant,
                    requestSnapshot, resultSnapshot);
            try {
                completionExecutor.execute(completion);
            } catch (RuntimeException executorFailure) {
                Log.w(TAG, "DLNA fan-out completion executor rejected work", executorFailure);
                completion.run();
            }
        }
    }

    /**
     * Final result and diagnostic for a fan-out reply made after owner loss.
     */
    static final class FanoutTerminalDecision {
        final int result;
        final String diagnostic;
        final boolean hasProjection;

        FanoutTerminalDecision(int result, String diagnostic, boolean hasProjection) {
            this.result = result;
            this.diagnostic = diagnostic;
            this.hasProjection = hasProjection;
        }
    }

    /**
     * Immutable binding; a fresh instance per bind lets requests detect a change by reference.
     */
    private static final class OwnershipBinding {
        private final ZoneOwnershipCoordinator coordinator;
        private final List<String> zoneIds;
        private final String zoneId;
        private final ClaimRequest.ActivationPolicy activationPolicy;

        private OwnershipBinding(
                ZoneOwnershipCoordinator coordinator,
                List<String> zoneIds,
                ClaimRequest.ActivationPolicy activationPolicy
        ) {
            this.coordinator = coordinator;
            this.zoneIds = zoneIds;
            // The first sorted Zone is the one the single-owner path claims.
            this.zoneId = zoneIds.get(0);
            this.activationPolicy = activationPolicy;
        }

        /**
         * More than one Zone selects fan-out; a single Zone uses the single-owner path.
         */
        boolean isFanout() {
            return zoneIds.size() > 1;
        }
    }
}
