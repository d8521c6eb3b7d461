/*
 * Wraps one native DLNA runtime behind a Java facade and keeps a single active endpoint in a
 * static reference. startForEndpoint creates the native handle, applies the discovery IP filter,
 * optionally starts networking and claims that reference. Hosts then add renderers, answer
 * dispatched requests with completeRequest or the playlist completion methods, and push state with
 * the notify methods; each runs its native call under nativeLock and records the outcome for
 * getDiagnostics. Requests and notifications from the native runtime enter through the private
 * onNative methods, which check them, ask the EndpointOwner for an event context and hand them to
 * the request handlers. Stopping closes the callback gate, tells the owner, tears down the native
 * handle and multicast lock, and reports the final status once.
 */
package com.veltenia.cast.dlna;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.veltenia.cast.QuickCast;
import com.veltenia.cast.QuickCastReceiverHandle;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.internal.QuickCastBuildFlags;
import com.veltenia.cast.internal.QuickCastCharsets;
import com.veltenia.cast.receiver.QuickCastReceiverIdentity;
import com.veltenia.cast.receiver.QuickCastReceiverSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * DLNA endpoint runtime facade.
 */
public final class QuickCastDlnaManager implements QuickCastReceiverHandle {
    private static final String TAG = "QuickCastDlna";
    /**
     * Holds the manager most recently started through startForEndpoint. A new start is refused
     * while the held manager is not terminal. The slot is cleared with compareAndSet only while it
     * still points at the manager being torn down, so an older manager cannot unregister a newer
     * one.
     */
    private static final AtomicReference<QuickCastDlnaManager> ACTIVE_ENDPOINT_MANAGER = new AtomicReference<>();

    /**
     * Receives each ordinary control request after onNativeRequest has checked it and obtained an
     * event context. A result outside 0..DispatchResult.SHUTTING_DOWN, or a thrown
     * RuntimeException, becomes INVALID_REQUEST, and any non-zero result fires
     * EndpointOwner.onRequestRejected.
     */
    public interface RequestHandler {
        /**
         * Handles a non-blocking Control point request. Return 0 only after
         * taking ownership of the request.
         */
        int onRequest(QuickCastDlnaRequest request);
    }

    /**
     * Host-side owner of identities and lifecycle. Most methods have defaults. Where a pair of
     * overloads exists, the one carrying operationId drops it and calls the shorter one, whose
     * default does nothing, so an owner may override either form. getReceiverSnapshot,
     * onManagerStopRequested and onManagerTerminated have no default and must be implemented.
     */
    public interface EndpointOwner {
        /**
         * Backs getSnapshot and so isTerminal, which startForEndpoint and isEndpointManagerActive
         * use to decide whether an existing manager still blocks a new one.
         */
        QuickCastReceiverSnapshot getReceiverSnapshot(QuickCastDlnaManager manager);

        /**
         * addRenderer treats anything but true, including this default false or a thrown
         * exception, as a failed registration and removes the renderer from native code again. An
         * owner that accepts renderers must therefore override this.
         */
        default boolean onRendererAdded(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration) {
            return false;
        }

        /**
         * When this runs, removeRenderer has already removed the renderer natively. Returning
         * false, as the default does, makes removeRenderer throw rendererIdentityRemove after its
         * bookkeeping is done.
         */
        default boolean onRendererRemoved(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration) {
            return false;
        }

        /**
         * A request is dispatched only when this returns a non-null event context. The default
         * null makes onNativeRequest report a rejection and answer INVALID_REQUEST for every
         * request.
         */
        default QuickCastEventContext onRequestIdentity(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long requestId,
                long protocolSequence) {
            return null;
        }

        /**
         * This operationId form drops operationId and forwards to the shorter form below, which
         * does nothing by default. notifyRequestRejected always calls this form.
         */
        default void onRequestRejected(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long requestId,
                int action) {
            onRequestRejected(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration,
                    requestId,
                    action);
        }

        default void onRequestRejected(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long requestId,
                int action) {}

        /**
         * completeRequest calls this only after the native completion returned status 0.
         * projection is null when the host completed without one. By default it forwards to the
         * shorter form without operationId.
         */
        default void onRequestCompleted(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long requestId,
                int action,
                int result,
                QuickCastDlnaProjection projection) {
            onRequestCompleted(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration,
                    requestId,
                    action,
                    result,
                    projection);
        }

        default void onRequestCompleted(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long requestId,
                int action,
                int result,
                QuickCastDlnaProjection projection) {}

        /**
         * The request-bound notifyRenderer calls this after the native notify succeeded; the
         * renderer-level overload never calls it.
         */
        default void onProjection(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                QuickCastDlnaProjection projection) {
            onProjection(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration,
                    projection);
        }

        default void onProjection(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                QuickCastDlnaProjection projection) {}

        /**
         * Receives only the identity expirations that onNativeIdentityExpired accepted.
         * Expirations that arrive after stop, or whose identity fails the consistency check, never
         * reach it.
         */
        default void onIdentityExpired(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                int reason) {}

        /**
         * Playlist counterpart of onRequestIdentity. A null result, the default, makes
         * onNativePlaylistRequest report a rejection and answer INVALID_REQUEST.
         */
        default QuickCastEventContext onPlaylistRequestIdentity(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long requestId,
                int action) {
            return null;
        }

        default void onPlaylistRequestRejected(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long requestId,
                int action) {}

        /**
         * Same forwarding pattern as onRequestRejected: this operationId form calls the shorter
         * form above, which is a no-op by default.
         */
        default void onPlaylistRequestRejected(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long requestId,
                int action) {
            onPlaylistRequestRejected(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration,
                    requestId,
                    action);
        }

        /**
         * Shorter form, reached through the operationId overload below. completePlaylistRequest
         * calls that longer overload after a zero native status.
         */
        default void onPlaylistRequestCompleted(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long requestId,
                int action,
                int result) {}

        default void onPlaylistRequestCompleted(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long requestId,
                int action,
                int result) {
            onPlaylistRequestCompleted(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration,
                    requestId,
                    action,
                    result);
        }

        /**
         * The default null makes onPlaylistNotification never run: onNativePlaylistNotification
         * drops the push silently. transportState comes from the parsed snapshot, whose revision
         * has already been matched to playlistRevision.
         */
        default QuickCastEventContext onPlaylistNotificationIdentity(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                long playlistRevision,
                int transportState) {
            return null;
        }

        default void onPlaylistProjection(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                QuickCastDlnaPlaylistProjection projection) {}

        /**
         * notifyPlaylistProjection calls this after the native call returned 0. By default it
         * forwards to the form without operationId.
         */
        default void onPlaylistProjection(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId,
                QuickCastDlnaPlaylistProjection projection) {
            onPlaylistProjection(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration,
                    projection);
        }

        default void onPlaylistPlaybackCompleted(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration) {}

        /**
         * notifyPlaylistPlaybackCompleted calls this once native code has accepted the completion
         * for the expected revision. It drops operationId by default.
         */
        default void onPlaylistPlaybackCompleted(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId) {
            onPlaylistPlaybackCompleted(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration);
        }

        default void onPlaylistPlaybackStopped(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration) {}

        /**
         * notifyPlaylistPlaybackStopped calls this after a zero native status. Like the other
         * operationId forms, it drops operationId by default.
         */
        default void onPlaylistPlaybackStopped(
                QuickCastDlnaManager manager,
                String rendererId,
                long rendererGeneration,
                long runtimeTransportId,
                long connectionGeneration,
                String runtimeSessionId,
                long sessionRuntimeGeneration,
                String runtimePlaybackId,
                long playbackRuntimeGeneration,
                long operationId) {
            onPlaylistPlaybackStopped(
                    manager,
                    rendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    runtimeSessionId,
                    sessionRuntimeGeneration,
                    runtimePlaybackId,
                    playbackRuntimeGeneration);
        }

        /**
         * Only getDiagnostics reads these two counts, and it holds none of this class's locks
         * while doing so. The zero defaults make diagnostics report no sessions or playbacks.
         */
        default int getActiveSessionCount(QuickCastDlnaManager manager) {
            return 0;
        }

        default int getActivePlaybackCount(QuickCastDlnaManager manager) {
            return 0;
        }

        /**
         * stop calls this after acceptingNativeRequests is cleared and before the native runtime
         * is stopped. An exception from it is logged and teardown continues.
         */
        void onManagerStopRequested(QuickCastDlnaManager manager);

        /**
         * Called at most once per manager, guarded by terminationNotified. It receives the
         * combined status from terminateNative even when that status is a failure, and it is
         * called before stop throws that failure.
         */
        void onManagerTerminated(QuickCastDlnaManager manager, int status);
    }

    /**
     * Receives native log lines through onNativeLog. nativeCreate is asked to enable logging only
     * when the spec supplied a listener.
     */
    public interface LogListener {
        void onLog(int level, String component, String message);
    }

    /**
     * Flattens an optional projection into the primitive arguments that the native notify and
     * complete calls take. A null projection yields present false, zero numbers, mute false and an
     * empty uri, so callers never have to dereference null.
     */
    private static final class ProjectionArguments {
        final boolean present;
        final long revision;
        final long fields;
        final int transportState;
        final long positionMs;
        final long durationMs;
        final int volume;
        final boolean mute;
        final String uri;

        private ProjectionArguments(QuickCastDlnaProjection projection) {
            present = projection != null;
            revision = projection == null ? 0 : projection.getRevision();
            fields = projection == null ? 0 : projection.getFields();
            transportState = projection == null ? 0 : projection.getTransportState();
            positionMs = projection == null ? 0 : projection.getPositionMs();
            durationMs = projection == null ? 0 : projection.getDurationMs();
            volume = projection == null ? 0 : projection.getVolume();
            mute = projection != null && projection.isMute();
            uri = projection == null ? "" : projection.getUri();
        }

        static ProjectionArguments from(QuickCastDlnaProjection projection) {
            return new ProjectionArguments(projection);
        }
    }

