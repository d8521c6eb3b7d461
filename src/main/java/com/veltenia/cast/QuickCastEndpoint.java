/*
 * Owns, for one process at a time, a DLNA receiver manager and a DLNA discovery lifecycle, and
 * records their state changes in a per-instance EndpointRuntimeRegistry whose dispatcher delivers
 * them to registered listeners. create claims the static ACTIVE slot and installs the discovery
 * observer; close stops discovery and the manager, closes the registry, and releases both.
 * startReceiver moves a receiver record from STARTING to LISTENING, and the dlnaEndpointOwner
 * callbacks feed stop, termination and per-request identity events back in, looked up by manager
 * in two weak maps. Discovery state lives in one atomically swapped InternalDiscoveryHandle, and
 * observer callbacks are ignored unless that handle accepts their runtime generation. The volatile
 * dlnaStopReason is written before a stop and read when termination is reported, so the terminal
 * reason tells owner close apart from a plain stop.
 */
package com.veltenia.cast;

import android.content.Context;
import android.util.Log;

import com.veltenia.cast.dlna.QuickCastDlnaConstants;
import com.veltenia.cast.dlna.QuickCastDlnaException;
import com.veltenia.cast.dlna.QuickCastDlnaManager;
import com.veltenia.cast.dlna.QuickCastDlnaPlaylistProjection;
import com.veltenia.cast.dlna.QuickCastDlnaProjection;
import com.veltenia.cast.dlna.QuickCastDlnaReceiverSpec;
import com.veltenia.cast.endpoint.QuickCastEndpointRuntime;
import com.veltenia.cast.events.QuickCastDiscoveryState;
import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastErrorCode;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastRuntimeStatusCode;
import com.veltenia.cast.events.QuickCastTerminalReason;
import com.veltenia.cast.internal.runtime.DefaultDiscoveryRuntimeAdapter;
import com.veltenia.cast.internal.runtime.DiscoveryRuntimeAdapter;
import com.veltenia.cast.internal.runtime.DiscoveryRuntimeRecord;
import com.veltenia.cast.internal.runtime.DlnaRuntimeIdentityBridge;
import com.veltenia.cast.internal.runtime.EndpointRuntimeRegistry;
import com.veltenia.cast.internal.runtime.QuickCastDiscoveryLifecycleObserver;
import com.veltenia.cast.internal.runtime.ReceiverRuntimeRecord;
import com.veltenia.cast.receiver.QuickCastDiscoveryDeviceListener;
import com.veltenia.cast.receiver.QuickCastDiscoveryListener;
import com.veltenia.cast.receiver.QuickCastPlaybackListener;
import com.veltenia.cast.receiver.QuickCastReceiverListener;
import com.veltenia.cast.receiver.QuickCastReceiverSnapshot;
import com.veltenia.cast.receiver.QuickCastSessionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-scoped owner of discovery and DLNA receiver lifecycle state.
 * <p>
 * Only one endpoint may be active per process until {@link #close()} is
 * performed. Receiver lifecycle, listener registration and discovery state
 * are kept per endpoint instance; discovery callbacks are accepted only for
 * the current runtime generation.
 * </p>
 */
public final class QuickCastEndpoint {
    /**
     * Process-wide slot for the active endpoint. create fills it with compareAndSet(null,
     * endpoint), and close and a failed create release it with compareAndSet(this, null), so an
     * older endpoint can never clear a newer one's claim.
     */
    private static final AtomicReference<QuickCastEndpoint> ACTIVE =
            new AtomicReference<>();

    /**
     * The application context when the given context has one, otherwise the context passed to
     * create; handed to QuickCast.initialize and to every DLNA manager start.
     */
    private final Context applicationContext;
    private final QuickCastEndpointOptions options;
    /**
     * Created per instance in the constructor. It supplies the instance id, the receiver and
     * discovery records, their state transitions and the listener dispatcher. close releases it,
     * and so does a failed create.
     */
    private final EndpointRuntimeRegistry registry;
    /**
     * The single adapter this endpoint starts and stops discovery through; the same instance is
     * also given to each InternalDiscoveryHandle it creates.
     */
    private final DiscoveryRuntimeAdapter discoveryAdapter =
            new DefaultDiscoveryRuntimeAdapter();
    /**
     * Current discovery handle, or null. startDiscovery swaps a new handle in by compareAndSet,
     * and finishDiscovery clears it only while it still holds the handle that was finished, so a
     * stale finish leaves a newer handle in place.
     */
    private final AtomicReference<InternalDiscoveryHandle> discoveryHandle =
            new AtomicReference<>();
    /**
     * Maps each manager started here to its receiver record. Keys are weak, so an entry goes away
     * once the manager itself is collected; the shown code adds entries in startReceiver and never
     * removes them. The synchronized wrapper serializes that put against lookups made from owner
     * callbacks.
     */
    private final Map<QuickCastDlnaManager, ReceiverRuntimeRecord> dlnaRecords =
            Collections.synchronizedMap(
                    new WeakHashMap<QuickCastDlnaManager, ReceiverRuntimeRecord>());
    /**
     * One identity bridge per manager, built over the same registry and receiver record as the
     * dlnaRecords entry. Weak keys and the synchronized wrapper work as they do there.
     */
    private final Map<QuickCastDlnaManager, DlnaRuntimeIdentityBridge> dlnaIdentityBridges =
            Collections.synchronizedMap(
                    new WeakHashMap<QuickCastDlnaManager, DlnaRuntimeIdentityBridge>());
    /**
     * Callback target handed to QuickCastDlnaManager.startForEndpoint. The stop, termination and
     * snapshot callbacks go to this endpoint's private handlers. Every other callback is passed
     * unchanged to the manager's identity bridge, and getDlnaIdentityBridge throws
     * IllegalStateException for a manager that has no bridge. startReceiver stores the bridge only
     * after startForEndpoint has returned.
     */
    private final QuickCastDlnaManager.EndpointOwner dlnaEndpointOwner =
            new QuickCastDlnaManager.EndpointOwner() {
                // Moves the manager's receiver record to STOPPING and fixes the stop reason; see
                // onDlnaManagerStopRequested.
                @Override
                public void onManagerStopRequested(
                        QuickCastDlnaManager manager) {
                    QuickCastEndpoint.this.onDlnaManagerStopRequested(manager);
                }

                // Finishes the receiver record as STOPPED for status 0 or as FAILED otherwise, and
                // detaches the manager from this endpoint if it is still the current one.
                @Override
                public void onManagerTerminated(
                        QuickCastDlnaManager manager,
                        int status) {
                    QuickCastEndpoint.this.onDlnaManagerTerminated(
                            manager,
                            status);
                }

                // Builds the snapshot from the endpoint-side record, not from the manager, and
                // throws IllegalStateException for a manager this endpoint did not start.
                @Override
                public QuickCastReceiverSnapshot getReceiverSnapshot(
                        QuickCastDlnaManager manager) {
                    return QuickCastEndpoint.this.getDlnaReceiverSnapshot(
                            manager);
                }

                // Passes on the bridge's boolean result from registering this renderer id and
                // generation pair.
                @Override
                public boolean onRendererAdded(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .registerRenderer(rendererId, rendererGeneration);
                }

                // Passes on the bridge's boolean result from removing the renderer for this id and
                // generation.
                @Override
                public boolean onRendererRemoved(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .removeRenderer(rendererId, rendererGeneration);
                }

                // Returns the event context the bridge builds for a new request. Here callbackId
                // is passed as a long, whereas the callbackId overloads below pass it as a string.
                @Override
                public QuickCastEventContext onRequestIdentity(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long requestSequence,
                        long protocolSequence) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onRequest(rendererId, rendererGeneration, sessionId, sessionGeneration, playbackId,
                                    playbackGeneration, callbackId, requestSequence, protocolSequence);
                }

                // Overload without a callback id; it calls the bridge overload that takes no
                // callback id either.
                @Override
                public void onRequestRejected(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long requestSequence,
                        int reason) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onRequestRejected(rendererId, rendererGeneration, sessionId, sessionGeneration,
                                    playbackId, playbackGeneration, requestSequence, reason);
                }

                // Overload with a callback id. Long.toString turns it into decimal text before it
                // reaches the bridge, so 42 arrives as "42" and -1 as "-1". The later callbackId
                // overloads for completion, projection and playlist events convert it the same
                // way.
                @Override
                public void onRequestRejected(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long requestSequence,
                        int reason) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onRequestRejected(rendererId, rendererGeneration, sessionId, sessionGeneration,
                                    playbackId, playbackGeneration, Long.toString(callbackId), requestSequence,
                                    reason);
                }

                // Forwards the operation and result codes together with the projection to the
                // bridge, keyed by the renderer, session and playback ids and their generations.
                @Override
                public void onRequestCompleted(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long requestSequence,
                        int operation,
                        int result,
                        QuickCastDlnaProjection projection) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onRequestCompleted(rendererId, rendererGeneration, sessionId, sessionGeneration,
                                    playbackId, playbackGeneration, requestSequence, operation, result, projection);
                }

                // Same as the overload above, with the callback id passed as a decimal string.
                @Override
                public void onRequestCompleted(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long requestSequence,
                        int operation,
                        int result,
                        QuickCastDlnaProjection projection) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onRequestCompleted(rendererId, rendererGeneration, sessionId, sessionGeneration,
                                    playbackId, playbackGeneration, Long.toString(callbackId), requestSequence,
                                    operation, result, projection);
                }

                // Forwards a projection update that belongs to no request sequence.
                @Override
                public void onProjection(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        QuickCastDlnaProjection projection) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onProjection(rendererId, rendererGeneration, sessionId, sessionGeneration, playbackId,
                                    playbackGeneration, projection);
                }

                // Projection update carrying a callback id, passed on as a decimal string.
                @Override
                public void onProjection(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        QuickCastDlnaProjection projection) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onProjection(rendererId, rendererGeneration, sessionId, sessionGeneration, playbackId,
                                    playbackGeneration, Long.toString(callbackId), projection);
                }

                // Tells the bridge that the identified renderer, session or playback generation
                // has expired, passing the integer reason on unchanged.
                @Override
                public void onIdentityExpired(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        int reason) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onIdentityExpired(rendererId, rendererGeneration, sessionId, sessionGeneration, playbackId,
                                    playbackGeneration, reason);
                }

                // Playlist variant of the request identity; it adds the transport instance, its
                // generation and an operation code. As in onRequestIdentity, callbackId stays a
                // long.
                @Override
                public QuickCastEventContext onPlaylistRequestIdentity(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long requestSequence,
                        int operation) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistRequest(rendererId, rendererGeneration, transportInstance, transportGeneration,
                                    sessionId, sessionGeneration, playbackId, playbackGeneration, callbackId,
                                    requestSequence, operation);
                }

                // Playlist request rejection without a callback id; the reason code is forwarded
                // as is.
                @Override
                public void onPlaylistRequestRejected(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long requestSequence,
                        int reason) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistRequestRejected(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    requestSequence, reason);
                }

                // Playlist request rejection with the callback id turned into a string.
                @Override
                public void onPlaylistRequestRejected(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long requestSequence,
                        int reason) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistRequestRejected(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    Long.toString(callbackId), requestSequence, reason);
                }

                // Playlist request completion; operation and result are forwarded without being
                // interpreted here.
                @Override
                public void onPlaylistRequestCompleted(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long requestSequence,
                        int operation,
                        int result) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistRequestCompleted(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    requestSequence, operation, result);
                }

                // Playlist request completion with the callback id turned into a string.
                @Override
                public void onPlaylistRequestCompleted(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long requestSequence,
                        int operation,
                        int result) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistRequestCompleted(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    Long.toString(callbackId), requestSequence, operation, result);
                }

                // Returns the bridge's context for a playlist notification, keyed by playlist
                // revision and notification code, with callbackId kept as a long.
                @Override
                public QuickCastEventContext onPlaylistNotificationIdentity(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        long playlistRevision,
                        int notificationCode) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistNotification(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    callbackId, playlistRevision, notificationCode);
                }

                // Forwards a playlist projection for the given transport instance and generation.
                @Override
                public void onPlaylistProjection(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        QuickCastDlnaPlaylistProjection projection) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistProjection(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    projection);
                }

                // Playlist projection with the callback id turned into a string.
                @Override
                public void onPlaylistProjection(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId,
                        QuickCastDlnaPlaylistProjection projection) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistProjection(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    Long.toString(callbackId), projection);
                }

                // Reports to the bridge that playlist playback for this identity has completed.
                @Override
                public void onPlaylistPlaybackCompleted(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistPlaybackCompleted(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration);
                }

                // Playlist playback completion with the callback id turned into a string.
                @Override
                public void onPlaylistPlaybackCompleted(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistPlaybackCompleted(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    Long.toString(callbackId));
                }

                // Reports to the bridge that playlist playback for this identity has stopped.
                @Override
                public void onPlaylistPlaybackStopped(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistPlaybackStopped(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration);
                }

                // Playlist playback stop with the callback id turned into a string.
                @Override
                public void onPlaylistPlaybackStopped(
                        QuickCastDlnaManager manager,
                        String rendererId,
                        long rendererGeneration,
                        long transportInstance,
                        long transportGeneration,
                        String sessionId,
                        long sessionGeneration,
                        String playbackId,
                        long playbackGeneration,
                        long callbackId) {
                    QuickCastEndpoint.this.getDlnaIdentityBridge(manager)
                            .onPlaylistPlaybackStopped(rendererId, rendererGeneration, transportInstance,
                                    transportGeneration, sessionId, sessionGeneration, playbackId, playbackGeneration,
                                    Long.toString(callbackId));
                }

                // The count comes from the manager's bridge, not from the manager, and it throws
                // if the bridge is missing.
                @Override
                public int getActiveSessionCount(
                        QuickCastDlnaManager manager) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(
                            manager).getActiveSessionCount();
                }

                // The count comes from the manager's bridge, and it throws if the bridge is
                // missing.
                @Override
                public int getActivePlaybackCount(
                        QuickCastDlnaManager manager) {
                    return QuickCastEndpoint.this.getDlnaIdentityBridge(
                            manager).getActivePlaybackCount();
                }
            };
    /**
     * Installed in create and uninstalled in close, or in create's failure path. Both callbacks
     * carry the discovery generation that the private handlers check before they touch any state.
     */
    private final QuickCastDiscoveryLifecycleObserver discoveryObserver =
            new QuickCastDiscoveryLifecycleObserver() {
                @Override
                public void onDiscoveryStateChanged(
                        long discoveryGeneration,
                        boolean running,
                        String detail,
                        int errorCode) {
                    QuickCastEndpoint.this.onDiscoveryStateChanged(
                            discoveryGeneration,
                            running,
                            detail,
                            errorCode);
                }

                @Override
                public void onDiscoveryDeviceFound(
                        long discoveryGeneration,
                        int protocolCode,
                        String stableKey,
                        String displayName,
                        String address,
                        int discoveryPort,
                        String metadata,
                        String source) {
                    QuickCastEndpoint.this.onDiscoveryDeviceFound(
                            discoveryGeneration,
                            protocolCode,
                            stableKey,
                            displayName,
                            address,
                            discoveryPort,
                            metadata,
                            source);
                }
            };

    /**
     * Set once, by close or by a failed create. startReceiver and startDiscovery reject work after
     * it is set, and close uses compareAndSet on it so its body runs only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Latest manager started by this endpoint. onDlnaManagerTerminated clears it only while it
     * still refers to the terminating manager.
     */
    private volatile QuickCastDlnaManager dlnaManager;
    /**
     * Terminal reason to report when the current manager terminates. It is written before stop()
     * by close, by startReceiver's abort path and by the stop-request callback; null means the
     * reason is derived from closed at termination time.
     */
    private volatile QuickCastTerminalReason dlnaStopReason;

    /**
     * Private, so instances are made only through create, which handles the ACTIVE claim and
     * observer install.
     */
    private QuickCastEndpoint(
            Context applicationContext,
            QuickCastEndpointOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
        this.registry = EndpointRuntimeRegistry.create();
    }

    /**
     * Creates an endpoint and claims the current process.
     *
     * @param context any Android context.
     * @param options endpoint configuration.
     */
    public static QuickCastEndpoint create(
            Context context,
            QuickCastEndpointOptions options) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(options, "options");
        // getApplicationContext() may return null for some contexts, so the given context is kept
        // as a fallback.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        QuickCastEndpoint endpoint = new QuickCastEndpoint(
                appContext,
                options);
        // Only one endpoint per process. The losing endpoint was never published, so only its
        // fresh registry needs closing before the exception.
        if (!ACTIVE.compareAndSet(null, endpoint)) {
            endpoint.registry.close();
            throw new IllegalStateException(
                    "one active QuickCastEndpoint is already owned by this process");
        }
        // QuickCast.initialize runs before the observer is installed. If either step throws, the
        // endpoint is rolled back: registry closed, observer uninstalled (harmless if install
        // never ran), closed set, and the ACTIVE claim released so a later create can succeed. The
        // original exception is then rethrown.
        try {
            QuickCast.initialize(appContext);
            QuickCastEndpointRuntime.installDiscoveryLifecycleObserver(
                    endpoint.discoveryObserver);
            return endpoint;
        } catch (RuntimeException | LinkageError cause) {
            endpoint.registry.close();
            QuickCastEndpointRuntime.uninstallDiscoveryLifecycleObserver(
                    endpoint.discoveryObserver);
            endpoint.closed.set(true);
            ACTIVE.compareAndSet(endpoint, null);
            throw cause;
        }
    }

    /** Returns this endpoint's private instance identifier. */
    public String getEndpointInstanceId() {
        // Identifier comes from this endpoint's registry, so each create yields its own value.
        return registry.getEndpointInstanceId();
    }

    /** Returns the configuration used to create this endpoint. */
    public QuickCastEndpointOptions getOptions() {
        return options;
    }

    /**
     * Claims the single DLNA receiver owner and starts the native runtime.
     * <p>
     * On failure no endpoint-visible receiver is published. If the endpoint is
     * closed while startup is still in progress, the just-started Manager is
     * stopped and a start failure is thrown.
     * </p>
     */
    public QuickCastDlnaManager startReceiver(
            QuickCastDlnaReceiverSpec spec) {
        // Order of checks: closed endpoint, then DLNA receiver capability, then an existing live
        // manager, then the registry's receiver slot. Each failure is thrown as a
        // QuickCastStartException carrying a normalized detail code.
        Objects.requireNonNull(spec, "spec");
        if (closed.get()) {
            throw startError(QuickCastErrorCode.INVALID_STATE,
                    "endpoint.closed");
        }
        // Capability codes PROTOCOL_NOT_COMPILED and FEATURE_NOT_COMPILED become NOT_COMPILED. Any
        // other unavailable code becomes DISABLED, and the capability's reason is used as the
        // detail.
        QuickCastCapabilityStatus capability = getReceiverCapabilityStatus(
                QuickCastProtocol.Value.DLNA);
        if (!capability.isAvailable()) {
            QuickCastErrorCode code;
            if (capability.getCode()
                    == QuickCastCapabilityStatus.Code.PROTOCOL_NOT_COMPILED
                    || capability.getCode()
                    == QuickCastCapabilityStatus.Code.FEATURE_NOT_COMPILED) {
                code = QuickCastErrorCode.NOT_COMPILED;
            } else {
                code = QuickCastErrorCode.DISABLED;
            }
            throw startError(code, capability.getReason());
        }

        // A manager that is already terminal but not yet cleared by its termination callback does
        // not block a new start.
        QuickCastDlnaManager existing = dlnaManager;
        if (existing != null && !existing.isTerminal()) {
            throw startError(QuickCastErrorCode.OWNER_CONFLICT,
                    "dlna.manager-already-active");
        }
        ReceiverRuntimeRecord record;
        try {
            // An IllegalStateException from beginReceiver is reported as INVALID_STATE with
            // "endpoint.closed" if close has run, and otherwise as OWNER_CONFLICT with
            // "dlna.manager-already-active".
            record = registry.beginReceiver(QuickCastProtocol.Value.DLNA);
        } catch (IllegalStateException conflict) {
            throw startError(closed.get()
                    ? QuickCastErrorCode.INVALID_STATE
                    : QuickCastErrorCode.OWNER_CONFLICT,
                    closed.get()
                            ? "endpoint.closed"
                            : "dlna.manager-already-active");
        }
        // The record enters STARTING before the native start, so a failed start can still be
        // recorded as FAILED below.
        registry.transitionReceiver(record,
                QuickCastReceiverState.STARTING, null, null);

        QuickCastDlnaManager manager;
        try {
            // The manager receives the record's identity and the owner callbacks. Callbacks that
            // reach the owner before the maps below are filled find no record or bridge.
            manager = QuickCastDlnaManager.startForEndpoint(
                    applicationContext,
                    spec,
                    record.getIdentity(),
                    dlnaEndpointOwner);
        } catch (RuntimeException | LinkageError cause) {
            Log.e("QuickCast", "DLNA receiver start failed", cause);
            // Only a QuickCastDlnaException carries a status. Any other throwable gets -1, which
            // matches none of the named statuses and maps to NATIVE_FAILURE with detail
            // "dlna.runtime-start".
            int status = cause instanceof QuickCastDlnaException
                    ? ((QuickCastDlnaException) cause).getStatus()
                    : -1;
            QuickCastErrorCode code;
            // Mapping examples: CONFLICT gives OWNER_CONFLICT with "dlna.manager-owner-conflict";
            // BIND_CONFLICT gives START_FAILED with "dlna.http-bind-conflict";
            // PROTOCOL_NOT_COMPILED gives NOT_COMPILED with "dlna.runtime-start".
            if (status == QuickCastDlnaConstants.Status.CONFLICT) {
                code = QuickCastErrorCode.OWNER_CONFLICT;
            } else if (status == QuickCastDlnaConstants.Status.BIND_CONFLICT) {
                code = QuickCastErrorCode.START_FAILED;
            } else if (status == QuickCastDlnaConstants.Status.PROTOCOL_NOT_COMPILED) {
                code = QuickCastErrorCode.NOT_COMPILED;
            } else {
                code = QuickCastErrorCode.NATIVE_FAILURE;
            }
            String detail;
            if (code == QuickCastErrorCode.OWNER_CONFLICT) {
                detail = "dlna.manager-owner-conflict";
            } else if (status == QuickCastDlnaConstants.Status.BIND_CONFLICT) {
                detail = "dlna.http-bind-conflict";
            } else {
                detail = "dlna.runtime-start";
            }
            // The failed record is recorded as FAILED with the same error that is thrown, and no
            // manager is published.
            registry.transitionReceiver(record,
                    QuickCastReceiverState.FAILED,
                    QuickCastTerminalReason.FAILURE,
                    new QuickCastError(code, detail, false));
            throw startError(code, detail);
        }

        // Record and bridge are stored before the manager is published in dlnaManager, so snapshot
        // and identity callbacks resolve once the manager is visible. A previous stop reason is
        // cleared for the new manager.
        dlnaRecords.put(manager, record);
        dlnaIdentityBridges.put(manager, new DlnaRuntimeIdentityBridge(
                registry,
                record));
        dlnaManager = manager;
        dlnaStopReason = null;
        // If close ran during startup, or the registry refuses LISTENING, the manager is stopped
        // with OWNER_CLOSED as its reason. Its map entries stay, so the later termination callback
        // can still finish the record, and the caller gets INVALID_STATE.
        if (closed.get()
                || !registry.transitionReceiver(record,
                        QuickCastReceiverState.LISTENING, null, null)) {
            dlnaStopReason = QuickCastTerminalReason.OWNER_CLOSED;
            try {
                // A throw from stop() is swallowed here so that the INVALID_STATE start error
                // below is the one the caller sees.
                manager.stop();
            } catch (RuntimeException | LinkageError ignored) {
                // Termination is delivered through the DLNA stop callback.
            }
            throw startError(QuickCastErrorCode.INVALID_STATE,
                    "endpoint.closed");
        }
        return manager;
    }

    /**
     * Requests stop of the DLNA receiver owned by this endpoint, if any.
     * Lifecycle success is emitted once DLNA reports termination.
     */
    public void stopAllReceivers() {
        // Reads the volatile field once and does nothing when no manager exists. It sets no stop
        // reason; onDlnaManagerStopRequested fills one in when the manager reports the request.
        QuickCastDlnaManager manager = dlnaManager;
        if (manager != null) {
            manager.stop();
        }
    }

    /**
     * Finds a receiver owned by this endpoint.
     * <p>
     * Currently only DLNA exposes a receiver handle.
     * </p>
     */
    public QuickCastReceiverHandle findReceiver(
            QuickCastProtocol.Value protocol) {
        // Non-DLNA protocols always give null, as do a missing or terminal manager. The manager
        // itself is returned as the handle.
        Objects.requireNonNull(protocol, "protocol");
        if (protocol != QuickCastProtocol.Value.DLNA) {
            return null;
        }
        QuickCastDlnaManager manager = dlnaManager;
        return manager == null || manager.isTerminal() ? null : manager;
    }

    /** Returns whether a receiver handle is currently available. */
    public boolean isReceiverRunning(QuickCastProtocol.Value protocol) {
        return findReceiver(protocol) != null;
    }

    /** Returns an endpoint-specific observation snapshot. */
    public QuickCastEndpointSnapshot getSnapshot() {
        // Holds at most one entry, the live DLNA manager's snapshot. The discovery part is null
        // when no handle exists or the current one is terminal.
        List<QuickCastReceiverSnapshot> receivers =
                new ArrayList<QuickCastReceiverSnapshot>();
        QuickCastDlnaManager manager = dlnaManager;
        if (manager != null && !manager.isTerminal()) {
            receivers.add(manager.getSnapshot());
        }
        InternalDiscoveryHandle discovery = discoveryHandle.get();
        return new QuickCastEndpointSnapshot(
                getEndpointInstanceId(),
                closed.get(),
                receivers,
                discovery == null
                        || discovery.isTerminal()
                        ? null
                        : discovery.getSnapshot());
    }

    /**
     * Each add and remove method here and below delegates to the registry's dispatcher, so
     * listeners belong to this endpoint's registry.
     */
    public void addReceiverListener(QuickCastReceiverListener listener) {
        registry.getDispatcher().addReceiverListener(listener);
    }

    public void removeReceiverListener(
            QuickCastReceiverListener listener) {
        registry.getDispatcher().removeReceiverListener(listener);
    }

    public void addSessionListener(QuickCastSessionListener listener) {
        registry.getDispatcher().addSessionListener(listener);
    }

    public void removeSessionListener(
            QuickCastSessionListener listener) {
        registry.getDispatcher().removeSessionListener(listener);
    }

    public void addPlaybackListener(QuickCastPlaybackListener listener) {
        registry.getDispatcher().addPlaybackListener(listener);
    }

    public void removePlaybackListener(
            QuickCastPlaybackListener listener) {
        registry.getDispatcher().removePlaybackListener(listener);
    }

    public void addDiscoveryListener(
            QuickCastDiscoveryListener listener) {
        registry.getDispatcher().addDiscoveryListener(listener);
    }

    public void removeDiscoveryListener(
            QuickCastDiscoveryListener listener) {
        registry.getDispatcher().removeDiscoveryListener(listener);
    }

    public void addDiscoveryDeviceListener(
            QuickCastDiscoveryDeviceListener listener) {
        registry.getDispatcher().addDiscoveryDeviceListener(listener);
    }

    public void removeDiscoveryDeviceListener(
            QuickCastDiscoveryDeviceListener listener) {
        registry.getDispatcher().removeDiscoveryDeviceListener(listener);
    }

    /**
     * Starts the endpoint-owned DLNA discovery lifecycle.
     * <p>
     * State transitions are delivered to endpoint discovery listeners.
     * </p>
     */
    public QuickCastDiscoveryHandle startDiscovery() {
        // A closed endpoint throws a plain IllegalStateException here, not the
        // QuickCastDiscoveryStartException used for the later checks.
        if (closed.get()) {
            throw new IllegalStateException("QuickCastEndpoint is closed");
        }
        InternalDiscoveryHandle current = discoveryHandle.get();
        if (current != null && !current.isTerminal()) {
            throw discoveryStartError(
                    QuickCastErrorCode.OWNER_CONFLICT,
                    "discovery.already-active");
        }
        // Same capability-to-code mapping as startReceiver, written with the condition inverted:
        // the not-compiled codes give NOT_COMPILED and anything else unavailable gives DISABLED.
        QuickCastCapabilityStatus capability = getDiscoveryCapabilityStatus(
                QuickCastProtocol.Value.DLNA);
        if (!capability.isAvailable()) {
            QuickCastErrorCode code;
            if (capability.getCode() != QuickCastCapabilityStatus.Code.PROTOCOL_NOT_COMPILED
                    && capability.getCode() != QuickCastCapabilityStatus.Code.FEATURE_NOT_COMPILED) {
                code = QuickCastErrorCode.DISABLED;
            } else {
                code = QuickCastErrorCode.NOT_COMPILED;
            }
            throw discoveryStartError(code, capability.getReason());
        }
        // Each start opens a fresh discovery record limited to DLNA and wraps it in a new handle
        // tied to this endpoint and the shared adapter.
        DiscoveryRuntimeRecord record = registry.beginDiscovery(
                Collections.singletonList(
                        QuickCastProtocol.Value.DLNA));
        InternalDiscoveryHandle handle = new InternalDiscoveryHandle(
                this,
                record,
                discoveryAdapter);
        // Compares against the handle read above, so if another caller swapped in a handle
        // meanwhile, this new record is failed at once and the caller gets OWNER_CONFLICT
        // "discovery.start-race".
        if (!discoveryHandle.compareAndSet(current, handle)) {
            failDiscovery(
                    handle,
                    QuickCastErrorCode.OWNER_CONFLICT,
                    "discovery.start-race");
            throw discoveryStartError(
                    QuickCastErrorCode.OWNER_CONFLICT,
                    "discovery.start-race");
        }
        boolean started;
        try {
            // The handle is published before the adapter starts, so observer callbacks raised
            // during start() already find it.
            started = discoveryAdapter.start();
        } catch (RuntimeException | LinkageError cause) {
            failDiscovery(
                    handle,
                    QuickCastErrorCode.NATIVE_FAILURE,
                    "discovery.start-failed");
            // After failDiscovery, the exception carries whatever error the record holds.
            throw new QuickCastDiscoveryStartException(record.getError());
        }
        // The observer may already have finished the record during start(), so it is failed here
        // only if it is not yet terminal, and the record's error is thrown either way.
        if (!started) {
            if (!record.isTerminal()) {
                failDiscovery(
                        handle,
                        QuickCastErrorCode.START_FAILED,
                        "discovery.start-rejected");
            }
            throw new QuickCastDiscoveryStartException(record.getError());
        }
        // Promotes the record to RUNNING only if it is still STARTING, since an observer callback
        // may already have moved it on.
        if (record.getState() == QuickCastDiscoveryState.STARTING) {
            registry.transitionDiscovery(
                    record,
                    QuickCastDiscoveryState.RUNNING,
                    null,
                    null);
        }
        return handle;
    }

    public void stopDiscovery() {
        // Does nothing without a handle; otherwise stopping goes through the handle's stop.
        InternalDiscoveryHandle handle = discoveryHandle.get();
        if (handle != null) {
            handle.stop();
        }
    }

    public boolean isDiscoveryRunning() {
        InternalDiscoveryHandle handle = discoveryHandle.get();
        // Reports false once the endpoint is closed, even if the handle has not yet reached a
        // terminal state.
        return !closed.get()
                && handle != null
                && !handle.isTerminal();
    }

    /**
     * Stops discovery for a specific handle. A handle owned by another endpoint is rejected with
     * IllegalArgumentException.
     */
    void stopDiscoveryHandle(InternalDiscoveryHandle handle) {
        if (!handle.belongsTo(this)) {
            throw new IllegalArgumentException(
                    "Discovery handle belongs to another Endpoint");
        }
        DiscoveryRuntimeRecord record = handle.getRecord();
        // markStopRequested lets only the first stop request proceed, and terminal records are
        // skipped, so repeated stops are no-ops.
        if (record.isTerminal() || !handle.markStopRequested()) {
            return;
        }
        // If the registry refuses STOPPING, the adapter is left alone.
        if (!registry.transitionDiscovery(
                record,
                QuickCastDiscoveryState.STOPPING,
                null,
                null)) {
            return;
        }
        try {
            // A throw from the adapter's stop marks the discovery FAILED with NATIVE_FAILURE
            // "discovery.stop-failed" instead of propagating.
            discoveryAdapter.stop();
        } catch (RuntimeException | LinkageError cause) {
            failDiscovery(
                    handle,
                    QuickCastErrorCode.NATIVE_FAILURE,
                    "discovery.stop-failed");
            return;
        }
        // If the adapter has already stopped and nothing else has moved the record, it is finished
        // as STOPPED now. Otherwise the observer's later not-running callback finishes it in
        // onDiscoveryStateChanged.
        if (record.getState() == QuickCastDiscoveryState.STOPPING
                && !discoveryAdapter.isRunning()) {
            finishDiscovery(
                    handle,
                    QuickCastDiscoveryState.STOPPED,
                    QuickCastTerminalReason.STOP_REQUESTED,
                    null);
        }
    }

    /**
     * Returns whether a {@link QuickCastProtocol} value was compiled into this
     * build.
     *
     * @param protocol the protocol code to query.
     * @return {@code true} if the protocol is available.
     */
    public static boolean isProtocolSupportedInBuild(int protocol) {
        // Plain delegates to QuickCast and QuickCastCapabilities follow; none of them reads this
        // endpoint's state.
        return QuickCast.isProtocolSupportedInBuild(protocol);
    }

    /** Returns whether a protocol enum value was compiled into this build. */
    public static boolean isProtocolSupportedInBuild(QuickCastProtocol.Value protocol) {
        return QuickCast.isProtocolSupportedInBuild(protocol);
    }

    /**
     * Returns a snapshot of the protocol/discovery support compiled into this
     * build. Receiver start still requires the receiver to be enabled.
     *
     * @return current capability snapshot.
     */
    public static QuickCastCompiledCapabilities getCompiledCapabilities() {
        return QuickCastCapabilities.getCompiled();
    }

    /**
     * Returns configured receiver availability for a protocol code.
     *
     * @param protocol the protocol code.
     * @return the capability status.
     */
    public static QuickCastCapabilityStatus getReceiverCapabilityStatus(int protocol) {
        return QuickCastCapabilities.getReceiverStatus(protocol);
    }

    /** Returns receiver availability for a protocol enum value. */
    public static QuickCastCapabilityStatus getReceiverCapabilityStatus(QuickCastProtocol.Value protocol) {
        // A null protocol is queried as code 0 instead of throwing.
        return protocol == null
                ? QuickCastCapabilities.getReceiverStatus(0)
                : QuickCastCapabilities.getReceiverStatus(protocol.getCode());
    }

    /**
     * Returns configured discovery availability for a protocol code.
     *
     * @param protocol the protocol code.
     * @return the capability status.
     */
    public static QuickCastCapabilityStatus getDiscoveryCapabilityStatus(int protocol) {
        return QuickCastCapabilities.getDiscoveryStatus(protocol);
    }

    /** Returns discovery availability for a protocol enum value. */
    public static QuickCastCapabilityStatus getDiscoveryCapabilityStatus(QuickCastProtocol.Value protocol) {
        // A null protocol is queried as code 0 instead of throwing, as for receivers.
        return protocol == null
                ? QuickCastCapabilities.getDiscoveryStatus(0)
                : QuickCastCapabilities.getDiscoveryStatus(protocol.getCode());
    }

    /**
     * Checks whether the receiver function for the given protocol is compiled
     * into this build and currently enabled by the application.
     *
     * @param protocol the protocol code.
     * @return {@code true} if receiver start is allowed.
     */
    public static boolean isReceiverEnabled(int protocol) {
        return QuickCast.isReceiverEnabled(protocol);
    }

    /** Checks whether a protocol receiver is compiled and enabled. */
    public static boolean isReceiverEnabled(QuickCastProtocol.Value protocol) {
        return QuickCast.isReceiverEnabled(protocol);
    }

    /**
     * Enables or disables a protocol receiver at runtime.
     *
     * @param protocol the protocol code.
     * @param enabled  {@code true} to enable, {@code false} to disable.
     */
    public static void setReceiverEnabled(int protocol, boolean enabled) {
        QuickCast.setReceiverEnabled(protocol, enabled);
    }

    /** Enables or disables a protocol receiver by enum value. */
    public static void setReceiverEnabled(QuickCastProtocol.Value protocol, boolean enabled) {
        QuickCast.setReceiverEnabled(protocol, enabled);
    }

    /**
     * Checks whether the discovery function for the given protocol is compiled
     * into this build and currently enabled by the application.
     *
     * @param protocol the protocol code.
     * @return {@code true} if discovery is allowed.
     */
    public static boolean isDiscoveryEnabled(int protocol) {
        return QuickCast.isDiscoveryEnabled(protocol);
    }

    /** Checks whether protocol discovery is compiled and enabled. */
    public static boolean isDiscoveryEnabled(QuickCastProtocol.Value protocol) {
        return QuickCast.isDiscoveryEnabled(protocol);
    }

    /**
     * Enables or disables discovery for a protocol at runtime.
     *
     * @param protocol the protocol code.
     * @param enabled  {@code true} to enable, {@code false} to disable.
     */
    public static void setDiscoveryEnabled(int protocol, boolean enabled) {
        QuickCast.setDiscoveryEnabled(protocol, enabled);
    }

    /** Enables or disables protocol discovery by enum value. */
    public static void setDiscoveryEnabled(QuickCastProtocol.Value protocol, boolean enabled) {
        QuickCast.setDiscoveryEnabled(protocol, enabled);
    }

    /**
     * Closes endpoint-owned runtime state and uninstalls the discovery
     * observer. Stop requests are delivered to protocol Managers; the first
     * failure is rethrown after cleanup. Close is idempotent.
     */
    public void close() {
        // Only the first call does the work; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Keeps the first failure only. Each later step runs even after an earlier one threw, and
        // the first failure is rethrown at the end.
        Throwable closeFailure = null;
        try {
            try {
                // Discovery is stopped first; its stop goes through the current handle, which the
                // closed flag does not block.
                stopDiscovery();
            } catch (RuntimeException | LinkageError failure) {
                closeFailure = failure;
            }
            QuickCastDlnaManager manager = dlnaManager;
            if (manager != null) {
                // The reason is set before stop() so the termination callback reports OWNER_CLOSED
                // rather than STOP_REQUESTED.
                dlnaStopReason = QuickCastTerminalReason.OWNER_CLOSED;
                try {
                    manager.stop();
                } catch (RuntimeException | LinkageError failure) {
                    if (closeFailure == null) {
                        closeFailure = failure;
                    }
                }
            }
            try {
                // The registry is closed right after the stop requests. close does not wait for
                // the manager's termination callback.
                registry.close();
            } catch (RuntimeException | LinkageError failure) {
                if (closeFailure == null) {
                    closeFailure = failure;
                }
            }
        } finally {
            // Runs even on an unexpected Error, so the observer is removed and the ACTIVE slot
            // released, letting a new endpoint be created.
            QuickCastEndpointRuntime.uninstallDiscoveryLifecycleObserver(
                    discoveryObserver);
            ACTIVE.compareAndSet(this, null);
        }
        // Only RuntimeException and LinkageError are caught above, so these two casts cover every
        // stored failure.
        if (closeFailure instanceof RuntimeException) {
            throw (RuntimeException) closeFailure;
        }
        if (closeFailure instanceof LinkageError) {
            throw (LinkageError) closeFailure;
        }
    }

    /**
     * Drops callbacks when there is no live handle or the generation is not accepted. A running
     * report only promotes STARTING to RUNNING. A not-running report finishes the record: STOPPED
     * if a stop was in progress, otherwise FAILED. For example, running=false while RUNNING with
     * errorCode CODE_DISABLED gives FAILED/DISABLED, and any other code gives START_FAILED with
     * the normalized detail.
     */
    private void onDiscoveryStateChanged(
            long discoveryGeneration,
            boolean running,
            String detail,
            int errorCode) {
        InternalDiscoveryHandle handle = discoveryHandle.get();
        if (handle == null || handle.isTerminal()
                || !handle.acceptRuntimeGeneration(discoveryGeneration)) {
            return;
        }
        DiscoveryRuntimeRecord record = handle.getRecord();
        if (running) {
            if (record.getState() == QuickCastDiscoveryState.STARTING) {
                registry.transitionDiscovery(
                        record,
                        QuickCastDiscoveryState.RUNNING,
                        null,
                        null);
            }
            return;
        }
        if (record.getState() == QuickCastDiscoveryState.STOPPING) {
            finishDiscovery(
                    handle,
                    QuickCastDiscoveryState.STOPPED,
                    QuickCastTerminalReason.STOP_REQUESTED,
                    null);
        } else {
            failDiscovery(
                    handle,
                    errorCode == QuickCastRuntimeStatusCode.CODE_DISABLED
                            ? QuickCastErrorCode.DISABLED
                            : QuickCastErrorCode.START_FAILED,
                    detail);
        }
    }

    /**
     * Same generation gate as state changes. Accepted devices are emitted through the registry
     * against the current record, with the protocol code first turned into a protocol value.
     */
    private void onDiscoveryDeviceFound(
            long discoveryGeneration,
            int protocolCode,
            String stableKey,
            String displayName,
            String address,
            int discoveryPort,
            String metadata,
            String source) {
        InternalDiscoveryHandle handle = discoveryHandle.get();
        if (handle == null || handle.isTerminal()
                || !handle.acceptRuntimeGeneration(discoveryGeneration)) {
            return;
        }
        registry.emitDiscoveryDevice(
                handle.getRecord(),
                QuickCastProtocol.fromCode(protocolCode),
                stableKey,
                displayName,
                address,
                discoveryPort,
                metadata,
                source);
    }

    /**
     * Ignores managers this endpoint does not know and records already terminal. The stop reason
     * is chosen now, OWNER_CLOSED after close and STOP_REQUESTED otherwise, and overwrites any
     * reason set earlier.
     */
    private void onDlnaManagerStopRequested(QuickCastDlnaManager manager) {
        ReceiverRuntimeRecord record = dlnaRecords.get(manager);
        if (record == null || record.isTerminal()) {
            return;
        }
        dlnaStopReason = closed.get()
                ? QuickCastTerminalReason.OWNER_CLOSED
                : QuickCastTerminalReason.STOP_REQUESTED;
        registry.transitionReceiver(
                record,
                QuickCastReceiverState.STOPPING,
                null,
                null);
    }

    /**
     * Finishes the receiver record unless it is already terminal. A stop reason not yet set falls
     * back to one derived from closed.
     */
    private void onDlnaManagerTerminated(
            QuickCastDlnaManager manager,
            int status) {
        ReceiverRuntimeRecord record = dlnaRecords.get(manager);
        if (record == null) {
            return;
        }
        if (!record.isTerminal()) {
            QuickCastTerminalReason reason = dlnaStopReason;
            if (reason == null) {
                reason = closed.get()
                        ? QuickCastTerminalReason.OWNER_CLOSED
                        : QuickCastTerminalReason.STOP_REQUESTED;
            }
            // STOPPING is entered first when no stop request was seen, so listeners see STOPPING
            // before the terminal state in every case.
            if (record.getState() != QuickCastReceiverState.STOPPING) {
                registry.transitionReceiver(
                        record,
                        QuickCastReceiverState.STOPPING,
                        null,
                        null);
            }
            // Status 0 ends in STOPPED with the chosen reason. Any other status ends in
            // FAILED/FAILURE with NATIVE_FAILURE "dlna.runtime-stop", whatever the stop reason
            // was.
            if (status == 0) {
                registry.transitionReceiver(
                        record,
                        QuickCastReceiverState.STOPPED,
                        reason,
                        null);
            } else {
                registry.transitionReceiver(
                        record,
                        QuickCastReceiverState.FAILED,
                        QuickCastTerminalReason.FAILURE,
                        new QuickCastError(
                                QuickCastErrorCode.NATIVE_FAILURE,
                                "dlna.runtime-stop",
                                false));
            }
        }
        // Clears the published manager only if it is the one terminating, so a manager started
        // later keeps its slot and stop reason.
        if (dlnaManager == manager) {
            dlnaManager = null;
            dlnaStopReason = null;
        }
    }

    private QuickCastReceiverSnapshot getDlnaReceiverSnapshot(
            QuickCastDlnaManager manager) {
        // Unknown managers are rejected with IllegalStateException instead of returning null.
        ReceiverRuntimeRecord record = dlnaRecords.get(manager);
        if (record == null) {
            throw new IllegalStateException(
                    "DLNA Manager is not owned by this Endpoint");
        }
        return new QuickCastReceiverSnapshot(record.getIdentity(),
                record.getState(),
                record.getTerminalReason(),
                record.getError(),
                record.getLastEventSequence());
    }

    private DlnaRuntimeIdentityBridge getDlnaIdentityBridge(
            QuickCastDlnaManager manager) {
        // Unknown managers are rejected with IllegalStateException, which surfaces in whichever
        // owner callback asked.
        DlnaRuntimeIdentityBridge bridge = dlnaIdentityBridges.get(manager);
        if (bridge == null) {
            throw new IllegalStateException(
                    "DLNA Manager identity bridge is not active");
        }
        return bridge;
    }

    /**
     * Every discovery failure ends as FAILED with reason FAILURE and a normalized detail code.
     */
    private void failDiscovery(
            InternalDiscoveryHandle handle,
            QuickCastErrorCode code,
            String detail) {
        finishDiscovery(
                handle,
                QuickCastDiscoveryState.FAILED,
                QuickCastTerminalReason.FAILURE,
                new QuickCastError(code, detailCode(detail), false));
    }

    private void finishDiscovery(
            InternalDiscoveryHandle handle,
            QuickCastDiscoveryState state,
            QuickCastTerminalReason reason,
            QuickCastError error) {
        // The handle reference is cleared only when the registry accepts the terminal transition
        // and the handle is still current, so a refused or late transition keeps the handle.
        if (registry.transitionDiscovery(
                handle.getRecord(),
                state,
                reason,
                error)) {
            discoveryHandle.compareAndSet(handle, null);
        }
    }

    /**
     * Builds the start exception from a normalized detail, with the same false flag used for every
     * error in this class.
     */
    private static QuickCastDiscoveryStartException discoveryStartError(
            QuickCastErrorCode code,
            String detail) {
        return new QuickCastDiscoveryStartException(
                new QuickCastError(code, detailCode(detail), false));
    }

    /**
     * Every receiver start error is tagged with the DLNA protocol.
     */
    private static QuickCastStartException startError(
            QuickCastErrorCode code,
            String detail) {
        return new QuickCastStartException(
                QuickCastProtocol.Value.DLNA,
                new QuickCastError(code, detailCode(detail), false));
    }

    /** Normalizes a detail string into a bounded, restricted-charset code. */
    private static String detailCode(String detail) {
        // Null or blank input becomes "discovery.failure", even for receiver errors. Characters
        // outside letters, digits and . _ : - become underscores, so " dlna http/bind " turns into
        // "dlna_http_bind". A leading . _ : or - gets the "discovery." prefix, so "_x" becomes
        // "discovery._x". The result is then cut to 128 characters, after the prefix is added.
        String code = detail == null
                ? "discovery.failure"
                : detail.trim();
        code = code.replaceAll("[^A-Za-z0-9._:-]", "_");
        if (code.isEmpty()) {
            code = "discovery.failure";
        }
        if (!Character.isLetterOrDigit(code.charAt(0))) {
            code = "discovery." + code;
        }
        return code.length() > 128 ? code.substring(0, 128) : code;
    }
}