    /**
     * Serializes every native call made from the public and start methods and guards teardown of
     * nativeHandle. diagnosticsLock may be taken while this lock is held, but nothing here takes
     * this lock while holding diagnosticsLock, so the two locks cannot deadlock each other.
     */
    private final Object nativeLock = new Object();
    /**
     * Guards the counters, lifecycle state, last operation and renderer map. It is held only for
     * short field updates and copies, never across native calls or owner callbacks.
     */
    private final Object diagnosticsLock = new Object();
    /**
     * Maps each registered renderer ID to its renderer in insertion order, which is the order
     * getDiagnostics lists them. Registering a second renderer with the same ID replaces the
     * entry.
     */
    private final Map<String, QuickCastDlnaRenderer> diagnosticRenderers =
            new LinkedHashMap<>();
    /**
     * Taken from elapsedRealtime, a monotonic clock, so wall-clock changes do not affect it or the
     * update time.
     */
    private final long createdAtElapsedMs;
    /**
     * touchDiagnosticsLocked refreshes this on every counter, state or renderer-map change.
     */
    private long diagnosticsUpdatedAtElapsedMs;
    /**
     * Goes CREATED, STARTING, then RUNNING on a good start. terminateNative ends in DESTROYED when
     * every teardown step returned 0, and in STOPPED otherwise.
     */
    private int diagnosticLifecycleState = QuickCastDlnaConstants.RuntimeState.CREATED;
    /**
     * Counts ordinary requests that reached recordDispatch. Each one is also counted as accepted
     * when the handler returned 0 and as rejected otherwise, so dispatched equals accepted plus
     * rejected. Requests refused before a request object exists are not counted.
     */
    private long dispatchedRequestCount;
    private long acceptedRequestCount;
    private long rejectedRequestCount;
    private long completedRequestCount;
    private long notificationCount;
    /**
     * Counts every non-zero status passed to recordOperation, including FEATURE_NOT_COMPILED and
     * statuses recorded during teardown.
     */
    private long operationFailureCount;
    /**
     * Starts as runtimeCreate with status 0, and stays that way until startForEndpoint records the
     * real create result.
     */
    private String lastOperation = "runtimeCreate";
    private int lastStatus = 0;
    private final QuickCastDlnaRuntimeConfig runtimeConfig;
    private final RequestHandler requestHandler;
    /**
     * May be null. In that case addRenderer refuses playlist-compatible renderers, playlist
     * requests get INVALID_REQUEST and playlist notifications are dropped.
     */
    private final QuickCastDlnaPlaylistRequestHandler playlistRequestHandler;
    private final LogListener logListener;
    private final QuickCastReceiverIdentity receiverIdentity;
    private final EndpointOwner endpointOwner;
    /**
     * Created in the constructor when a WifiManager is available and null otherwise. Reference
     * counting is off, so one release frees it.
     */
    private final WifiManager.MulticastLock multicastLock;

    /**
     * Native runtime handle. 0 means not yet created or already destroyed, and requireHandle turns
     * 0 into INVALID_STATE. startForEndpoint sets it once; teardown zeroes it under nativeLock.
     */
    private long nativeHandle;
    /**
     * Gate checked first by each onNative callback. It is true only between a successful
     * startNative and the start of stop; outside that window, requests get SHUTTING_DOWN and
     * notifications are ignored. It is volatile because the callbacks read it without a lock.
     */
    private volatile boolean acceptingNativeRequests;
    /**
     * Set by the first stop, destroy or close call; later calls return at once.
     */
    private final AtomicBoolean terminationStarted = new AtomicBoolean();
    /**
     * Ensures onManagerTerminated fires at most once.
     */
    private final AtomicBoolean terminationNotified = new AtomicBoolean();

    /**
     * Only stores configuration and prepares the multicast lock. No native resource exists until
     * startForEndpoint calls nativeCreate, so a manager discarded after a lost start race holds
     * nothing to release. receiverIdentity and endpointOwner must not be null; the handlers and
     * the listener may be.
     */
    private QuickCastDlnaManager(
            Context context,
            QuickCastDlnaRuntimeConfig runtimeConfig,
            RequestHandler requestHandler,
            QuickCastDlnaPlaylistRequestHandler playlistRequestHandler,
            LogListener logListener,
            QuickCastReceiverIdentity receiverIdentity,
            EndpointOwner endpointOwner) {
        this.runtimeConfig = runtimeConfig;
        this.requestHandler = requestHandler;
        this.playlistRequestHandler = playlistRequestHandler;
        this.logListener = logListener;
        this.receiverIdentity = Objects.requireNonNull(
                receiverIdentity,
                "receiverIdentity");
        this.endpointOwner = Objects.requireNonNull(endpointOwner, "endpointOwner");
        createdAtElapsedMs = SystemClock.elapsedRealtime();
        diagnosticsUpdatedAtElapsedMs = createdAtElapsedMs;
        // When getApplicationContext returns null, the given context is used for the
        // system-service lookup instead.
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) (applicationContext == null
                ? context
                : applicationContext).getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager == null
                ? null
                : wifiManager.createMulticastLock("QuickCastDlnaManager");
        if (multicastLock != null) {
            // With reference counting off, the isHeld checks in acquireMulticastLock and
            // releaseMulticastLock are enough to pair one acquire with one release.
            multicastLock.setReferenceCounted(false);
        }
    }

    /**
     * Order matters here. The active slot is claimed before nativeCreate, so a second start cannot
     * run alongside. The handle is stored only after both the status and the handle are checked.
     * The IP filter is applied before startNative, so the whitelist is in place before networking
     * starts. Any failure frees the slot again and rethrows.
     */
    public static QuickCastDlnaManager startForEndpoint(
            Context context,
            QuickCastDlnaReceiverSpec spec,
            QuickCastReceiverIdentity receiverIdentity,
            EndpointOwner endpointOwner) {
        requireProtocolCompiled();
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(receiverIdentity, "receiverIdentity");
        Objects.requireNonNull(endpointOwner, "endpointOwner");
        QuickCastDlnaRuntimeConfig config = spec.getRuntimeConfig();
        QuickCastDlnaDeviceProfile profile = spec.getDeviceProfile();
        RequestHandler requestHandler = spec.getRequestHandler();
        QuickCastDlnaPlaylistRequestHandler playlistRequestHandler = spec.getPlaylistRequestHandler();
        LogListener logListener = spec.getLogListener();
        // Makes sure the native library is loaded before any native method of this class is
        // touched.
        QuickCast.ensureNativeLoaded();
        Log.i(TAG, "runtimeCreate begin: address=" + config.getBindAddress()
                + ", interface=" + config.getBindInterface()
                + ", httpPort=" + config.getHttpPort()
                + ", maxRenderers=" + config.getMaxRenderers()
                + ", maxPending=" + config.getMaxPendingRequests()
                + ", whitelist=" + config.isDiscoveryIpFilterEnabled()
                + ", allowedIpCount=" + config.getDiscoveryAllowedIps().size());
        // A terminal manager left in the slot does not block. The compareAndSet below replaces
        // exactly that instance and fails with endpointManagerStartRace if another start changed
        // the slot in between.
        QuickCastDlnaManager activeManager = ACTIVE_ENDPOINT_MANAGER.get();
        if (activeManager != null && !activeManager.isTerminal()) {
            throw new QuickCastDlnaException(
                    QuickCastDlnaConstants.Status.CONFLICT,
                    "endpointManagerAlreadyActive");
        }
        QuickCastDlnaManager manager = new QuickCastDlnaManager(
                context,
                config,
                requestHandler,
                playlistRequestHandler,
                logListener,
                receiverIdentity,
                endpointOwner);
        if (!ACTIVE_ENDPOINT_MANAGER.compareAndSet(activeManager, manager)) {
            throw new QuickCastDlnaException(
                    QuickCastDlnaConstants.Status.CONFLICT,
                    "endpointManagerStartRace");
        }
        long[] nativeResult;
        try {
            Log.i(TAG, "DLNA JNI bind: bridgeLoader="
                    + QuickCast.class.getClassLoader()
                    + ", managerLoader="
                    + QuickCastDlnaManager.class.getClassLoader());
            // Binds this class's native methods before nativeCreate. A RuntimeException or
            // LinkageError from either call is caught below so the slot is freed.
            QuickCast.bindDlnaManagerNative(QuickCastDlnaManager.class);
            // Returns the status in element 0 and the handle in element 1. For example, {0, 42}
            // succeeds with handle 42, while {0} or {0, 0} fails below as INTERNAL_ERROR. The
            // manager itself is handed to native code together with the limits, profile and icon.
            nativeResult = nativeCreate(
                    manager,
                    config.getMaxRenderers(),
                    config.getMaxPendingRequests(),
                    config.getMaxPendingRequestsPerRenderer(),
                    config.getRequestTimeoutMs(),
                    config.getShutdownTimeoutMs(),
                    config.getControllerSessionIdleTimeoutMs(),
                    utf8(config.getBindAddress()),
                    utf8(config.getBindInterface()),
                    config.getHttpPort(),
                    nativeProfileText(profile),
                    nativeProfileFormats(profile),
                    profile.getIconPng(),
                    profile.getIconWidth(),
                    profile.getIconHeight(),
                    profile.getIconDepth(),
                    config.isSsdpBroadcastCompatibilityEnabled(),
                    logListener != null);
        } catch (RuntimeException | LinkageError error) {
            // Clears the slot only while it still holds this manager.
            ACTIVE_ENDPOINT_MANAGER.compareAndSet(manager, null);
            throw error;
        }
        // responseStatus maps a null or empty array to INTERNAL_ERROR, so a malformed native
        // result still fails as a start error.
        int createStatus = responseStatus(nativeResult);
        manager.recordOperation("runtimeCreate", createStatus);
        Log.i(TAG, "runtimeCreate native result: status=" + createStatus
                + ", handle=" + (nativeResult.length > 1 ? nativeResult[1] : 0)
                + ", resultLength=" + nativeResult.length);
        try {
            throwIfError(createStatus, "runtimeCreate");
            // A zero status with no usable handle is still a failure. Recording INTERNAL_ERROR
            // replaces the status 0 just recorded, so diagnostics show the real outcome.
            if (nativeResult.length < 2 || nativeResult[1] == 0) {
                manager.recordOperation(
                        "runtimeCreate",
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                throw new QuickCastDlnaException(
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR,
                        "runtimeCreate");
            }
            // From here on, destroyAfterStartFailure has a handle to free if a later step throws.
            manager.nativeHandle = nativeResult[1];
            manager.applyDiscoveryIpFilterConfig();
            // With network startup disabled, the handle exists but startNative never runs.
            // acceptingNativeRequests then stays false and every native callback is refused.
            if (config.isNetworkStartupEnabled()) {
                Log.i(TAG, "runtimeCreate applying native start: handle="
                        + manager.nativeHandle);
                manager.startNative();
                Log.i(TAG, "runtimeCreate/startNative succeeded: handle="
                        + manager.nativeHandle);
            } else {
                Log.w(TAG, "DLNA network startup disabled after successful nativeCreate: handle="
                        + manager.nativeHandle);
            }
        } catch (RuntimeException | LinkageError error) {
            Log.e(TAG, "runtimeCreate post-native-start failure: status="
                            + createStatus
                            + ", handle="
                            + manager.nativeHandle,
                    error);
            // Frees the native handle and multicast lock without calling the owner's stop or
            // termination callbacks, then the slot is released and the original error rethrown.
            manager.destroyAfterStartFailure();
            ACTIVE_ENDPOINT_MANAGER.compareAndSet(manager, null);
            throw error;
        }
        return manager;
    }

    /**
     * True while the slot holds a manager whose owner snapshot is not terminal. A terminal manager
     * and an empty slot both read as inactive.
     */
    public static boolean isEndpointManagerActive() {
        QuickCastDlnaManager manager = ACTIVE_ENDPOINT_MANAGER.get();
        return manager != null && !manager.isTerminal();
    }

    private static void requireProtocolCompiled() {
    }

    /**
     * Sends every configured allowed IP before switching the filter on or off, so the list is
     * complete when the filter takes effect. The first non-zero status stops the loop and throws,
     * and startForEndpoint turns that into a full start failure.
     */
    private void applyDiscoveryIpFilterConfig() {
        synchronized (nativeLock) {
            long handle = requireHandle();
            for (String allowedIp : runtimeConfig.getDiscoveryAllowedIps()) {
                int status = nativeAddAllowedDiscoveryIp(handle, utf8(allowedIp));
                recordOperation("discoveryAllowedIpAdd", status);
                throwIfError(status, "discoveryAllowedIpAdd");
            }
            int status = nativeSetDiscoveryIpFilterEnabled(
                    handle,
                    runtimeConfig.isDiscoveryIpFilterEnabled());
            recordOperation("discoveryIpFilterSetEnabled", status);
            throwIfError(status, "discoveryIpFilterSetEnabled");
        }
    }

    private void startNative() {
        synchronized (nativeLock) {
            long handle = requireHandle();
            // Keeps the previous state so that a multicast failure, or INVALID_STATE from
            // nativeStart, can restore it instead of leaving STARTING behind.
            int previousLifecycleState = setLifecycleState(
                    QuickCastDlnaConstants.RuntimeState.STARTING);
            boolean acquiredMulticastLock;
            try {
                // Acquired before nativeStart. It returns false when there is no lock or it was
                // already held; in that case this call must not release it on failure.
                acquiredMulticastLock = acquireMulticastLock();
            } catch (RuntimeException multicastFailure) {
                Log.e(TAG, "DLNA multicast lock acquire failed", multicastFailure);
                setLifecycleState(previousLifecycleState);
                recordOperation("runtimeStart", QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                throw multicastFailure;
            }
            int status = nativeStart(handle);
            String message = "DLNA nativeStart returned status=" + status
                    + " bind=" + runtimeConfig.getBindAddress()
                    + " interface=" + runtimeConfig.getBindInterface()
                    + " requestedHttpPort=" + runtimeConfig.getHttpPort();
            if (status == 0) {
                Log.i(TAG, message);
            } else {
                Log.e(TAG, message);
            }
            // Releases only what this call acquired, so a lock that was held before the start
            // stays held.
            if (status != 0 && acquiredMulticastLock) {
                releaseMulticastLock();
            }
            // There are three outcomes. Status 0 moves to RUNNING and opens the callback gate.
            // INVALID_STATE restores the previous state. Any other status marks the runtime
            // STOPPED. Every non-zero status is recorded and then thrown.
            if (status == 0) {
                setLifecycleState(QuickCastDlnaConstants.RuntimeState.RUNNING);
                // Opened last, after the state is RUNNING, so no callback is accepted before the
                // start has fully succeeded.
                acceptingNativeRequests = true;
            } else if (status == QuickCastDlnaConstants.Status.INVALID_STATE) {
                setLifecycleState(previousLifecycleState);
            } else {
                setLifecycleState(QuickCastDlnaConstants.RuntimeState.STOPPED);
            }
            recordOperation("runtimeStart", status);
            throwIfError(status, "runtimeStart");
        }
    }

    /**
     * Stops the DLNA Endpoint and releases native ownership. Repeated calls are
     * deterministic no-ops after the first owner-initiated termination request.
     */
    @Override
    public void stop() {
        // Order matters here. Closing acceptingNativeRequests first makes callbacks that arrive
        // during teardown return SHUTTING_DOWN. The owner hears of the stop before the native
        // runtime goes away. The terminated callback fires before any error is thrown, so the
        // owner learns the result even when stop then throws. An error thrown by the first call is
        // not thrown again by later calls.
        if (!terminationStarted.compareAndSet(false, true)) {
            return;
        }
        acceptingNativeRequests = false;
        try {
            // An owner exception is only logged, so native teardown still runs.
            endpointOwner.onManagerStopRequested(this);
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA Endpoint stop callback failed", callbackFailure);
        }
        int status = terminateNative();
        notifyEndpointTerminated(status);
        throwIfError(status, "runtimeStop");
    }

    /** Updates the global DLNA ALLOW IP WHITELIST source-IP filter. */
    public void setDiscoveryIpFilterEnabled(boolean enabled) {
        // Needs a live handle; after stop, requireHandle throws INVALID_STATE before anything
        // reaches native code.
        synchronized (nativeLock) {
            int status = nativeSetDiscoveryIpFilterEnabled(requireHandle(), enabled);
            recordOperation("discoveryIpFilterSetEnabled", status);
            throwIfError(status, "discoveryIpFilterSetEnabled");
        }
    }

    /** Adds one source IP to the global DLNA ALLOW IP WHITELIST. */
    public void addAllowedDiscoveryIp(String ip) {
        // Normalizes outside nativeLock and before any native call, so an exception from
        // normalization leaves native state untouched.
        String normalized = QuickCastDlnaRuntimeConfig.normalizeDiscoveryAllowedIp(ip);
        synchronized (nativeLock) {
            int status = nativeAddAllowedDiscoveryIp(requireHandle(), utf8(normalized));
            recordOperation("discoveryAllowedIpAdd", status);
            throwIfError(status, "discoveryAllowedIpAdd");
        }
    }

    /** Removes one source IP from the global DLNA ALLOW IP WHITELIST. */
    public void removeAllowedDiscoveryIp(String ip) {
        // Uses the same normalization as addAllowedDiscoveryIp, so the string given to native code
        // is formed the same way for add and remove.
        String normalized = QuickCastDlnaRuntimeConfig.normalizeDiscoveryAllowedIp(ip);
        synchronized (nativeLock) {
            int status = nativeRemoveAllowedDiscoveryIp(requireHandle(), utf8(normalized));
            recordOperation("discoveryAllowedIpRemove", status);
            throwIfError(status, "discoveryAllowedIpRemove");
        }
    }

    /**
     * Registers a renderer with the native runtime and the endpoint owner.
     */
    public QuickCastDlnaRenderer addRenderer(QuickCastDlnaRendererConfig config) {
        Objects.requireNonNull(config, "config");
        // The whole registration runs under nativeLock. The native add, the owner registration and
        // any rollback therefore cannot interleave with other native calls such as a concurrent
        // stop.
        synchronized (nativeLock) {
            QuickCastDlnaPlaylistConfig playlistConfig =
                    config.getPlaylistCompatibility();
            long[] result;
            String operation;
            // Without playlist compatibility, the plain native add is used. Otherwise the playlist
            // feature must be compiled in and a playlist handler must exist, since
            // onNativePlaylistRequest refuses every playlist request when no handler is set.
            if (playlistConfig == null) {
                operation = "rendererAdd";
                result = nativeAddRenderer(
                        requireHandle(),
                        utf8(config.getRendererId()),
                        utf8(config.getFriendlyName()),
                        utf8(config.getUuid()));
            } else {
                operation = "playlistRendererAdd";
                // FEATURE_NOT_COMPILED is recorded and passed to throwIfError before any native
                // call.
                if (!QuickCastBuildFlags.isDlnaPlaylistCompiled()) {
                    recordOperation(
                            operation,
                            QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED);
                    throwIfError(
                            QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED,
                            operation);
                }
                if (playlistRequestHandler == null) {
                    throw new IllegalStateException(
                            "playlist-compatible Renderer requires a playlist request handler");
                }
                // Flattens the playlist configuration into arrays for the native call;
                // NativePlaylistConfig describes the layout.
                NativePlaylistConfig nativeConfig =
                        NativePlaylistConfig.from(playlistConfig);
                result = nativeAddRendererWithPlaylist(
                        requireHandle(),
                        utf8(config.getRendererId()),
                        utf8(config.getFriendlyName()),
                        utf8(config.getUuid()),
                        playlistConfig.getCompatibilityProfile().getNativeCode(),
                        utf8(playlistConfig.getPlatformVersion()),
                        nativeConfig.text,
                        nativeConfig.endpoint,
                        nativeConfig.maxBytesPerWindow,
                        nativeConfig.codecText,
                        nativeConfig.codecDimensions);
            }
            // Element 0 is the status and element 1 the renderer generation. A one-element result
            // or a generation of 0 counts as INTERNAL_ERROR.
            int status = responseStatus(result);
            recordOperation(operation, status);
            throwIfError(status, operation);
            if (result.length < 2 || result[1] == 0) {
                recordOperation(operation, QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                throw new QuickCastDlnaException(
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR,
                        operation);
            }
            // The generation identifies this registration. Later calls pass it back, so native
            // code and diagnosticRenderer can tell it apart from an earlier renderer with the same
            // ID.
            long rendererGeneration = result[1];
            int currentLifecycleState;
            // Read under diagnosticsLock because setLifecycleState writes it there.
            synchronized (diagnosticsLock) {
                currentLifecycleState = diagnosticLifecycleState;
            }
            // While RUNNING, a playlist renderer must come back with a full advertisement in
            // elements 2 to 5; otherwise it is removed again and the call fails. For example, {0,
            // 9, 0, 1, 1, 1} is rolled back because element 2 is 0. Before start, the check is
            // skipped.
            if (playlistConfig != null
                    && requiresReadyPlaylistAdvertisement(currentLifecycleState)
                    && !hasValidPlaylistAdvertisement(result)) {
                nativeRemoveRenderer(
                        requireHandle(),
                        utf8(config.getRendererId()),
                        rendererGeneration);
                recordOperation(operation, QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                throw new QuickCastDlnaException(
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR,
                        "playlistAdvertisement");
            }
            // The owner registers the identity only after native success, so it never holds an
            // identity for a renderer that native code refused. A false result or an exception
            // triggers the rollback below.
            boolean identityRegistered;
            try {
                identityRegistered = endpointOwner.onRendererAdded(
                        this,
                        config.getRendererId(),
                        rendererGeneration);
            } catch (RuntimeException callbackFailure) {
                identityRegistered = false;
                Log.e(TAG, "DLNA Renderer identity registration failed",
                        callbackFailure);
            }
            if (!identityRegistered) {
                // Undoes the native add so the runtime does not keep a renderer the owner does not
                // know about.
                nativeRemoveRenderer(
                        requireHandle(),
                        utf8(config.getRendererId()),
                        rendererGeneration);
                recordOperation(operation, QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                throw new QuickCastDlnaException(
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR,
                        "rendererIdentityRegister");
            }
            // The renderer object is created and entered into the map only after every check has
            // passed. A failure therefore leaves nothing behind except the recorded status.
            QuickCastDlnaRenderer renderer = new QuickCastDlnaRenderer(
                    this,
                    config,
                    rendererGeneration);
            synchronized (diagnosticsLock) {
                diagnosticRenderers.put(renderer.getRendererId(), renderer);
                touchDiagnosticsLocked();
            }
            return renderer;
        }
    }

    /**
     * Requires at least six elements, status 0, element 2 within 1..0xFFFF, and elements 3 to 5
     * positive. For example, {0, 9, 0x10000, 1, 1, 1} fails on the range of element 2.
     */
    private static boolean hasValidPlaylistAdvertisement(long[] result) {
        return result != null
                && result.length >= 6
                && responseStatus(result) == 0
                && result[2] > 0
                && result[2] <= 0xFFFFL
                && result[3] > 0
                && result[4] > 0
                && result[5] > 0;
    }

    /**
     * Rule used by addRenderer: only a RUNNING runtime must return a ready playlist advertisement.
     * CREATED, STARTING and STOPPED states skip the check.
     */
    static boolean requiresReadyPlaylistAdvertisement(int lifecycleState) {
        return lifecycleState == QuickCastDlnaConstants.RuntimeState.RUNNING;
    }

    /** Updates the friendly name of a renderer. */
    public void updateRendererFriendlyName(
            QuickCastDlnaRenderer renderer,
            String friendlyName) {
        // Ownership and the name are checked before the lock. The renderer's stored name changes
        // only after native code accepts the new one, so a failure leaves both sides on the old
        // name.
        checkRenderer(renderer);
        QuickCastDlnaRendererConfig.validateFriendlyName(friendlyName);
        synchronized (nativeLock) {
            int status = nativeUpdateRendererFriendlyName(
                    requireHandle(),
                    utf8(renderer.getRendererId()),
                    renderer.getGeneration(),
                    utf8(friendlyName));
            recordOperation("rendererUpdateFriendlyName", status);
            throwIfError(status, "rendererUpdateFriendlyName");
            renderer.recordFriendlyName(friendlyName);
        }
    }

    /** Removes the renderer from the native runtime and the endpoint owner. */
    public void removeRenderer(QuickCastDlnaRenderer renderer) {
        // Native removal comes first, and a failure there throws before the owner or diagnostics
        // are touched. After that, the renderer is marked removed even if the owner fails, and the
        // owner failure is thrown last.
        checkRenderer(renderer);
        synchronized (nativeLock) {
            int status = nativeRemoveRenderer(
                    requireHandle(),
                    utf8(renderer.getRendererId()),
                    renderer.getGeneration());
            recordOperation("rendererRemove", status);
            throwIfError(status, "rendererRemove");
            boolean identityRemoved;
            try {
                identityRemoved = endpointOwner.onRendererRemoved(
                        this,
                        renderer.getRendererId(),
                        renderer.getGeneration());
            } catch (RuntimeException callbackFailure) {
                identityRemoved = false;
                Log.e(TAG, "DLNA Renderer identity removal failed",
                        callbackFailure);
            }
            synchronized (diagnosticsLock) {
                QuickCastDlnaRenderer currentRenderer = diagnosticRenderers.get(
                        renderer.getRendererId());
                // Removes the map entry only when it is this very instance. Removing an outdated
                // renderer object therefore cannot evict a newer renderer registered under the
                // same ID.
                if (currentRenderer == renderer) {
                    diagnosticRenderers.remove(renderer.getRendererId());
                }
                touchDiagnosticsLocked();
            }
            renderer.recordRemoved();
            if (!identityRemoved) {
                recordOperation(
                        "rendererIdentityRemove",
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                throw new QuickCastDlnaException(
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR,
                        "rendererIdentityRemove");
            }
        }
    }

    /**
     * Completes a request that was dispatched to the request handler.
     */
    public void completeRequest(
            QuickCastDlnaRequest request,
            int result,
            String diagnosticMessage,
            QuickCastDlnaProjection projection) {
        // Arguments are checked before the lock. The request must come from this manager, the
        // result must lie in 0..RequestResult.INTERNAL_ERROR, and the message must be free of NUL
        // with at most 512 UTF-8 bytes. For example, 171 three-byte characters give 513 bytes and
        // are rejected.
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException("request belongs to another DLNA Manager");
        }
        if (result < 0
                || result > QuickCastDlnaConstants.RequestResult.INTERNAL_ERROR) {
            throw new IllegalArgumentException("invalid request result");
        }
        String actualDiagnosticMessage = diagnosticMessage == null ? "" : diagnosticMessage;
        if (actualDiagnosticMessage.indexOf('\0') >= 0
                || utf8(actualDiagnosticMessage).length > 512) {
            throw new IllegalArgumentException("diagnosticMessage must contain at most 512 UTF-8 bytes");
        }
        // A null projection is allowed here and is sent with present false.
        ProjectionArguments projectionArguments = ProjectionArguments.from(projection);
        synchronized (nativeLock) {
            // Sends the request's generations, request id, operation id and body hash unchanged,
            // together with the result, message and flattened projection.
            int status = nativeCompleteRequest(
                    requireHandle(),
                    request.getRendererGeneration(),
                    request.getRequestId(),
                    request.getOperationId(),
                    request.getOperationBodyHash(),
                    request.getSessionRuntimeGeneration(),
                    request.getPlaybackRuntimeGeneration(),
                    result,
                    utf8(actualDiagnosticMessage),
                    projectionArguments.present,
                    projectionArguments.revision,
                    projectionArguments.fields,
                    projectionArguments.transportState,
                    projectionArguments.positionMs,
                    projectionArguments.durationMs,
                    projectionArguments.volume,
                    projectionArguments.mute,
                    utf8(projectionArguments.uri));
            recordOperation("requestComplete", status);
            // A non-zero native status throws before the owner and diagnostics are updated, so a
            // refused completion is not counted as completed.
            throwIfError(status, "requestComplete");
            // An owner failure is only logged, because native code has already accepted the
            // completion.
            try {
                endpointOwner.onRequestCompleted(
                        this,
                        request.getRendererId(),
                        request.getRendererGeneration(),
                        request.getRuntimeSessionId(),
                        request.getSessionRuntimeGeneration(),
                        request.getRuntimePlaybackId(),
                        request.getPlaybackRuntimeGeneration(),
                        request.getOperationId(),
                        request.getRequestId(),
                        request.getAction(),
                        result,
                        projection);
            } catch (RuntimeException callbackFailure) {
                Log.e(TAG, "DLNA request completion identity callback failed",
                        callbackFailure);
            }
            // Per-renderer diagnostics change only if a renderer with this ID and generation is
            // still registered; a removed or replaced renderer is skipped.
            QuickCastDlnaRenderer renderer = diagnosticRenderer(
                    request.getRendererId(),
                    request.getRendererGeneration());
            if (renderer != null) {
                renderer.recordCompletion(result, projection);
            }
            synchronized (diagnosticsLock) {
                completedRequestCount++;
                touchDiagnosticsLocked();
            }
        }
    }

    public void notifyRenderer(
            QuickCastDlnaRequest request,
            QuickCastDlnaProjection projection) {
        // Unlike completeRequest, this needs a playback-bound request (playback generation above
        // 0) and a non-null projection.
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException("request belongs to another DLNA Manager");
        }
        if (request.getPlaybackRuntimeGeneration() <= 0) {
            throw new IllegalArgumentException("Renderer projection requires a playback-bound request");
        }
        Objects.requireNonNull(projection, "projection");
        ProjectionArguments projectionArguments = ProjectionArguments.from(projection);
        // startMs only feeds the elapsed time in the log line written after the native call.
        long startMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "notifyRenderer start t=" + startMs
                + " renderer=" + request.getRendererId()
                + " rev=" + projectionArguments.revision
                + " fields=" + projectionArguments.fields
                + " transport=" + projectionArguments.transportState
                + " pos=" + projectionArguments.positionMs
                + " dur=" + projectionArguments.durationMs);
        synchronized (nativeLock) {
            // The request's session and playback generations bind this notification to that
            // playback.
            int status = nativeNotifyRenderer(
                    requireHandle(),
                    utf8(request.getRendererId()),
                    request.getRendererGeneration(),
                    request.getSessionRuntimeGeneration(),
                    request.getPlaybackRuntimeGeneration(),
                    projectionArguments.revision,
                    projectionArguments.fields,
                    projectionArguments.transportState,
                    projectionArguments.positionMs,
                    projectionArguments.durationMs,
                    projectionArguments.volume,
                    projectionArguments.mute,
                    utf8(projectionArguments.uri));
            Log.i(TAG, "notifyRenderer nativeDone t="
                    + SystemClock.elapsedRealtime()
                    + " elapsed=" + (SystemClock.elapsedRealtime() - startMs)
                    + " status=" + status);
            recordOperation("rendererNotify", status);
            throwIfError(status, "rendererNotify");
            // This owner call has no try block. An owner exception therefore reaches the caller
            // after native code has already accepted the notification, and before the counters
            // below are updated.
            endpointOwner.onProjection(
                    this,
                    request.getRendererId(),
                    request.getRendererGeneration(),
                    request.getRuntimeSessionId(),
                    request.getSessionRuntimeGeneration(),
                    request.getRuntimePlaybackId(),
                    request.getPlaybackRuntimeGeneration(),
                    request.getOperationId(),
                    projection);
            QuickCastDlnaRenderer renderer = diagnosticRenderer(
                    request.getRendererId(),
                    request.getRendererGeneration());
            if (renderer != null) {
                renderer.recordNotification(projection);
            }
            synchronized (diagnosticsLock) {
                notificationCount++;
                touchDiagnosticsLocked();
            }
        }
    }


    /**
     * Passes the renderer ID and generation to nativeSimulatePlaybackCompletion. Only the status
     * is recorded and thrown; no owner callback or counter changes.
     */
    public void simulatePlaybackCompletion(QuickCastDlnaRenderer renderer) {
        checkRenderer(renderer);
        synchronized (nativeLock) {
            int status = nativeSimulatePlaybackCompletion(
                    requireHandle(),
                    utf8(renderer.getRendererId()),
                    renderer.getGeneration());
            recordOperation("simulatePlaybackCompletion", status);
            throwIfError(status, "simulatePlaybackCompletion");
        }
    }

    /** Applies renderer-level volume and mute state. */
    public void notifyRenderer(
            QuickCastDlnaRenderer renderer,
            QuickCastDlnaProjection projection) {
        // Renderer-level variant with no request, so no session, playback or owner callback is
        // involved.
        checkRenderer(renderer);
        Objects.requireNonNull(projection, "projection");
        ProjectionArguments projectionArguments = ProjectionArguments.from(projection);
        // VOLUME and MUTE field bits
        long allowedFields = QuickCastDlnaConstants.ProjectionField.VOLUME
                | QuickCastDlnaConstants.ProjectionField.MUTE;
        // Any field bit other than VOLUME or MUTE rejects the call. For example, fields equal to
        // VOLUME passes, while VOLUME plus any other bit leaves a non-zero remainder and throws.
        if ((projectionArguments.fields & ~allowedFields) != 0) {
            throw new IllegalArgumentException(
                    "renderer-level notification only supports VOLUME and MUTE");
        }
        synchronized (nativeLock) {
            // Passes 0 for both the session and the playback generation, so the notification is
            // bound to the renderer alone. The other projection values are still sent as given.
            int status = nativeNotifyRenderer(
                    requireHandle(),
                    utf8(renderer.getRendererId()),
                    renderer.getGeneration(),
                    0,
                    0,
                    projectionArguments.revision,
                    projectionArguments.fields,
                    projectionArguments.transportState,
                    projectionArguments.positionMs,
                    projectionArguments.durationMs,
                    projectionArguments.volume,
                    projectionArguments.mute,
                    utf8(projectionArguments.uri));
            recordOperation("rendererNotify", status);
            throwIfError(status, "rendererNotify");
            renderer.recordNotification(projection);
            synchronized (diagnosticsLock) {
                notificationCount++;
                touchDiagnosticsLocked();
            }
        }
    }

    public void completePlaylistRequest(
            QuickCastDlnaPlaylistRequest request,
            int result,
            String diagnosticMessage) {
        // Checks run in this order: ownership, the compiled feature, result within 0..FAILED, then
        // a NUL-free message of at most 4096 UTF-8 bytes, a larger limit than completeRequest's
        // 512.
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException("playlist request belongs to another DLNA Manager");
        }
        if (!QuickCastBuildFlags.isDlnaPlaylistCompiled()) {
            recordOperation(
                    "playlistRequestComplete",
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED);
            throwIfError(
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED,
                    "playlistRequestComplete");
        }
        if (result < 0
                || result > QuickCastDlnaPlaylistConstants.RequestResult.FAILED) {
            throw new IllegalArgumentException("invalid playlist request result");
        }
        String safeDiagnosticMessage =
                diagnosticMessage == null ? "" : diagnosticMessage;
        if (safeDiagnosticMessage.indexOf('\0') >= 0
                || utf8(safeDiagnosticMessage).length > 4096) {
            throw new IllegalArgumentException(
                    "diagnosticMessage must contain at most 4096 UTF-8 bytes");
        }
        synchronized (nativeLock) {
            // The playlist identity adds the transport id and connection generation, and sends the
            // session and playback ids as UTF-8 bytes; all of them come from the request.
            int status = nativeCompletePlaylistRequest(
                    requireHandle(),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    utf8(request.getRuntimeSessionId()),
                    request.getSessionRuntimeGeneration(),
                    utf8(request.getRuntimePlaybackId()),
                    request.getPlaybackRuntimeGeneration(),
                    request.getOperationId(),
                    request.getOperationBodyHash(),
                    request.getRequestId(),
                    result,
                    utf8(safeDiagnosticMessage));
            recordOperation("playlistRequestComplete", status);
            throwIfError(status, "playlistRequestComplete");
            // Not wrapped in a try block; an owner exception reaches the caller after native code
            // has completed the request.
            endpointOwner.onPlaylistRequestCompleted(
                    this,
                    request.getRendererId(),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    request.getRuntimeSessionId(),
                    request.getSessionRuntimeGeneration(),
                    request.getRuntimePlaybackId(),
                    request.getPlaybackRuntimeGeneration(),
                    request.getOperationId(),
                    request.getRequestId(),
                    request.getAction(),
                    result);
        }
    }

    public void notifyPlaylistProjection(
            QuickCastDlnaPlaylistRequest request,
            long expectedPlaylistRevision,
            QuickCastDlnaPlaylistProjection projection) {
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException("playlist request belongs to another DLNA Manager");
        }
        if (request.getPlaybackRuntimeGeneration() <= 0) {
            throw new IllegalArgumentException("playlist projection requires a playback-bound request");
        }
        if (!QuickCastBuildFlags.isDlnaPlaylistCompiled()) {
            recordOperation(
                    "playlistRendererNotify",
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED);
            throwIfError(
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED,
                    "playlistRendererNotify");
        }
        // Unlike the completion, stop and select methods, this accepts revision 0; only negative
        // values are refused.
        if (expectedPlaylistRevision < 0) {
            throw new IllegalArgumentException(
                    "expectedPlaylistRevision must be non-negative");
        }
        Objects.requireNonNull(projection, "projection");
        synchronized (nativeLock) {
            // Sends the expected revision and the projection's fields; the operation id is not
            // passed to native code here, only to the owner afterwards.
            int status = nativeNotifyPlaylistProjection(
                    requireHandle(),
                    utf8(request.getRendererId()),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    utf8(request.getRuntimeSessionId()),
                    request.getSessionRuntimeGeneration(),
                    utf8(request.getRuntimePlaybackId()),
                    request.getPlaybackRuntimeGeneration(),
                    expectedPlaylistRevision,
                    projection.getFields(),
                    projection.getTransportState(),
                    projection.getPositionMs(),
                    projection.getDurationMs(),
                    projection.getSpeedMilli(),
                    projection.getVolumePercent());
            recordOperation("playlistRendererNotify", status);
            throwIfError(status, "playlistRendererNotify");
            endpointOwner.onPlaylistProjection(
                    this,
                    request.getRendererId(),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    request.getRuntimeSessionId(),
                    request.getSessionRuntimeGeneration(),
                    request.getRuntimePlaybackId(),
                    request.getPlaybackRuntimeGeneration(),
                    request.getOperationId(),
                    projection);
        }
    }

    public void notifyPlaylistPlaybackCompleted(
            QuickCastDlnaPlaylistRequest request,
            long expectedPlaylistRevision) {
        // Argument errors are checked before the compiled-feature check, so they surface even in
        // builds without playlist support.
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException(
                    "playlist request belongs to another DLNA Manager");
        }
        if (request.getPlaybackRuntimeGeneration() <= 0) {
            throw new IllegalArgumentException(
                    "playlist playback completion requires a playback-bound request");
        }
        // The revision must be at least 1, while notifyPlaylistProjection also accepts 0.
        if (expectedPlaylistRevision <= 0) {
            throw new IllegalArgumentException(
                    "expectedPlaylistRevision must be positive");
        }
        if (!QuickCastBuildFlags.isDlnaPlaylistCompiled()) {
            recordOperation(
                    "playlistPlaybackComplete",
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED);
            throwIfError(
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED,
                    "playlistPlaybackComplete");
        }
        synchronized (nativeLock) {
            int status = nativeNotifyPlaylistPlaybackCompleted(
                    requireHandle(),
                    utf8(request.getRendererId()),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    utf8(request.getRuntimeSessionId()),
                    request.getSessionRuntimeGeneration(),
                    utf8(request.getRuntimePlaybackId()),
                    request.getPlaybackRuntimeGeneration(),
                    expectedPlaylistRevision);
            recordOperation("playlistPlaybackComplete", status);
            throwIfError(status, "playlistPlaybackComplete");
            // The owner is told only after native code has accepted the completion for that
            // revision.
            endpointOwner.onPlaylistPlaybackCompleted(
                    this,
                    request.getRendererId(),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    request.getRuntimeSessionId(),
                    request.getSessionRuntimeGeneration(),
                    request.getRuntimePlaybackId(),
                    request.getPlaybackRuntimeGeneration(),
                    request.getOperationId());
        }
    }

    /**
     * Notifies the native runtime that playlist playback stopped at
     * {@code expectedPlaylistRevision}.
     */
    public void notifyPlaylistPlaybackStopped(
            QuickCastDlnaPlaylistRequest request,
            long expectedPlaylistRevision) {
        // Same checks in the same order as notifyPlaylistPlaybackCompleted: ownership, playback
        // binding, positive revision, then compiled feature.
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException(
                    "playlist request belongs to another DLNA Manager");
        }
        if (request.getPlaybackRuntimeGeneration() <= 0) {
            throw new IllegalArgumentException(
                    "playlist playback stop requires a playback-bound request");
        }
        if (expectedPlaylistRevision <= 0) {
            throw new IllegalArgumentException(
                    "expectedPlaylistRevision must be positive");
        }
        if (!QuickCastBuildFlags.isDlnaPlaylistCompiled()) {
            recordOperation(
                    "playlistPlaybackStop",
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED);
            throwIfError(
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED,
                    "playlistPlaybackStop");
        }
        synchronized (nativeLock) {
            int status = nativeNotifyPlaylistPlaybackStopped(
                    requireHandle(),
                    utf8(request.getRendererId()),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    utf8(request.getRuntimeSessionId()),
                    request.getSessionRuntimeGeneration(),
                    utf8(request.getRuntimePlaybackId()),
                    request.getPlaybackRuntimeGeneration(),
                    expectedPlaylistRevision);
            recordOperation("playlistPlaybackStop", status);
            throwIfError(status, "playlistPlaybackStop");
            // Runs only after native code accepted the stop; an owner exception reaches the
            // caller.
            endpointOwner.onPlaylistPlaybackStopped(
                    this,
                    request.getRendererId(),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    request.getRuntimeSessionId(),
                    request.getSessionRuntimeGeneration(),
                    request.getRuntimePlaybackId(),
                    request.getPlaybackRuntimeGeneration(),
                    request.getOperationId());
        }
    }

    /** Notifies the native Runtime that the host selected one playlist item. */
    public void selectPlaylistItem(
            QuickCastDlnaPlaylistRequest request,
            long expectedPlaylistRevision,
            String itemId) {
        Objects.requireNonNull(request, "request");
        if (!request.isOwnedBy(this)) {
            throw new IllegalArgumentException(
                    "playlist request belongs to another DLNA Manager");
        }
        if (request.getPlaybackRuntimeGeneration() <= 0) {
            throw new IllegalArgumentException(
                    "playlist item selection requires a playback-bound request");
        }
        if (expectedPlaylistRevision <= 0) {
            throw new IllegalArgumentException(
                    "expectedPlaylistRevision must be positive");
        }
        Objects.requireNonNull(itemId, "itemId");
        // itemId must be 1..255 UTF-8 bytes with no NUL. For example, 128 copies of a two-byte
        // character give 256 bytes and fail. The encoded bytes are reused for the native call.
        byte[] itemIdBytes = utf8(itemId);
        if (itemIdBytes.length == 0
                || itemIdBytes.length > 255
                || itemId.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(
                    "itemId must contain 1..255 UTF-8 bytes and no NUL");
        }
        if (!QuickCastBuildFlags.isDlnaPlaylistCompiled()) {
            recordOperation(
                    "playlistSelectItem",
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED);
            throwIfError(
                    QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED,
                    "playlistSelectItem");
        }
        synchronized (nativeLock) {
            // Only native state changes here; unlike the other playlist calls, no owner callback
            // follows.
            int status = nativeSelectPlaylistItem(
                    requireHandle(),
                    utf8(request.getRendererId()),
                    request.getRendererGeneration(),
                    request.getRuntimeTransportId(),
                    request.getConnectionGeneration(),
                    utf8(request.getRuntimeSessionId()),
                    request.getSessionRuntimeGeneration(),
                    utf8(request.getRuntimePlaybackId()),
                    request.getPlaybackRuntimeGeneration(),
                    expectedPlaylistRevision,
                    itemIdBytes);
            recordOperation("playlistSelectItem", status);
            throwIfError(status, "playlistSelectItem");
        }
    }

    /** Returns the latest Manager/Renderer diagnostics snapshot. */
    public QuickCastDlnaManagerDiagnostics getDiagnostics() {
        // Copies the counters and renderer list under diagnosticsLock, then builds renderer
        // diagnostics and asks the owner for counts outside it. Slow renderer or owner code
        // therefore cannot block threads that are recording operations.
        int lifecycleState;
        long updatedAtElapsedMs;
        long dispatchedRequests;
        long acceptedRequests;
        long rejectedRequests;
        long completedRequests;
        long notifications;
        long operationFailures;
        String operation;
        int status;
        List<QuickCastDlnaRenderer> renderers;
        synchronized (diagnosticsLock) {
            lifecycleState = diagnosticLifecycleState;
            updatedAtElapsedMs = diagnosticsUpdatedAtElapsedMs;
            dispatchedRequests = dispatchedRequestCount;
            acceptedRequests = acceptedRequestCount;
            rejectedRequests = rejectedRequestCount;
            completedRequests = completedRequestCount;
            notifications = notificationCount;
            operationFailures = operationFailureCount;
            operation = lastOperation;
            status = lastStatus;
            renderers = new ArrayList<>(diagnosticRenderers.values());
        }
        List<QuickCastDlnaRendererDiagnostics> rendererDiagnostics = new ArrayList<>();
        boolean playlistRuntimeEnabled = false;
        for (QuickCastDlnaRenderer renderer : renderers) {
            // Becomes true as soon as any listed renderer has playlist compatibility; with no
            // renderers it stays false.
            playlistRuntimeEnabled |= renderer.isPlaylistCompatibilityEnabled();
            rendererDiagnostics.add(renderer.getDiagnostics());
        }
        // isHeld reports whether the lock is currently acquired; a null lock reports false.
        WifiManager.MulticastLock lock = multicastLock;
        return new QuickCastDlnaManagerDiagnostics(
                lifecycleState,
                runtimeConfig.getBindAddress(),
                runtimeConfig.getBindInterface(),
                runtimeConfig.getMaxRenderers(),
                endpointOwner.getActiveSessionCount(this),
                endpointOwner.getActivePlaybackCount(this),
                lock != null && lock.isHeld(),
                createdAtElapsedMs,
                updatedAtElapsedMs,
                dispatchedRequests,
                acceptedRequests,
                rejectedRequests,
                completedRequests,
                notifications,
                operationFailures,
                operation,
                status,
                QuickCastBuildFlags.isDlnaPlaylistCompiled(),
                playlistRuntimeEnabled,
                rendererDiagnostics);
    }

    @Override
    public QuickCastReceiverIdentity getIdentity() {
        return receiverIdentity;
    }

    @Override
    public QuickCastReceiverSnapshot getSnapshot() {
        return endpointOwner.getReceiverSnapshot(this);
    }

    /**
     * Terminal status comes from the owner's snapshot, not from nativeHandle; isDestroyed is the
     * handle-based check.
     */
    @Override
    public boolean isTerminal() {
        return getSnapshot().isTerminal();
    }

    /** Returns whether the native runtime handle has been released. */
    public boolean isDestroyed() {
        // Takes nativeLock so it waits for a teardown in progress instead of reading the handle
        // mid-way.
        synchronized (nativeLock) {
            return nativeHandle == 0;
        }
    }

    /** Compatibility alias for {@link #stop()}. */
    public void destroy() {
        // Shares stop's once-only guard, so mixing destroy, close and stop still tears down only
        // once.
        stop();
    }

    /** Compatibility alias for {@link #stop()}. */
    @Override
    public void close() {
        stop();
    }

    /**
     * Returns the first failing status from stop, multicast release and destroy, and treats
     * INVALID_STATE from nativeStop as success. For example, stop 0 with destroy 5 returns 5, and
     * stop INVALID_STATE with destroy 0 returns 0. Every step runs even after an earlier one
     * failed.
     */
    private int terminateNative() {
        synchronized (nativeLock) {
            // Already destroyed or never created: there is nothing to tear down, and status 0 is
            // reported.
            if (nativeHandle == 0) {
                return 0;
            }
            int status = 0;
            setLifecycleState(QuickCastDlnaConstants.RuntimeState.STOPPING);
            try {
                int stopStatus = nativeStop(nativeHandle);
                recordOperation("runtimeStop", stopStatus);
                // INVALID_STATE from nativeStop is recorded but does not count as a failure of the
                // whole teardown.
                if (stopStatus != 0
                        && stopStatus != QuickCastDlnaConstants.Status.INVALID_STATE) {
                    status = stopStatus;
                }
            } catch (RuntimeException | LinkageError nativeFailure) {
                recordOperation("runtimeStop", QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                status = QuickCastDlnaConstants.Status.INTERNAL_ERROR;
            }
            try {
                releaseMulticastLock();
            } catch (RuntimeException lockFailure) {
                recordOperation(
                        "runtimeReleaseMulticastLock",
                        QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                if (status == 0) {
                    status = QuickCastDlnaConstants.Status.INTERNAL_ERROR;
                }
            }
            try {
                // Destroy runs even when stop or the lock release failed. Its status counts only
                // if nothing earlier failed.
                int destroyStatus = nativeDestroy(nativeHandle);
                recordOperation("runtimeDestroy", destroyStatus);
                if (status == 0 && destroyStatus != 0) {
                    status = destroyStatus;
                }
            } catch (RuntimeException | LinkageError destroyFailure) {
                recordOperation("runtimeDestroy", QuickCastDlnaConstants.Status.INTERNAL_ERROR);
                if (status == 0) {
                    status = QuickCastDlnaConstants.Status.INTERNAL_ERROR;
                }
            }
            // Zeroed whatever the outcome, so requireHandle refuses every later call.
            nativeHandle = 0;
            setLifecycleState(status == 0
                    ? QuickCastDlnaConstants.RuntimeState.DESTROYED
                    : QuickCastDlnaConstants.RuntimeState.STOPPED);
            // Renderers are taken out of the map under diagnosticsLock and told of the destruction
            // outside it.
            List<QuickCastDlnaRenderer> renderersToClose;
            synchronized (diagnosticsLock) {
                renderersToClose = new ArrayList<>(diagnosticRenderers.values());
                diagnosticRenderers.clear();
                touchDiagnosticsLocked();
            }
            for (QuickCastDlnaRenderer renderer : renderersToClose) {
                renderer.recordManagerDestroyed();
            }
            // Frees the active slot only while this manager still holds it.
            ACTIVE_ENDPOINT_MANAGER.compareAndSet(this, null);
            return status;
        }
    }

    /**
     * Cleanup used only by startForEndpoint. Errors from nativeDestroy and the lock release are
     * swallowed, so the original start failure is the one rethrown.
     */
    private void destroyAfterStartFailure() {
        synchronized (nativeLock) {
            long handle = nativeHandle;
            if (handle == 0) {
                return;
            }
            try {
                nativeDestroy(handle);
            } catch (RuntimeException | LinkageError ignored) {
            }
            nativeHandle = 0;
            try {
                releaseMulticastLock();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void notifyEndpointTerminated(int status) {
        // Separate from terminationStarted, so the owner hears the termination once even if this
        // is ever reached again.
        if (!terminationNotified.compareAndSet(false, true)) {
            return;
        }
        try {
            endpointOwner.onManagerTerminated(this, status);
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA Endpoint termination callback failed", callbackFailure);
        }
    }

    /**
     * Reads nativeHandle without locking; every caller in this class holds nativeLock, so the
     * value cannot change under them.
     */
    private long requireHandle() {
        long handle = nativeHandle;
        if (handle == 0) {
            throw new QuickCastDlnaException(
                    QuickCastDlnaConstants.Status.INVALID_STATE,
                    "useDestroyedRuntime");
        }
        return handle;
    }

    /**
     * Rejects null and renderers that belong to another manager, before any native call uses the
     * renderer's generation.
     */
    private void checkRenderer(QuickCastDlnaRenderer renderer) {
        Objects.requireNonNull(renderer, "renderer");
        if (!renderer.isOwnedBy(this)) {
            throw new IllegalArgumentException("renderer belongs to another DLNA Manager");
        }
    }

    /**
     * Returns true only when this call acquired the lock; a null lock or one already held gives
     * false. An acquire failure becomes IllegalStateException, which startNative logs before
     * restoring the state and rethrowing.
     */
    private boolean acquireMulticastLock() {
        WifiManager.MulticastLock lock = multicastLock;
        if (lock == null || lock.isHeld()) {
            return false;
        }
        try {
            lock.acquire();
            return true;
        } catch (RuntimeException error) {
            throw new IllegalStateException("unable to acquire Wi-Fi multicast lock", error);
        }
    }

    /**
     * Releases only while held, so calling it after a release does nothing.
     */
    private void releaseMulticastLock() {
        WifiManager.MulticastLock lock = multicastLock;
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    /**
     * Handles ordinary control requests passed in by the native runtime. Returns SHUTTING_DOWN
     * when the gate is closed; INVALID_REQUEST for a bad identity or bad ids, a null owner context
     * or a failing handler; and the handler's own result otherwise.
     */
    private int onNativeRequest(
            long rendererGeneration,
            long requestId,
            long operationId,
            long operationBodyHash,
            long protocolSequence,
            long deadlineMonotonicNs,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            int action,
            byte[] rendererId,
            byte[] sessionId,
            byte[] playbackId,
            byte[] controllerKey,
            byte[] uri,
            byte[] metadata,
            byte[] userAgent,
            long seekPositionMs,
            int volume,
            boolean mute) {
        if (!acceptingNativeRequests) {
            return QuickCastDlnaConstants.DispatchResult.SHUTTING_DOWN;
        }
        String actualRendererId = utf8(rendererId);
        String actualSessionId = utf8(sessionId);
        String actualPlaybackId = utf8(playbackId);
        // A non-positive request id, operation id, sequence or deadline, or a zero body hash, is
        // refused before the owner is asked, so no rejection callback is sent for it.
        if (!hasValidNativeSessionPlaybackIdentity(
                actualRendererId,
                rendererGeneration,
                actualSessionId,
                sessionRuntimeGeneration,
                actualPlaybackId,
                playbackRuntimeGeneration)
                || requestId <= 0
                || operationId <= 0
                || operationBodyHash == 0
                || protocolSequence <= 0
                || deadlineMonotonicNs <= 0) {
            return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
        QuickCastDlnaRequest request;
        try {
            // The owner binds the native identity to an event context. A null answer or an
            // exception means the request is not accepted, and the owner is told through
            // onRequestRejected.
            QuickCastEventContext context = endpointOwner.onRequestIdentity(
                    this,
                    actualRendererId,
                    rendererGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    operationId,
                    requestId,
                    protocolSequence);
            if (context == null) {
                notifyRequestRejected(
                        actualRendererId,
                        rendererGeneration,
                        actualSessionId,
                        sessionRuntimeGeneration,
                        actualPlaybackId,
                        playbackRuntimeGeneration,
                        operationId,
                        requestId,
                        action);
                return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
            // The remaining byte arrays are decoded only here; null or empty ones become empty
            // strings.
            request = new QuickCastDlnaRequest(
                    this,
                    context,
                    rendererGeneration,
                    requestId,
                    operationId,
                    operationBodyHash,
                    protocolSequence,
                    deadlineMonotonicNs,
                    sessionRuntimeGeneration,
                    playbackRuntimeGeneration,
                    action,
                    actualRendererId,
                    actualSessionId,
                    actualPlaybackId,
                    utf8(controllerKey),
                    utf8(uri),
                    utf8(metadata),
                    utf8(userAgent),
                    seekPositionMs,
                    volume,
                    mute);
        } catch (RuntimeException identityFailure) {
            Log.e(TAG, "DLNA request identity validation failed", identityFailure);
            notifyRequestRejected(
                    actualRendererId,
                    rendererGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    operationId,
                    requestId,
                    action);
            return QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
        int dispatchResult;
        try {
            dispatchResult = requestHandler.onRequest(request);
            // Clamps handler results into the DispatchResult range; for example, -1 becomes
            // INVALID_REQUEST.
            if (dispatchResult < 0
                    || dispatchResult > QuickCastDlnaConstants.DispatchResult.SHUTTING_DOWN) {
                dispatchResult = QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
            }
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA request handler failed", callbackFailure);
            dispatchResult = QuickCastDlnaConstants.DispatchResult.INVALID_REQUEST;
        }
        // Every non-zero result is reported to the owner as a rejection, including SHUTTING_DOWN
        // returned by the handler.
        if (dispatchResult != 0) {
            notifyRequestRejected(request);
        }
        // Recorded for every request object that reached the handler, whether accepted or not.
        recordDispatch(request, dispatchResult);
        return dispatchResult;
    }

    private void notifyRequestRejected(QuickCastDlnaRequest request) {
        notifyRequestRejected(
                request.getRendererId(),
                request.getRendererGeneration(),
                request.getRuntimeSessionId(),
                request.getSessionRuntimeGeneration(),
                request.getRuntimePlaybackId(),
                request.getPlaybackRuntimeGeneration(),
                request.getOperationId(),
                request.getRequestId(),
                request.getAction());
    }

    /**
     * Keeps an owner exception away from the native caller by logging it instead.
     */
    private void notifyRequestRejected(
            String rendererId,
            long rendererGeneration,
            String sessionId,
            long sessionRuntimeGeneration,
            String playbackId,
            long playbackRuntimeGeneration,
            long operationId,
            long requestId,
            int action) {
        try {
            endpointOwner.onRequestRejected(
                    this,
                    rendererId,
                    rendererGeneration,
                    sessionId,
                    sessionRuntimeGeneration,
                    playbackId,
                    playbackRuntimeGeneration,
                    operationId,
                    requestId,
                    action);
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA request rejection identity callback failed", callbackFailure);
        }
    }

    /**
     * Ignored after stop, or when the identity fails the shared consistency check. Otherwise it is
     * forwarded to the owner, with failures logged; reason is passed through unchanged.
     */
    private void onNativeIdentityExpired(
            long rendererGeneration,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            int reason,
            byte[] rendererId,
            byte[] sessionId,
            byte[] playbackId) {
        if (!acceptingNativeRequests) {
            return;
        }
        String actualRendererId = utf8(rendererId);
        String actualSessionId = utf8(sessionId);
        String actualPlaybackId = utf8(playbackId);
        if (!hasValidNativeSessionPlaybackIdentity(
                actualRendererId,
                rendererGeneration,
                actualSessionId,
                sessionRuntimeGeneration,
                actualPlaybackId,
                playbackRuntimeGeneration)) {
            return;
        }
        try {
            endpointOwner.onIdentityExpired(
                    this,
                    actualRendererId,
                    rendererGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    reason);
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA identity expiration callback failed", callbackFailure);
        }
    }

    /**
     * Playlist version of onNativeRequest, with extra checks on the transport id, connection
     * generation and snapshot revision. With no playlist handler, every request gets
     * INVALID_REQUEST. Outcomes here do not change the dispatch counters.
     */
    private int onNativePlaylistRequest(
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            long operationId,
            long operationBodyHash,
            long requestId,
            long deadlineMonotonicNs,
            long snapshotRevision,
            int action,
            int optionKind,
            byte[] rendererId,
            byte[] sessionId,
            byte[] playbackId,
            byte[] itemId,
            byte[] title,
            byte[] uri,
            byte[] userAgent,
            long durationMs,
            int speedMilli,
            long positionMs,
            int volumePercent,
            byte[] optionParametersJson) {
        if (!acceptingNativeRequests) {
            return QuickCastDlnaPlaylistConstants.DispatchResult.SHUTTING_DOWN;
        }
        QuickCastDlnaPlaylistRequestHandler handler =
                playlistRequestHandler;
        if (handler == null) {
            return QuickCastDlnaPlaylistConstants.DispatchResult.INVALID_REQUEST;
        }
        String actualRendererId = utf8(rendererId);
        String actualSessionId = utf8(sessionId);
        String actualPlaybackId = utf8(playbackId);
        // snapshotRevision may be 0; the other ids and the deadline must be positive, and the body
        // hash non-zero.
        if (!hasValidNativeSessionPlaybackIdentity(
                actualRendererId,
                rendererGeneration,
                actualSessionId,
                sessionRuntimeGeneration,
                actualPlaybackId,
                playbackRuntimeGeneration)
                || runtimeTransportId <= 0
                || connectionGeneration <= 0
                || operationId <= 0
                || operationBodyHash == 0
                || requestId <= 0
                || deadlineMonotonicNs <= 0
                || snapshotRevision < 0) {
            return QuickCastDlnaPlaylistConstants.DispatchResult.INVALID_REQUEST;
        }
        QuickCastDlnaPlaylistRequest request;
        try {
            QuickCastEventContext context = endpointOwner.onPlaylistRequestIdentity(
                    this,
                    actualRendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    operationId,
                    requestId,
                    action);
            if (context == null) {
                notifyPlaylistRequestRejected(
                        actualRendererId,
                        rendererGeneration,
                        runtimeTransportId,
                        connectionGeneration,
                        actualSessionId,
                        sessionRuntimeGeneration,
                        actualPlaybackId,
                        playbackRuntimeGeneration,
                        operationId,
                        requestId,
                        action);
                return QuickCastDlnaPlaylistConstants.DispatchResult.INVALID_REQUEST;
            }
            // optionParametersJson is decoded to a string but not parsed here.
            request = new QuickCastDlnaPlaylistRequest(
                    this,
                    context,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    operationId,
                    operationBodyHash,
                    requestId,
                    deadlineMonotonicNs,
                    snapshotRevision,
                    action,
                    optionKind,
                    actualRendererId,
                    utf8(itemId),
                    utf8(title),
                    utf8(uri),
                    utf8(userAgent),
                    durationMs,
                    speedMilli,
                    positionMs,
                    volumePercent,
                    utf8(optionParametersJson));
        } catch (RuntimeException identityFailure) {
            Log.e(TAG, "DLNA playlist request identity validation failed",
                    identityFailure);
            notifyPlaylistRequestRejected(
                    actualRendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    operationId,
                    requestId,
                    action);
            return QuickCastDlnaPlaylistConstants.DispatchResult.INVALID_REQUEST;
        }
        int result;
        try {
            result = handler.onRequest(request);
            // Clamped to the playlist DispatchResult range; out-of-range results and thrown
            // exceptions become INVALID_REQUEST and are reported as rejected.
            if (result < 0
                    || result > QuickCastDlnaPlaylistConstants.DispatchResult.SHUTTING_DOWN) {
                result = QuickCastDlnaPlaylistConstants.DispatchResult.INVALID_REQUEST;
            }
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA playlist request handler failed", callbackFailure);
            result = QuickCastDlnaPlaylistConstants.DispatchResult.INVALID_REQUEST;
        }
        if (result != 0) {
            notifyPlaylistRequestRejected(request);
        }
        return result;
    }

    /**
     * Delivers playlist state pushes to the playlist handler; nothing goes back to native code. An
     * invalid identity or a null owner context drops the push silently. A snapshot parse error, a
     * revision mismatch or a handler exception is logged and also drops it.
     */
    private void onNativePlaylistNotification(
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            long operationId,
            long operationBodyHash,
            long playlistRevision,
            int pushKind,
            byte[] rendererId,
            byte[] sessionId,
            byte[] playbackId,
            byte[] messageId,
            byte[] snapshotJson) {
        if (!acceptingNativeRequests) {
            return;
        }
        QuickCastDlnaPlaylistRequestHandler handler =
                playlistRequestHandler;
        if (handler == null) {
            return;
        }
        try {
            String actualRendererId = utf8(rendererId);
            String actualSessionId = utf8(sessionId);
            String actualPlaybackId = utf8(playbackId);
            if (!hasValidNativeSessionPlaybackIdentity(
                    actualRendererId,
                    rendererGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration)
                    || runtimeTransportId <= 0
                    || connectionGeneration <= 0
                    || operationId <= 0
                    || operationBodyHash == 0
                    || playlistRevision <= 0) {
                return;
            }
            QuickCastDlnaPlaylistSnapshot snapshot =
                    QuickCastDlnaPlaylistSnapshot.fromCanonicalJson(snapshotJson);
            // For example, a snapshot with revision 7 delivered for playlistRevision 8 is refused
            // with JSONException and logged.
            if (snapshot.getRevision() != playlistRevision) {
                throw new JSONException(
                        "playlist notification revision mismatch");
            }
            // The owner receives the transport state from the parsed snapshot, so parsing and the
            // revision check must come before this call.
            QuickCastEventContext context =
                    endpointOwner.onPlaylistNotificationIdentity(
                            this,
                            actualRendererId,
                            rendererGeneration,
                            runtimeTransportId,
                            connectionGeneration,
                            actualSessionId,
                            sessionRuntimeGeneration,
                            actualPlaybackId,
                            playbackRuntimeGeneration,
                            operationId,
                            playlistRevision,
                            snapshot.getTransportState());
            if (context == null) {
                return;
            }
            handler.onNotification(new QuickCastDlnaPlaylistNotification(
                    context,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    actualSessionId,
                    sessionRuntimeGeneration,
                    actualPlaybackId,
                    playbackRuntimeGeneration,
                    operationId,
                    operationBodyHash,
                    playlistRevision,
                    pushKind,
                    actualRendererId,
                    utf8(messageId),
                    snapshot));
        } catch (JSONException | RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA playlist notification rejected", callbackFailure);
        }
    }

    private void notifyPlaylistRequestRejected(
            QuickCastDlnaPlaylistRequest request) {
        notifyPlaylistRequestRejected(
                request.getRendererId(),
                request.getRendererGeneration(),
                request.getRuntimeTransportId(),
                request.getConnectionGeneration(),
                request.getRuntimeSessionId(),
                request.getSessionRuntimeGeneration(),
                request.getRuntimePlaybackId(),
                request.getPlaybackRuntimeGeneration(),
                request.getOperationId(),
                request.getRequestId(),
                request.getAction());
    }

    /**
     * Playlist counterpart of the rejection wrapper: owner exceptions are logged and never reach
     * the native caller.
     */
    private void notifyPlaylistRequestRejected(
            String rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            String sessionId,
            long sessionRuntimeGeneration,
            String playbackId,
            long playbackRuntimeGeneration,
            long operationId,
            long requestId,
            int action) {
        try {
            endpointOwner.onPlaylistRequestRejected(
                    this,
                    rendererId,
                    rendererGeneration,
                    runtimeTransportId,
                    connectionGeneration,
                    sessionId,
                    sessionRuntimeGeneration,
                    playbackId,
                    playbackRuntimeGeneration,
                    operationId,
                    requestId,
                    action);
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA playlist request rejection identity callback failed",
                    callbackFailure);
        }
    }

    /**
     * Returns {status, handle}. The byte arrays carry UTF-8 text. gracefulShutdownMs receives the
     * config's shutdown timeout and sessionIdleMs the controller-session idle timeout.
     */
    private static native long[] nativeCreate(
            QuickCastDlnaManager manager,
            int maxRenderers,
            int maxPendingRequests,
            int maxPendingPerRenderer,
            int requestTimeoutMs,
            int gracefulShutdownMs,
            int sessionIdleMs,
            byte[] bindAddress,
            byte[] bindInterface,
            int httpPort,
            byte[][] profileText,
            int[] profileFormats,
            byte[] iconPng,
            int iconWidth,
            int iconHeight,
            int iconDepth,
            boolean ssdpBroadcastCompatibility,
            boolean logEnabled);

    /**
     * Decodes component and message as UTF-8 and passes them on. With no listener it returns at
     * once, and listener exceptions are logged so they never propagate to the native caller.
     */
    private void onNativeLog(int level, byte[] component, byte[] message) {
        LogListener listener = logListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onLog(level, utf8(component), utf8(message));
        } catch (RuntimeException callbackFailure) {
            Log.e(TAG, "DLNA log listener failed", callbackFailure);
        }
    }

    /**
     * Returns the old state so startNative can restore it after a failed start.
     */
    private int setLifecycleState(int lifecycleState) {
        synchronized (diagnosticsLock) {
            int previous = diagnosticLifecycleState;
            diagnosticLifecycleState = lifecycleState;
            touchDiagnosticsLocked();
            return previous;
        }
    }

    /**
     * Overwrites the last operation and status on every call, so diagnostics show only the most
     * recent one; non-zero statuses are also counted.
     */
    private void recordOperation(String operation, int status) {
        synchronized (diagnosticsLock) {
            lastOperation = operation;
            lastStatus = status;
            if (status != 0) {
                operationFailureCount++;
            }
            touchDiagnosticsLocked();
        }
    }

    /**
     * Per-renderer diagnostics are updated outside diagnosticsLock, and only for a registered
     * renderer whose generation matches; the manager totals are always updated.
     */
    private void recordDispatch(
            QuickCastDlnaRequest request,
            int dispatchResult) {
        QuickCastDlnaRenderer renderer = diagnosticRenderer(
                request.getRendererId(),
                request.getRendererGeneration());
        if (renderer != null) {
            renderer.recordRequest(request, dispatchResult);
        }
        synchronized (diagnosticsLock) {
            dispatchedRequestCount++;
            if (dispatchResult == 0) {
                acceptedRequestCount++;
            } else {
                rejectedRequestCount++;
            }
            touchDiagnosticsLocked();
        }
    }

    /**
     * Returns the registered renderer only when its generation matches. For example, if ID r1 is
     * now at generation 3, a request carrying generation 2 gets null, so updates meant for the old
     * registration never reach the new one.
     */
    private QuickCastDlnaRenderer diagnosticRenderer(
            String rendererId,
            long rendererGeneration) {
        synchronized (diagnosticsLock) {
            QuickCastDlnaRenderer renderer = diagnosticRenderers.get(rendererId);
            if (renderer == null || renderer.getGeneration() != rendererGeneration) {
                return null;
            }
            return renderer;
        }
    }

    /**
     * The caller must hold diagnosticsLock, as every call site here does.
     */
    private void touchDiagnosticsLocked() {
        diagnosticsUpdatedAtElapsedMs = SystemClock.elapsedRealtime();
    }

    /**
     * Element 0 carries the status as a long and is narrowed to int.
     */
    private static int responseStatus(long[] response) {
        if (response == null || response.length == 0) {
            return QuickCastDlnaConstants.Status.INTERNAL_ERROR;
        }
        return (int) response[0];
    }

    /**
     * Status 0 is success; any other value becomes a QuickCastDlnaException carrying the status
     * and the operation name.
     */
    private static void throwIfError(int status, String operation) {
        if (status != 0) {
            throw new QuickCastDlnaException(status, operation);
        }
    }

    /**
     * Null becomes an empty array, so native code always receives a non-null array.
     */
    private static byte[] utf8(String value) {
        return value == null ? new byte[0] : value.getBytes(QuickCastCharsets.UTF_8);
    }

    /**
     * Null and empty arrays both decode to the empty string, which the identity check treats as a
     * missing ID.
     */
    private static String utf8(byte[] value) {
        return value == null || value.length == 0
                ? ""
                : new String(value, QuickCastCharsets.UTF_8);
    }

    /**
     * Renderer and session IDs must be non-empty with positive generations. Playback is optional
     * but all or nothing: generation 0 with an empty ID passes, and generation 4 with ID p1
     * passes. Generation 4 with an empty ID, or generation 0 with ID p1, fails.
     */
    private static boolean hasValidNativeSessionPlaybackIdentity(
            String rendererId,
            long rendererGeneration,
            String sessionId,
            long sessionRuntimeGeneration,
            String playbackId,
            long playbackRuntimeGeneration) {
        return !rendererId.isEmpty()
                && rendererGeneration > 0
                && !sessionId.isEmpty()
                && sessionRuntimeGeneration > 0
                && playbackRuntimeGeneration >= 0
                && (playbackRuntimeGeneration == 0) == playbackId.isEmpty();
    }

    /**
     * Ten text fields in a fixed order; native code receives them as one positional array, so the
     * order must match its expectations.
     */
    private static byte[][] nativeProfileText(QuickCastDlnaDeviceProfile profile) {
        return new byte[][] {
                utf8(profile.getManufacturer()),
                utf8(profile.getManufacturerUrl()),
                utf8(profile.getModelDescription()),
                utf8(profile.getModelName()),
                utf8(profile.getModelNumber()),
                utf8(profile.getModelUrl()),
                utf8(profile.getPlatformToken()),
                utf8(profile.getPlatformVersion()),
                utf8(profile.getImplementationProduct()),
                utf8(profile.getImplementationVersion())
        };
    }

    /**
     * One code per media format, in list order; an empty list gives an empty array.
     */
    private static int[] nativeProfileFormats(QuickCastDlnaDeviceProfile profile) {
        List<QuickCastDlnaMediaFormat> formats = profile.getMediaFormats();
        int[] codes = new int[formats.size()];
        for (int index = 0; index < formats.size(); index++) {
            codes[index] = formats.get(index).getCode();
        }
        return codes;
    }

    /**
     * Holds the flattened arguments for nativeAddRendererWithPlaylist, where text becomes identity
     * and endpoint becomes numbers.
     */
    private static final class NativePlaylistConfig {
        final byte[][] text;
        final int[] endpoint;
        final long maxBytesPerWindow;
        final byte[][] codecText;
        final int[] codecDimensions;

        private NativePlaylistConfig(byte[][] text, int[] endpoint,
                                     long maxBytesPerWindow,
                                     byte[][] codecText,
                                     int[] codecDimensions) {
            this.text = text;
            this.endpoint = endpoint;
            this.maxBytesPerWindow = maxBytesPerWindow;
            this.codecText = codecText;
            this.codecDimensions = codecDimensions;
        }

        static NativePlaylistConfig from(QuickCastDlnaPlaylistConfig config) {
            QuickCastDlnaPlaylistCapabilities capabilities = config.getCapabilities();
            // Eleven entries in positional order: the first two are left empty and the remaining
            // nine are capability strings.
            byte[][] text = new byte[][] {
                    new byte[0],
                    new byte[0],
                    utf8(capabilities.getName()),
                    utf8(capabilities.getPlatform()),
                    utf8(capabilities.getPackageName()),
                    utf8(capabilities.getCpu()),
                    utf8(capabilities.getAppName()),
                    utf8(capabilities.getAppVersion()),
                    utf8(capabilities.getOsVersion()),
                    utf8(capabilities.getDeviceModel()),
                    utf8(capabilities.getDeviceBrand())
            };
            // Seventeen ints in a fixed order: fourteen settings from the config, with booleans as
            // 1 or 0, followed by capability width, height and fps.
            int[] endpoint = new int[] {
                    config.getPreferredPort(),
                    config.isFallbackToEphemeral() ? 1 : 0,
                    config.getHandshakeTimeoutMs(),
                    config.getFrameTimeoutMs(),
                    config.getIdleTimeoutMs(),
                    config.getWriteTimeoutMs(),
                    config.getHostTimeoutMs(),
                    config.getShutdownTimeoutMs(),
                    config.getRateWindowMs(),
                    config.getMaxFramesPerWindow(),
                    config.getWriterQueueCapacity(),
                    config.getReplayCapacity(),
                    config.getPeerPrefixLength(),
                    config.isLoopbackAllowed() ? 1 : 0,
                    capabilities.getWidth(),
                    capabilities.getHeight(),
                    capabilities.getFps()
            };
            List<QuickCastDlnaPlaylistCodecCapability> codecs =
                    capabilities.getCodecs();
            // Two strings and three ints per codec. For example, with two codecs codecText has 4
            // entries and codecDimensions 6, and the second codec's fps sits at index 5.
            byte[][] codecText = new byte[codecs.size() * 2][];
            int[] codecDimensions = new int[codecs.size() * 3];
            for (int index = 0; index < codecs.size(); index++) {
                QuickCastDlnaPlaylistCodecCapability codec = codecs.get(index);
                codecText[index * 2] = utf8(codec.getMimeType());
                codecText[index * 2 + 1] = utf8(codec.getCodecs());
                codecDimensions[index * 3] = codec.getWidth();
                codecDimensions[index * 3 + 1] = codec.getHeight();
                codecDimensions[index * 3 + 2] = codec.getFps();
            }
            return new NativePlaylistConfig(
                    text,
                    endpoint,
                    config.getMaxBytesPerWindow(),
                    codecText,
                    codecDimensions);
        }
    }

    /**
     * Returns {status, generation}, which addRenderer checks as with nativeCreate.
     */
    private static native long[] nativeAddRenderer(
            long handle,
            byte[] rendererId,
            byte[] friendlyName,
            byte[] udn);

    /**
     * Returns at least {status, generation}; while RUNNING, addRenderer also needs elements 2 to 5
     * to pass hasValidPlaylistAdvertisement.
     */
    private static native long[] nativeAddRendererWithPlaylist(
            long handle,
            byte[] rendererId,
            byte[] friendlyName,
            byte[] udn,
            int profile,
            byte[] platformVersion,
            byte[][] identity,
            int[] numbers,
            long maxBytesPerWindow,
            byte[][] codecText,
            int[] codecDimensions);

    private static native int nativeSetDiscoveryIpFilterEnabled(long handle, boolean enabled);

    private static native int nativeAddAllowedDiscoveryIp(long handle, byte[] ip);

    private static native int nativeRemoveAllowedDiscoveryIp(long handle, byte[] ip);

    /**
     * Shared by both notifyRenderer overloads; the renderer-level one passes 0 for the session and
     * playback generations.
     */
    private static native int nativeNotifyRenderer(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            long revision,
            long fields,
            int transportState,
            long positionMs,
            long durationMs,
            int volume,
            boolean mute,
            byte[] uri);

    private static native int nativeUpdateRendererFriendlyName(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            byte[] friendlyName);

    /**
     * Each lifecycle call returns a status with 0 meaning success. terminateNative calls stop,
     * releases the multicast lock, then calls destroy.
     */
    private static native int nativeStart(long handle);

    private static native int nativeStop(long handle);

    private static native int nativeDestroy(long handle);

    private static native int nativeRemoveRenderer(
            long handle,
            byte[] rendererId,
            long rendererGeneration);

    /**
     * Receives the flattened ProjectionArguments; when no projection was given the flag is false
     * and the values are zero with an empty uri.
     */
    private static native int nativeCompleteRequest(
            long handle,
            long rendererGeneration,
            long requestId,
            long operationId,
            long operationBodyHash,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            int result,
            byte[] diagnosticMessage,
            boolean projectionPresent,
            long projectionRevision,
            long projectionFields,
            int transportState,
            long positionMs,
            long durationMs,
            int volume,
            boolean mute,
            byte[] uri);

    private static native int nativeCompletePlaylistRequest(
            long handle,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long operationId,
            long operationBodyHash,
            long requestId,
            int result,
            byte[] diagnosticMessage);

    private static native int nativeNotifyPlaylistProjection(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision,
            long fields,
            int transportState,
            long positionMs,
            long durationMs,
            int speedMilli,
            int volumePercent);

    private static native int nativeNotifyPlaylistPlaybackCompleted(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision);

    private static native int nativeNotifyPlaylistPlaybackStopped(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision);

    private static native int nativeSelectPlaylistItem(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision,
            byte[] itemId);

    /**
     * Returns a status that simulatePlaybackCompletion records and throws if non-zero.
     */
    private static native int nativeSimulatePlaybackCompletion(
            long handle, byte[] rendererId, long rendererGeneration);
}
