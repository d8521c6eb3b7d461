/*
 * Runs a DLNA media renderer bound to the device's LAN address and bridges it to the app's player
 * through local broadcasts. startDlna prepares the native libraries through the SO manager,
 * creates the endpoint, registers broadcast receivers and starts a receiver with one renderer;
 * stop undoes these steps after draining queued requests. Control requests from the native side
 * are queued on a one-thread request executor, turned into "playerUrl" or "playerStatus"
 * broadcasts, and completed with a projection built from the shared PlaybackState under stateLock.
 * Player state broadcasts come back to update that state and notify the renderer. Network changes,
 * name updates and whitelist messages run on a separate one-thread runtime executor, and
 * LanRecovery schedules the rebinding of the receiver after a network change.
 */
package ixvatra.plugin.dlna.huan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltenia.cast.QuickCastEndpoint;
import com.veltenia.cast.QuickCastEndpointOptions;
import com.veltenia.cast.QuickCastNativeLibraries;
import com.veltenia.cast.QuickCastNativeLibraryLoadSnapshot;
import com.veltenia.cast.QuickCastReceiverHandle;
import com.veltenia.cast.QuickCastRuntime;
import com.veltenia.cast.dlna.QuickCastDlnaConstants;
import com.veltenia.cast.dlna.QuickCastDlnaDeviceProfile;
import com.veltenia.cast.dlna.QuickCastDlnaManager;
import com.veltenia.cast.dlna.QuickCastDlnaMediaFormat;
import com.veltenia.cast.dlna.QuickCastDlnaProjection;
import com.veltenia.cast.dlna.QuickCastDlnaReceiverSpec;
import com.veltenia.cast.dlna.QuickCastDlnaRenderer;
import com.veltenia.cast.dlna.QuickCastDlnaRendererConfig;
import com.veltenia.cast.dlna.QuickCastDlnaRequest;
import com.veltenia.cast.dlna.QuickCastDlnaRuntimeConfig;
import com.veltenia.cast.events.QuickCastReceiverEvent;
import com.veltenia.cast.receiver.QuickCastReceiverListener;
import com.sunrain.toolkit.utils.log.L;

import dradelor.sdk.core.InitConfig;
import dradelor.sdk.support.EsException;
import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.core.EsProxy;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import ixvatra.plugin.dlna.huan.bean.MediaModel;
import ixvatra.plugin.dlna.huan.callback.nextep.INextEp;
import ixvatra.plugin.dlna.huan.callback.nextep.NextEpDouyin;
import ixvatra.plugin.dlna.huan.callback.nextep.NextEpFactory;
import ixvatra.plugin.dlna.huan.privatehlog.PluginLogger;
import ixvatra.plugin.dlna.huan.utils.DlnaDataParseUtils;
import ixvatra.plugin.dlna.huan.utils.EsAppSoPreferenceUtils;
import ixvatra.plugin.dlna.huan.utils.FileKVStore;
import ixvatra.plugin.dlna.huan.utils.GatewayUtils;
import ixvatra.plugin.dlna.huan.utils.NetworkMonitor;
import ixvatra.plugin.dlna.huan.utils.VolumeSettingUtils;

/**
 * The instance monitor guards started, endpoint, dlnaManager, renderer and the lifecycle
 * transitions of acceptingRequests, while stateLock guards the PlaybackState fields.
 */
public class DlnaManager {

    /**
     * Package name handed to the SO manager's prepareSoFiles to obtain the native libraries before
     * the endpoint is created.
     */
    public static final String SO_PACKAGE_NAME = "ixvatra.so.dlna.v4";

    private static final String TAG = "QuickCastDlnaManager";

    private static final String USER_AGENT_DLNA = "dlna";
    private static final String KEY_DLNA_ROUTE = "dlna";
    private static final String DLNA_NAME = "dlna_name";
    private static final String KEY_RENDERER_UUID = "renderer_uuid";
    private static final String DEFAULT_DEVICE_NAME_PREFIX = "小柚投屏";
    /**
     * Identifier of the single renderer added to each receiver, matching maxRenderers(1) in the
     * runtime config.
     */
    private static final String DEFAULT_RENDERER_ID = "quickcast-renderer-main";
    /**
     * Bound of the request executor's queue: with the worker busy and 32 tasks waiting, the next
     * execute throws and handleDlnaRequest answers QUEUE_FULL.
     */
    private static final int REQUEST_QUEUE_CAPACITY = 32;
    /**
     * Used three ways: as the native request timeout, as the polling limit in stopReceiverAndWait,
     * and, plus 500, as the drain wait, which gives 3,500 ms.
     */
    private static final int REQUEST_TIMEOUT_MS = 3_000;

    /**
     * Type codes written to MediaModel.setType and sent in the "type" extra; resolveDlnaType picks
     * among them, and the music code also switches the playing transport calculation.
     */
    private static final int MODEL_TYPE_DLNA_PHOTO = 11;
    private static final int MODEL_TYPE_DLNA_MUSIC = 15;
    private static final int MODEL_TYPE_DLNA_URL = 7;

    /**
     * Action of every outgoing broadcast; the "actionType" extra tells a new URL apart from a
     * player command.
     */
    private static final String ACTION_DLNA_STATE = "ACTION_DLNA_STATE";
    /**
     * Incoming player events, with "eventName" and "eventData" extras; this receiver is registered
     * only when DLNA is enabled.
     */
    private static final String ACTION_DLNA_PLAYER_STATE = "ACTION_DLNA_PLAYER_STATE";
    private static final String ACTION_UPDATE_DEVICE_NAME = "ACTION_UPDATE_DEVICE_NAME";
    /**
     * Incoming whitelist command whose JSON payload is carried in the "data" extra.
     */
    private static final String ACTION_HANDLE_DLNA = "handleDlna";
    private static final String ACTION_PLAYER_URL = "playerUrl";
    private static final String ACTION_PLAYER_STATE = "playerStatus";
    /**
     * Values of the "action" field inside a whitelist JSON message.
     */
    private static final String ACTION_ENABLE_WHITELIST = "enableWhiteList";
    private static final String ACTION_ADD_IP_TO_WHITELIST = "addIpToWhiteList";
    private static final String ACTION_REMOVE_IP_FROM_WHITELIST = "removeIpFromWhiteList";
    /**
     * Version codes at or below this make prepareNativeLibraries call
     * updateSoDownloadInfoToTarget, while higher ones call fixLastDownloadTime; getSelfVersionCode
     * also returns it when the version cannot be read.
     */
    private static final long ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE = 1690;

    private final Context appContext;
    private final VolumeSettingUtils volumeSettingUtils;
    /**
     * Holds the renderer UUID, so the renderer keeps the same identity across starts and rebinds.
     */
    private final FileKVStore runtimeKvStore;
    /**
     * Kept apart from the native manager so its settings persist across runtime rebuilds; each new
     * runtime config is built from its current state.
     */
    private final DlnaDiscoveryWhitelist discoveryWhitelist;

    /**
     * Starts at 1, and each projection takes the next value through getAndIncrement, so revisions
     * rise across both projection builders, even when buildRequestProjection returns null.
     */
    private final AtomicLong projectionRevision = new AtomicLong(1);
    /**
     * Guards every read and write of playbackState; buildProjection and buildRequestProjection
     * take it too, which is reentrant when called from inside handlePlayerStateBroadcast.
     */
    private final Object stateLock = new Object();
    /**
     * Volatile because startDlna swaps in a new executor after a shutdown while broadcast and
     * native threads may read the field.
     */
    private volatile ThreadPoolExecutor requestExecutor = newRequestExecutor();
    private volatile ExecutorService runtimeExecutor = newRuntimeExecutor();
    private final PlaybackState playbackState = new PlaybackState();

    /**
     * Checked by handleDlnaRequest; it is cleared before draining in stop and while a network
     * rebuild is pending, and it is set again by startDlna or resumeLanAfterNetworkChange.
     */
    private volatile boolean acceptingRequests;
    /**
     * Set by SET_URI and PLAY. It is the playback that STOP, PAUSE and SEEK must match and the
     * target of notifyRenderer, and it is cleared on STOP, CLEAR_URI, runtime stop and network
     * rebuild.
     */
    private volatile QuickCastDlnaRequest activeDlnaProjectionRequest;
    /**
     * Replaced on each "next" player event and reset on set URI and stop; buildProjection asks it
     * to compute the reported status and position.
     */
    private volatile INextEp mNextEp = new NextEpDouyin();

    private QuickCastEndpoint endpoint;
    private QuickCastDlnaManager dlnaManager;
    private QuickCastDlnaRenderer renderer;
    /**
     * Written only under the instance monitor; stop and handleNetworkChanged recheck it after each
     * point where they release the monitor.
     */
    private boolean started;
    private boolean callbacksRegistered;
    private NetworkMonitor networkMonitor;
    /**
     * Written by resolveNetworkIdentity; an empty address means startDlnaRuntimeLocked starts no
     * receiver.
     */
    private String bindAddress = "";
    private String bindInterface = "";

    /**
     * Handled on the delivering thread rather than on the runtime executor; the handler takes
     * stateLock but not the instance monitor.
     */
    private final BroadcastReceiver dlnaPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePlayerStateBroadcast(intent);
        }
    };

    private final BroadcastReceiver updateDeviceNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rename is queued on the runtime executor, so it runs in order with network and
            // whitelist commands.
            executeRuntimeCommand(DlnaManager.this::republishDeviceName);
        }
    };

    private final BroadcastReceiver handleDlnaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null payload, which handleWhitelistMessage logs and ignores as
            // empty.
            final String payload = intent == null ? null : intent.getStringExtra("data");
            // Whitelist changes run on the runtime owner thread.
            executeRuntimeCommand(() -> handleWhitelistMessage(payload));
        }
    };

    /**
     * Only logs receiver state changes; registerCallbacksIfNeeded adds it once, and it is removed
     * right before the endpoint is closed.
     */
    private final QuickCastReceiverListener receiverListener = new QuickCastReceiverListener() {
        @Override
        public void onReceiverEvent(QuickCastReceiverEvent event) {
            PluginLogger.i(TAG, "Receiver state=" + event.getState()
                    + ", context=" + event.getContext().toDiagnosticJson());
        }
    };

    /**
     * Set from startDlna's argument. When false, no DLNA receiver or player-state receiver is
     * started and network handling returns at once.
     */
    private boolean dlnaEnabled = true;
    /**
     * Remembers the last connection, identity, address and interface; update reports whether the
     * binding changed, and only a change triggers a rebuild.
     */
    private final NetworkBindingState networkBindingState = new NetworkBindingState();
    /**
     * The main-looper handler only supplies the delay; the recovery task itself is forwarded to
     * the runtime executor.
     */
    private final Handler lanRecoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each task that LanRecovery posts to the wrapper actually posted on the handler, so
     * cancel can remove that callback.
     */
    private final Map<Runnable, Runnable> lanRecoveryDispatch = new HashMap<>();
    private final LanRecovery lanRecovery = new LanRecovery(new LanRecovery.Scheduler() {
        @Override
        public void post(Runnable task, long delayMs) {
            // When the delay ends, the task is queued on the runtime executor and runs under the
            // instance monitor, and its map entry is removed first so a later cancel finds
            // nothing; once that executor is shut down the task is dropped.
            Runnable dispatch = () -> executeRuntimeCommand(() -> {
                synchronized (DlnaManager.this) {
                    lanRecoveryDispatch.remove(task);
                    task.run();
                }
            });
            // Posting the same task again overwrites its entry, so cancel then removes only the
            // most recent wrapper.
            lanRecoveryDispatch.put(task, dispatch);
            lanRecoveryHandler.postDelayed(dispatch, delayMs);
        }

        @Override
        public void cancel(Runnable task) {
            Runnable dispatch = lanRecoveryDispatch.remove(task);
            if (dispatch != null) {
                lanRecoveryHandler.removeCallbacks(dispatch);
            }
        }
    }, this::resumeLanAfterNetworkChange);

    /**
     * The volume is read once here and the channel check that configures the whitelist is made
     * once here; later changes to either are not picked up by this instance.
     */
    public DlnaManager(Context context, boolean firstStart) {
        // The firstStart flag is not used.
        appContext = context.getApplicationContext();
        volumeSettingUtils = new VolumeSettingUtils(appContext);
        runtimeKvStore = new FileKVStore(appContext, "quickcast_runtime");
        discoveryWhitelist = new DlnaDiscoveryWhitelist(isHotelChannel());
        playbackState.volume = volumeSettingUtils.onGetVolume();
        // Starts the single dispatcher thread now, so the worker already exists when the first
        // request arrives.
        requestExecutor.prestartCoreThread();
    }

    /**
     * Starts with both flags true; synchronized like the two-argument overload, so the two cannot
     * interleave.
     */
    public synchronized void startDlna() {
        startDlna(true, true);
    }

    /**
     * One worker and a bounded queue: accepted requests run strictly in arrival order, and with
     * the default abort policy a full queue makes execute throw RejectedExecutionException. Daemon
     * threads do not keep the process alive.
     */
    private static ThreadPoolExecutor newRequestExecutor() {
        return new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(REQUEST_QUEUE_CAPACITY),
                runnable -> {
                    Thread thread = new Thread(runnable, "dlna-request-dispatcher");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * One thread and an unbounded queue, so runtime commands run one at a time in the order they
     * are submitted.
     */
    private static ExecutorService newRuntimeExecutor() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "quickcast-runtime-owner");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * A second call while started returns early and changes nothing, so stop() still tears down
     * what the first call started. enableAirplay is not read. Native libraries are prepared first
     * because the endpoint is created afterwards.
     */
    public synchronized void startDlna(boolean enableDlna, boolean enableAirplay) {
        if (started) {
            return;
        }
        // Recorded before any other step because registerReceivers, startQuickCastRuntime and the
        // rollback all read it.
        dlnaEnabled = enableDlna;

        // Executors shut down here or in stop() are replaced, so a later start serves commands
        // and requests again.
        if (requestExecutor.isShutdown()) {
            requestExecutor = newRequestExecutor();
        }
        if (runtimeExecutor.isShutdown()) {
            runtimeExecutor = newRuntimeExecutor();
        }
        // On failure both executors are shut down and started stays false, so a later startDlna
        // recreates them and retries from the beginning.
        try {
            prepareNativeLibraries();
        } catch (RuntimeException error) {
            runtimeExecutor.shutdown();
            requestExecutor.shutdown();
            throw error;
        }

        try {
            // The endpoint is created from default options; if creation or logging throws, nothing
            // else has been registered yet, so only the executors are shut down.
            endpoint = QuickCastEndpoint.create(appContext, QuickCastEndpointOptions.builder().build());
            logNativeLoaderState();
        } catch (RuntimeException error) {
            runtimeExecutor.shutdown();
            requestExecutor.shutdown();
            throw error;
        }

        // Callbacks, then receivers, then the runtime; started and acceptingRequests become true
        // only after the runtime start returns without throwing.
        try {
            registerCallbacksIfNeeded();
            registerReceivers();
            startQuickCastRuntime();
            started = true;
            acceptingRequests = true;
            // Seeded with the address chosen by startQuickCastRuntime, so the monitor's first
            // report triggers a rebuild only when it differs from that binding.
            networkBindingState.initialize(bindAddress, bindInterface);
            // Registered last; its callbacks run on the runtime executor and wait on the monitor
            // this method holds, so they see the completed start.
            networkMonitor = new NetworkMonitor(appContext, (connected, wifi, identity) ->
                    // Network changes are handled on the runtime owner thread.
                    executeRuntimeCommand(() ->
                            handleNetworkChanged(connected, identity)));
            networkMonitor.register();
        } catch (RuntimeException error) {
            started = false;
            lanRecovery.cancel();
            if (networkMonitor != null) {
                networkMonitor.unregister();
            }
            acceptingRequests = false;
            unregisterReceivers();
            stopQuickCastRuntime();
            unregisterCallbacks();
            endpoint.removeReceiverListener(receiverListener);
            endpoint.close();
            endpoint = null;
            runtimeExecutor.shutdown();
            requestExecutor.shutdown();
            throw error;
        }
    }

    /**
     * Not synchronized as a whole: the drain waits for the request worker, and that worker needs
     * the monitor in completeDlnaRequest, so holding it across the drain would stall until the
     * drain timeout.
     */
    public void stop() {
        synchronized (this) {
            if (!started) {
                return;
            }

            // Reject new work before native teardown so a concurrent broadcast cannot
            // reach a manager that is being closed.
            started = false;
            lanRecovery.cancel();
            acceptingRequests = false;
            unregisterReceivers();
            if (networkMonitor != null) {
                networkMonitor.unregister();
                networkMonitor = null;
            }
        }

        // Runs outside the monitor; any request accepted before acceptingRequests was cleared is
        // queued ahead of the drain marker and completes against the live manager.
        drainAcceptedRequests();

        // The native receiver is destroyed only after queued requests have run or the drain wait
        // has ended.
        synchronized (this) {
            stopQuickCastRuntime();
            unregisterCallbacks();
            if (endpoint != null) {
                endpoint.removeReceiverListener(receiverListener);
                endpoint.close();
                endpoint = null;
            }
        }
        // Shut down last; queued commands may still run, and later submissions are rejected and
        // dropped silently by executeRuntimeCommand and handleDlnaRequest's catch.
        runtimeExecutor.shutdown();
        requestExecutor.shutdown();
    }

    /*
     * Blocks until the SO manager has prepared the native library files.
     */
    private void prepareNativeLibraries() {
        // Picks which preference update to apply before asking the SO manager for the files, based
        // on this app's version code.
        if (getSelfVersionCode(appContext) <= ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE) {
            EsAppSoPreferenceUtils.updateSoDownloadInfoToTarget(appContext);
        } else {
            EsAppSoPreferenceUtils.fixLastDownloadTime(appContext);
        }

        // The latch turns the asynchronous callback into a blocking wait, and failure carries the
        // error reported by onError.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<EsException> failure = new AtomicReference<>();
        ISoManager soManager = EsProxy.get().getSoManager();
        soManager.prepareSoFiles(
                SO_PACKAGE_NAME,
                false,
                new ISoManager.Callback() {
                    @Override
                    public void onSuccess() {
                        latch.countDown();
                    }

                    @Override
                    public void onError(EsException error) {
                        failure.set(error);
                        latch.countDown();
                    }
                });

        try {
            long timeoutSeconds = 30L;
            // Waits in 30-second slices and logs a warning after each; it has no overall limit and
            // returns only when a callback fires or the thread is interrupted.
            while (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                PluginLogger.w(TAG, "QuickCast native libraries are still "
                        + "being prepared; waiting for SO manager callback.");
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag before throwing unchecked, so startDlna's rollback still
            // runs and the caller can see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "QuickCast native library preparation was interrupted.",
                    error);
        }

        // An onError callback becomes an IllegalStateException with the EsException as its cause,
        // which startDlna rethrows after shutting down the executors.
        if (failure.get() != null) {
            throw new IllegalStateException(
                    "QuickCast native library preparation failed.",
                    failure.get());
        }
    }

    private void logNativeLoaderState() {
        QuickCastNativeLibraryLoadSnapshot snapshot = QuickCastNativeLibraries.getSnapshot();
        PluginLogger.i(TAG, "Native loader state=" + snapshot.getState()
                + ", mode=" + snapshot.getLoaderMode()
                + ", requested=" + snapshot.getRequestedLibraries()
                + ", completed=" + snapshot.getCompletedLibraries());
    }

    /**
     * The flag makes repeated calls add the listener only once per endpoint.
     */
    private void registerCallbacksIfNeeded() {
        if (callbacksRegistered) {
            return;
        }
        endpoint.addReceiverListener(receiverListener);
        callbacksRegistered = true;
    }

    /**
     * Clears the flag only; the listener itself is detached by endpoint.removeReceiverListener in
     * stop and in the rollback.
     */
    private void unregisterCallbacks() {
        if (!callbacksRegistered) {
            return;
        }
        callbacksRegistered = false;
    }

    /**
     * The player-state receiver depends on dlnaEnabled; the rename and whitelist receivers are
     * always registered.
     */
    private void registerReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
        if (dlnaEnabled) {
            manager.registerReceiver(dlnaPlayerStateReceiver, new IntentFilter(ACTION_DLNA_PLAYER_STATE));
        }
        manager.registerReceiver(updateDeviceNameReceiver, new IntentFilter(ACTION_UPDATE_DEVICE_NAME));
        manager.registerReceiver(handleDlnaReceiver, new IntentFilter(ACTION_HANDLE_DLNA));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
        unregisterReceiver(manager, dlnaPlayerStateReceiver);
        unregisterReceiver(manager, updateDeviceNameReceiver);
        unregisterReceiver(manager, handleDlnaReceiver);
    }

    /**
     * Unregistering each receiver separately lets one failure leave the other two still
     * unregistered.
     */
    private void unregisterReceiver(LocalBroadcastManager manager, BroadcastReceiver receiver) {
        try {
            manager.unregisterReceiver(receiver);
        } catch (RuntimeException ignored) {
            // The receiver may not have been registered.
        }
    }

    /**
     * Resolves the address first, because startDlnaRuntimeLocked needs it; with an empty address
     * no receiver starts, yet startDlna still succeeds and a later network change can start it
     * through LAN recovery.
     */
    private synchronized void startQuickCastRuntime() {
        resolveNetworkIdentity();
        if (dlnaEnabled) {
            startDlnaRuntimeLocked();
        }
        PluginLogger.i(TAG, "startQuickCastRuntime: dlna=" + dlnaEnabled + ", airplay=false");
    }

    /**
     * Clearing the active request means later player events stop notifying a renderer that no
     * longer exists.
     */
    private synchronized void stopQuickCastRuntime() {
        if (dlnaEnabled) {
            destroyDlnaManagerLocked();
        }
        activeDlnaProjectionRequest = null;
    }

    /**
     * Stops the handle, then polls every 25 ms for up to 3,000 ms, about 120 polls. A timeout is
     * only logged so teardown goes on, and an interrupt returns at once with the flag restored.
     */
    private void stopReceiverAndWait(QuickCastReceiverHandle handle) {
        if (handle == null) {
            return;
        }
        handle.stop();
        // Poll until the receiver reaches a terminal state or the timeout passes.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(REQUEST_TIMEOUT_MS);
        while (!handle.isTerminal() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(25L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (!handle.isTerminal()) {
            PluginLogger.w(TAG, "Receiver stop timed out: " + handle.getIdentity());
        }
    }

    /**
     * Returns COMPLETE when stopped, disabled or rebound, WAITING when no LAN address exists yet,
     * and RETRY when the start throws or leaves no live manager. For example, with no wlan0, en0
     * or vpn entry the address is empty and the existing runtime is left untouched.
     */
    private synchronized LanRecovery.Result resumeLanAfterNetworkChange() {
        if (!started || !dlnaEnabled) {
            return LanRecovery.Result.COMPLETE;
        }
        resolveNetworkIdentity();
        if (TextUtils.isEmpty(bindAddress)) {
            // No usable LAN address yet; wait for a later recovery pass.
            return LanRecovery.Result.WAITING;
        }
        try {
            startDlnaRuntimeLocked();
            // Requests are accepted again only when a live manager exists, which ends the pause
            // set by handleNetworkChanged.
            acceptingRequests = dlnaManager != null && !dlnaManager.isDestroyed();
            return acceptingRequests
                    ? LanRecovery.Result.COMPLETE
                    : LanRecovery.Result.RETRY;
        } catch (RuntimeException error) {
            PluginLogger.e(TAG, "DLNA network rebind failed", error);
            return LanRecovery.Result.RETRY;
        }
    }

    /**
     * Works in three phases like stop: it decides under the monitor, releases it to drain the
     * request worker, then takes it again to schedule recovery, rechecking started because stop
     * may run in between.
     */
    private void handleNetworkChanged(boolean connected, String identity) {
        synchronized (this) {
            if (!started || !dlnaEnabled) {
                return;
            }
            resolveNetworkIdentity();
            // A disconnect or a missing address cancels any pending recovery pass before the
            // binding comparison.
            if (!connected || TextUtils.isEmpty(bindAddress)) {
                lanRecovery.cancel();
            }

            // An unchanged binding ends here, so repeated reports for the same network never
            // rebuild the receiver.
            if (!networkBindingState.update(connected, identity, bindAddress, bindInterface)) {
                return;
            }
            lanRecovery.cancel();

            // Reject new requests while the binding is rebuilt.
            acceptingRequests = false;
        }

        PluginLogger.i(TAG, "Network binding changed; rebuilding DLNA discovery: " + identity);
        // Queued requests finish against the old manager before recovery replaces it; new ones get
        // SHUTTING_DOWN meanwhile.
        drainAcceptedRequests();

        synchronized (this) {
            if (!started) {
                return;
            }
            activeDlnaProjectionRequest = null;
            // The old manager stays in place until the recovery task calls startDlnaRuntimeLocked,
            // which destroys it before starting a new one.
            lanRecovery.restart();
        }
    }

    private void resolveNetworkIdentity() {
        Map<String, String> ips = GatewayUtils.getIp(appContext);
        // Address and interface are always taken from the same candidate.
        if (ips.containsKey("wlan0")) {
            bindAddress = nonNull(ips.get("wlan0"));
            bindInterface = nonNull(ips.get("wlan0_ipv6"));
        } else if (ips.containsKey("en0")) {
            bindAddress = nonNull(ips.get("en0"));
            bindInterface = nonNull(ips.get("network_name"));
        } else if (ips.containsKey("vpn")) {
            bindAddress = nonNull(ips.get("vpn"));
            bindInterface = "";
        } else {
            bindAddress = "";
            bindInterface = "";
        }
        PluginLogger.i(TAG, "resolveNetworkIdentity: candidates=" + ips
                + ", selectedAddress=" + bindAddress
                + ", selectedInterface=" + bindInterface);
    }

    /**
     * Destroys any existing receiver first, so at most one exists. The fields are assigned only
     * after both the receiver start and the renderer registration succeed, so any failure leaves
     * dlnaManager and renderer null.
     */
    private void startDlnaRuntimeLocked() {
        PluginLogger.i("plugin_dlna", "init dlna");
        destroyDlnaManagerLocked();
        if (TextUtils.isEmpty(bindAddress)) {
            PluginLogger.e(TAG, "DLNA startup aborted: bind address is empty, interface="
                    + bindInterface);
            return;
        }

        PluginLogger.i(TAG, "DLNA runtime create begin: address=" + bindAddress
                + ", interface=" + bindInterface
                + ", whitelistEnabled=" + discoveryWhitelist.isEnabled()
                + ", allowedIpCount=" + discoveryWhitelist.getAllowedIps().size());
        // The config caps renderers at one and takes the whitelist's current switch and IP set, so
        // a rebuild keeps whitelist changes made earlier.
        QuickCastDlnaRuntimeConfig.Builder runtimeConfig = QuickCastDlnaRuntimeConfig
                .builder(bindAddress)
                .maxRenderers(1)
                .requestTimeoutMs(REQUEST_TIMEOUT_MS)
                .discoveryIpFilterEnabled(discoveryWhitelist.isEnabled())
                .discoveryAllowedIps(discoveryWhitelist.getAllowedIps());
        // The interface is added only when known; otherwise the config carries just the address.
        if (!TextUtils.isEmpty(bindInterface)) {
            runtimeConfig.bindInterface(bindInterface);
        }

        // The spec routes every native control request to handleDlnaRequest and forwards native
        // log lines to PluginLogger at info level.
        QuickCastDlnaReceiverSpec spec = QuickCastDlnaReceiverSpec
                .builder(runtimeConfig.build(),
                        this::handleDlnaRequest,
                        buildIxvatraDeviceProfile())
                .logListener((level, component, message) -> PluginLogger.i(
                        TAG,
                        "DLNA native[" + level + "] " + component + ": " + message))
                .build();

        QuickCastDlnaManager created;
        try {
            created = endpoint.startReceiver(spec);
            PluginLogger.i(TAG, "DLNA runtime create returned successfully: diagnostics="
                    + created.getDiagnostics());
        } catch (RuntimeException error) {
            PluginLogger.e(TAG, "DLNA runtime create failed: address=" + bindAddress
                    + ", interface=" + bindInterface
                    + ", error=" + error.getClass().getName()
                    + ", message=" + error.getMessage(), error);
            // Rethrown so startDlna rolls back, or so resumeLanAfterNetworkChange returns RETRY.
            throw error;
        }
        try {
            // The same name is published to InitConfig and used as the renderer's friendly name.
            String deviceName = resolveCurrentDeviceName();
            InitConfig.getDefault().setDeviceName(deviceName);

            QuickCastDlnaRenderer createdRenderer = created.addRenderer(new QuickCastDlnaRendererConfig(
                    DEFAULT_RENDERER_ID,
                    deviceName,
                    getOrCreateUuid(KEY_RENDERER_UUID)));
            // Assigned under the instance monitor, since every caller of this method holds it.
            dlnaManager = created;
            renderer = createdRenderer;
            synchronized (stateLock) {
                playbackState.rendererGeneration = createdRenderer.getGeneration();
                playbackState.rendererId = createdRenderer.getRendererId();
            }
            PluginLogger.i(TAG, "DLNA runtime started: bind=" + bindAddress
                    + ", renderer=" + createdRenderer.getRendererId()
                    + ", whitelistEnabled=" + discoveryWhitelist.isEnabled()
                    + ", allowedIpCount=" + discoveryWhitelist.getAllowedIps().size());
        } catch (RuntimeException error) {
            PluginLogger.e(
                    TAG,
                    "DLNA renderer registration failed: error="
                            + error.getClass().getName()
                            + ", message=" + error.getMessage(),
                    error);
            // Do not retain a half-registered runtime.
            created.stop();
            throw error;
        }
    }

    /**
     * Any failure while building the full profile falls back to the neutral profile; if that also
     * fails, an IllegalStateException propagates out of startDlnaRuntimeLocked.
     */
    private QuickCastDlnaDeviceProfile buildIxvatraDeviceProfile() {
        try {
            return QuickCastDlnaDeviceProfile
                    .builder(
                            "Demo Screen LLC",
                            DEFAULT_DEVICE_NAME_PREFIX)
                    .manufacturerUrl("https://cast.example")
                    .modelDescription("小柚投屏 DLNA Media Renderer")
                    .modelUrl("https://cast.example")
                    .platform("Android", sanitizePlatformVersion(android.os.Build.VERSION.RELEASE))
                    .implementation("QuickCastDLNA", QuickCastRuntime.getSdkBuildInfo().getVersionName())
                    .mediaFormat(QuickCastDlnaMediaFormat.VIDEO_MP4)
                    .mediaFormat(QuickCastDlnaMediaFormat.VIDEO_MATROSKA)
                    .mediaFormat(QuickCastDlnaMediaFormat.VIDEO_MPEG)
                    .mediaFormat(QuickCastDlnaMediaFormat.AUDIO_MPEG)
                    .mediaFormat(QuickCastDlnaMediaFormat.AUDIO_M4A)
                    .mediaFormat(QuickCastDlnaMediaFormat.AUDIO_WAV)
                    .mediaFormat(QuickCastDlnaMediaFormat.AUDIO_FLAC)
                    .mediaFormat(QuickCastDlnaMediaFormat.IMAGE_JPEG)
                    .mediaFormat(QuickCastDlnaMediaFormat.IMAGE_PNG)
                    .mediaFormat(QuickCastDlnaMediaFormat.IMAGE_GIF)
                    .build();
        } catch (Throwable error) {
            PluginLogger.e(TAG, "Failed to build Acme DLNA device profile; using neutral fallback", error);
            try {
                return QuickCastDlnaDeviceProfile.neutral();
            } catch (Throwable fallbackError) {
                PluginLogger.e(TAG, "Failed to build neutral DLNA profile", fallbackError);
                throw new IllegalStateException(
                        "Unable to create DLNA device profile",
                        fallbackError);
            }
        }
    }

    // Replaces characters outside [A-Za-z0-9._-] with '_'; falls back to "0".
    private static String sanitizePlatformVersion(String value) {
        // For example, "13 (beta)" becomes "13__beta_", while a null, blank or all-trimmed value
        // becomes "0".
        if (value == null) {
            return "0";
        }
        try {
            // Trimming happens before the replacement, so surrounding spaces are dropped rather
            // than turned into underscores.
            String sanitized = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
            return sanitized.isEmpty() ? "0" : sanitized;
        } catch (Throwable ignored) {
            return "0";
        }
    }

    /**
     * The renderer field is cleared even when no manager exists. A renderer removal that fails is
     * logged and teardown continues, and dlnaManager is nulled only after the stop wait.
     */
    private void destroyDlnaManagerLocked() {
        QuickCastDlnaManager current = dlnaManager;
        QuickCastDlnaRenderer currentRenderer = renderer;
        renderer = null;
        if (current == null) {
            return;
        }
        // Removal is skipped once the manager is terminal, since there is nothing left to detach
        // from.
        if (currentRenderer != null && !current.isTerminal()) {
            try {
                current.removeRenderer(currentRenderer);
            } catch (RuntimeException error) {
                PluginLogger.w(TAG, "Failed to remove DLNA Renderer during shutdown.", error);
            }
        }
        // Waits up to the request timeout for the receiver to reach a terminal state, while the
        // caller still holds the monitor.
        stopReceiverAndWait(current);
        dlnaManager = null;
    }

    /**
     * Called on the native control thread and returns a dispatch result at once. The manager is
     * captured so the queued task completes the request on the manager that issued it, even if a
     * rebuild replaces the field.
     */
    private int handleDlnaRequest(QuickCastDlnaRequest request) {
        synchronized (this) {
            QuickCastDlnaManager currentManager = dlnaManager;
            // Checked under the monitor, so once stop or a rebuild has cleared acceptingRequests
            // no request can slip into the queue behind the drain marker.
            if (!acceptingRequests || currentManager == null
                    || currentManager.isDestroyed()) {
                return QuickCastDlnaConstants.DispatchResult.SHUTTING_DOWN;
            }
            try {
                // Player work runs off the native control thread.
                requestExecutor.execute(
                        () -> handleDlnaRequestAsync(currentManager, request));
                return QuickCastDlnaConstants.DispatchResult.ACCEPTED;
            } catch (RejectedExecutionException error) {
                PluginLogger.w(TAG, "DLNA request queue is full.");
                return QuickCastDlnaConstants.DispatchResult.QUEUE_FULL;
            }
        }
    }

    /**
     * Runs on the dispatcher thread. It filters stale controls, applies the action, completes the
     * request with a projection, and only then clears the active request for STOP and CLEAR_URI.
     */
    private void handleDlnaRequestAsync(QuickCastDlnaManager currentManager,
            QuickCastDlnaRequest request) {
        PluginLogger.i(TAG, "DLNA control action=" + request.getAction()
                + " context=" + request.getContext().toDiagnosticJson());
        // Read once, so the stale check below compares against one consistent value.
        QuickCastDlnaRequest active = activeDlnaProjectionRequest;
        // Stop, pause and seek must address the active playback.
        int incomingAction = request.getAction();
        // For example, with active playback id A, a PAUSE carrying id B is answered SUPERSEDED
        // without any broadcast; when nothing is active, every control passes.
        if ((incomingAction == QuickCastDlnaConstants.Action.STOP
                || incomingAction == QuickCastDlnaConstants.Action.PAUSE
                || incomingAction == QuickCastDlnaConstants.Action.SEEK)
                && active != null && !request.getRuntimePlaybackId()
                .equals(active.getRuntimePlaybackId())) {
            PluginLogger.w(TAG, "Ignore control for replaced playback; active="
                    + active.getContext().toDiagnosticJson());
            completeDlnaRequest(currentManager, request, QuickCastDlnaConstants.RequestResult.SUPERSEDED,
                    "playback was replaced", null);
            return;
        }

        // A request that throws is answered INTERNAL_ERROR, with its message or a fixed text, and
        // a completion is sent on every path.
        int resultCode = QuickCastDlnaConstants.RequestResult.OK;
        String diagnostic = "";
        try {
            switch (request.getAction()) {
                case QuickCastDlnaConstants.Action.SET_URI:
                    handleDlnaSetUri(request);
                    break;
                case QuickCastDlnaConstants.Action.CLEAR_URI:
                    handleDlnaStopInternal(true);
                    break;
                case QuickCastDlnaConstants.Action.PLAY:
                    // PLAY makes this request the active one before the player is told to play.
                    activeDlnaProjectionRequest = request;
                    handleCompatibilityPlaybackAction("play", -1L);
                    break;
                case QuickCastDlnaConstants.Action.PAUSE:
                    handleCompatibilityPlaybackAction("pause", -1L);
                    break;
                case QuickCastDlnaConstants.Action.STOP:
                    handleDlnaStopInternal(true);
                    break;
                case QuickCastDlnaConstants.Action.SEEK:
                    handleDlnaSeek(request.getSeekPositionMs());
                    break;
                case QuickCastDlnaConstants.Action.SET_VOLUME:
                    // The volume is applied to the device and recorded, so the SET_VOLUME
                    // projection reports the new value.
                    volumeSettingUtils.onSetVolumeTo(request.getVolume(), true);
                    synchronized (stateLock) {
                        playbackState.volume = request.getVolume();
                    }
                    break;
                case QuickCastDlnaConstants.Action.SET_MUTE:
                    // Mute is only recorded in state and echoed in the projection; no broadcast or
                    // device call is made for it.
                    synchronized (stateLock) {
                        playbackState.mute = request.isMute();
                    }
                    break;
                default:
                    resultCode = QuickCastDlnaConstants.RequestResult.UNSUPPORTED_ACTION;
                    diagnostic = "Unsupported DLNA action: " + request.getAction();
                    break;
            }
        } catch (RuntimeException error) {
            resultCode = QuickCastDlnaConstants.RequestResult.INTERNAL_ERROR;
            diagnostic = error.getMessage() == null ? "Unexpected DLNA request failure."
                    : error.getMessage();
            PluginLogger.e(TAG, "Failed to handle DLNA request.", error);
        }
        // The projection may be null, as for PAUSE and SEEK, which then complete with no state
        // update.
        completeDlnaRequest(currentManager, request, resultCode, diagnostic,
                buildRequestProjection(request.getAction()));
        // Cleared after completion, so the request being answered is still the active one while it
        // completes.
        if (request.getAction() == QuickCastDlnaConstants.Action.STOP
                || request.getAction() == QuickCastDlnaConstants.Action.CLEAR_URI) {
            // A stop ends the active DLNA playback.
            activeDlnaProjectionRequest = null;
        }
    }

    /**
     * Negative targets are clamped, so a seek to -500 ms is sent as position 0.
     */
    private void handleDlnaSeek(long positionMs) {
        long targetPositionMs = Math.max(0L, positionMs);
        handleCompatibilityPlaybackAction("seekTo", targetPositionMs);
    }

    /**
     * Resets the next-episode helper and sets route to "dlna", which is what lets
     * handlePlayerStateBroadcast accept later player events for this media.
     */
    private void handleDlnaSetUri(QuickCastDlnaRequest request) {
        activeDlnaProjectionRequest = request;
        mNextEp.reset();
        MediaModel mediaModel = buildDlnaMediaModel(request.getUri(), request.getMetadata());
        synchronized (stateLock) {
            playbackState.route = KEY_DLNA_ROUTE;
            playbackState.mediaModel = mediaModel;
            playbackState.positionMs = 0L;
            playbackState.durationMs = 0L;
            playbackState.playbackState = 0;
            // TRANSITIONING is what lets a following PLAY return a transport projection from
            // buildRequestProjection.
            playbackState.transportState = QuickCastDlnaConstants.TransportState.TRANSITIONING;
        }

        PluginLogger.i(TAG, "DLNA set URI received.");
        sendPlayerUrlBroadcast(mediaModel);
    }

    /**
     * Always broadcasts "stop". When removeMediaModel is true, the state is cleared to NO_MEDIA
     * with an empty route, so later player events are ignored until the next SET_URI.
     */
    private void handleDlnaStopInternal(boolean removeMediaModel) {
        PluginLogger.i(TAG, "DLNA stop bridge clear=" + removeMediaModel
                + " active="
                + (activeDlnaProjectionRequest == null
                        ? "none" : activeDlnaProjectionRequest.getContext().toDiagnosticJson()));
        mNextEp.reset();
        handleCompatibilityPlaybackAction("stop", -1L);
        synchronized (stateLock) {
            // Returning inside the synchronized block releases stateLock as usual; with false, the
            // media and its progress are kept.
            if (!removeMediaModel) {
                return;
            }
            playbackState.mediaModel = null;
            playbackState.route = "";
            playbackState.durationMs = 0L;
            playbackState.positionMs = 0L;
            playbackState.transportState = QuickCastDlnaConstants.TransportState.NO_MEDIA;
            playbackState.playbackState = 0;
        }
    }

    private void handleDlnaNext() {
        mNextEp = NextEpFactory.create("");
        mNextEp.onNextEvent();
    }

    /**
     * Only "play" touches state here; every action is then broadcast, with -1 meaning no position.
     */
    private void handleCompatibilityPlaybackAction(String action, long position) {
        if ("play".equals(action)) {
            synchronized (stateLock) {
                // 3 and 2 are the values this class writes on "play" and "pause" events, so a PLAY
                // from any other state shows TRANSITIONING until the player reports back.
                if (playbackState.playbackState != 3
                        && playbackState.playbackState != 2) {
                    playbackState.transportState = QuickCastDlnaConstants.TransportState.TRANSITIONING;
                }
            }
        }
        // A -1 position is left out of the broadcast by sendPlayerStateBroadcast.
        sendPlayerStateBroadcast(action, position);
    }

    /**
     * Missing names or data, a non-DLNA route and unknown event names are all ignored. For
     * example, two "position" events with data "12000" update the state and notify once, and the
     * second, equal value notifies nothing.
     */
    private void handlePlayerStateBroadcast(Intent intent) {
        if (intent == null) {
            return;
        }
        String eventName = intent.getStringExtra("eventName");
        String eventData = intent.getStringExtra("eventData");
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventData)) {
            return;
        }

        PluginLogger.i(TAG, "Bridge player state: " + eventName + "=" + eventData);
        synchronized (stateLock) {
            // After a stop or clear the route is empty, so late player events cannot revive
            // cleared state.
            if (!KEY_DLNA_ROUTE.equals(playbackState.route)) {
                return;
            }

            // Snapshot of the four reported values, compared below to decide whether to notify.
            int lastTransportState = playbackState.transportState;
            int lastPlayerState = playbackState.playbackState;
            long lastPosition = playbackState.positionMs;
            long lastDuration = playbackState.durationMs;

            if ("play".equals(eventName)) {
                playbackState.playbackState = 3;
                playbackState.transportState = QuickCastDlnaConstants.TransportState.PLAYING;
            } else if ("pause".equals(eventName)) {
                playbackState.playbackState = 2;
                playbackState.transportState = QuickCastDlnaConstants.TransportState.PAUSED;
            } else if ("stop".equals(eventName)) {
                playbackState.playbackState = 0;
                playbackState.transportState = QuickCastDlnaConstants.TransportState.STOPPED;
            } else if ("position".equals(eventName)) {
                playbackState.positionMs = parsePlaybackMetric(eventName, eventData);
            } else if ("duration".equals(eventName)) {
                playbackState.durationMs = parsePlaybackMetric(eventName, eventData);
            } else if ("next".equals(eventName)) {
                // A missing, non-string or unparsable source leaves "", which is handed to
                // NextEpFactory unchanged.
                String source = "";
                try {
                    source = new JSONObject(eventData).optString("source", "");
                } catch (JSONException ignored) {
                    // Not a JSON object; keep the empty source.
                }
                mNextEp = NextEpFactory.create(source);
                mNextEp.onNextEvent();
            } else {
                // Unknown events skip both the playing recalculation and the notify.
                return;
            }

            // While playing, the transport state comes from DlnaMusicProjection using the music
            // flag, position and duration rather than staying at PLAYING.
            if (playbackState.playbackState == 3) {
                boolean musicPlayback = playbackState.mediaModel != null
                        && playbackState.mediaModel.getType() == MODEL_TYPE_DLNA_MUSIC;
                playbackState.transportState = DlnaMusicProjection.playingState(
                        musicPlayback,
                        playbackState.positionMs,
                        playbackState.durationMs);
            }

            // Notifies only on a real change, so a "next" event that leaves all four values
            // unchanged sends nothing.
            if (lastTransportState != playbackState.transportState
                    || lastPlayerState != playbackState.playbackState
                    || lastPosition != playbackState.positionMs
                    || lastDuration != playbackState.durationMs) {
                notifyDlnaProjection();
            }
        }
    }

    /**
     * Example payload: action addIpToWhiteList with ip 10.0.0.7. The whitelist is updated first
     * and the live manager second, and missing keys, wrong types or a bad IP are logged and
     * ignored.
     */
    private void handleWhitelistMessage(String payload) {
        if (TextUtils.isEmpty(payload)) {
            PluginLogger.w(TAG, "Ignore empty DLNA whitelist message.");
            return;
        }

        try {
            JSONObject message = new JSONObject(payload);
            String action = message.getString("action");
            if (ACTION_ENABLE_WHITELIST.equals(action)) {
                boolean enabled = message.getBoolean("status");
                discoveryWhitelist.setEnabled(enabled);
                // A destroyed or absent manager is skipped; the stored switch still applies to the
                // next runtime built.
                QuickCastDlnaManager current = dlnaManager;
                if (current != null && !current.isDestroyed()) {
                    current.setDiscoveryIpFilterEnabled(enabled);
                }
                PluginLogger.i(TAG, "DLNA discovery whitelist enabled=" + enabled);
            } else if (ACTION_ADD_IP_TO_WHITELIST.equals(action)) {
                String ip = requireIpv4(message.getString("ip"));
                // The native manager is updated only when the stored set actually changed, so
                // adding a duplicate IP sends nothing.
                if (discoveryWhitelist.addAllowedIp(ip)) {
                    QuickCastDlnaManager current = dlnaManager;
                    if (current != null && !current.isDestroyed()) {
                        current.addAllowedDiscoveryIp(ip);
                    }
                    PluginLogger.i(TAG, "DLNA discovery whitelist IP added.");
                }
            } else if (ACTION_REMOVE_IP_FROM_WHITELIST.equals(action)) {
                String ip = requireIpv4(message.getString("ip"));
                if (discoveryWhitelist.removeAllowedIp(ip)) {
                    QuickCastDlnaManager current = dlnaManager;
                    if (current != null && !current.isDestroyed()) {
                        current.removeAllowedDiscoveryIp(ip);
                    }
                    PluginLogger.i(TAG, "DLNA discovery whitelist IP removed.");
                }
            } else {
                PluginLogger.w(TAG, "Ignore unsupported DLNA whitelist action: " + action);
            }
        } catch (JSONException | IllegalArgumentException | IllegalStateException error) {
            PluginLogger.w(TAG, "Failed to apply DLNA whitelist message.", error);
        }
    }

    private String requireIpv4(String value) {
        String ip = value == null ? "" : value.trim();
        // The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts and its
        // empty last part is rejected.
        String[] octets = ip.split("\\.", -1);
        if (octets.length != 4) {
            throw new IllegalArgumentException("Invalid whitelist IPv4 address.");
        }
        for (String octet : octets) {
            // A leading zero is rejected only in multi-digit octets, so "0" is accepted and "01"
            // is not.
            if (octet.isEmpty()
                    || octet.length() > 3
                    || (octet.length() > 1 && octet.charAt(0) == '0')) {
                throw new IllegalArgumentException("Invalid whitelist IPv4 address.");
            }
            int numeric;
            try {
                numeric = Integer.parseInt(octet);
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("Invalid whitelist IPv4 address.", error);
            }
            if (numeric < 0 || numeric > 255) {
                throw new IllegalArgumentException("Invalid whitelist IPv4 address.");
            }
        }
        return ip;
    }

    /**
     * Runs on the runtime executor. The name is resolved and published without the monitor; the
     * renderer is updated under it and only while the manager is live.
     */
    private void republishDeviceName() {
        String deviceName = resolveCurrentDeviceName();
        InitConfig.getDefault().setDeviceName(deviceName);
        PluginLogger.i(TAG, "Republish device name: " + deviceName);
        // The manager and renderer are read under the monitor so they cannot be torn down between
        // the check and the call.
        synchronized (this) {
            if (dlnaManager != null && renderer != null && !dlnaManager.isDestroyed()) {
                dlnaManager.updateRendererFriendlyName(renderer, deviceName);
            }
        }
    }

    /**
     * Nothing is sent without a live manager, an active request, or a playback id in its context;
     * a rejected notify is only logged.
     */
    private void notifyDlnaProjection() {
        QuickCastDlnaManager currentManager = dlnaManager;
        QuickCastDlnaRequest projectionRequest = activeDlnaProjectionRequest;
        if (currentManager == null || currentManager.isDestroyed() || projectionRequest == null
                || projectionRequest.getContext().getPlaybackId() == null) {
            return;
        }
        try {
            currentManager.notifyRenderer(projectionRequest, buildProjection());
        } catch (RuntimeException error) {
            PluginLogger.w(TAG, "DLNA projection was rejected as stale.", error);
        }
    }

    /**
     * Each call takes a new revision, and the next-episode helper may adjust the reported status
     * and position.
     */
    private QuickCastDlnaProjection buildProjection() {
        synchronized (stateLock) {
            return DlnaMusicProjection.progress(
                    projectionRevision.getAndIncrement(),
                    mNextEp.computePlayerStatus(playbackState.transportState),
                    mNextEp.computePosition(playbackState.positionMs,
                            playbackState.durationMs),
                    playbackState.durationMs);
        }
    }

    /**
     * SET_VOLUME carries only the volume and SET_MUTE only the mute flag. SET_URI, CLEAR_URI,
     * STOP, and PLAY while TRANSITIONING carry the transport state and URI; anything else returns
     * null.
     */
    private QuickCastDlnaProjection buildRequestProjection(int action) {
        synchronized (stateLock) {
            QuickCastDlnaProjection.Builder builder = QuickCastDlnaProjection
                    .builder(projectionRevision.getAndIncrement());
            if (action == QuickCastDlnaConstants.Action.SET_VOLUME) {
                return builder.volume(playbackState.volume).build();
            }
            if (action == QuickCastDlnaConstants.Action.SET_MUTE) {
                return builder.mute(playbackState.mute).build();
            }
            // For example, a PLAY after a "pause" event leaves transportState PAUSED, because
            // handleCompatibilityPlaybackAction keeps it when the state is 2, so the PLAY gets a
            // null projection.
            if (action != QuickCastDlnaConstants.Action.SET_URI
                    && action != QuickCastDlnaConstants.Action.CLEAR_URI
                    && action != QuickCastDlnaConstants.Action.STOP
                    && (action != QuickCastDlnaConstants.Action.PLAY
                            || playbackState.transportState != QuickCastDlnaConstants.TransportState.TRANSITIONING)) {
                return null;
            }
            return builder.transportState(playbackState.transportState)
                    .uri(playbackState.mediaModel == null ? "" : playbackState.mediaModel.getUrl())
                    .build();
        }
    }

    /**
     * Runs under the monitor, so a completion cannot overlap the teardown in stop's second phase;
     * requests whose manager is already destroyed are dropped.
     */
    private void completeDlnaRequest(QuickCastDlnaManager manager,
            QuickCastDlnaRequest request,
            int resultCode,
            String diagnostic,
            QuickCastDlnaProjection projection) {
        // The manager is the one captured at dispatch, not the current field, so a completion
        // never goes to a different receiver.
        synchronized (this) {
            if (manager == null || manager.isDestroyed()) {
                return;
            }
            try {
                manager.completeRequest(request, resultCode, diagnostic, projection);
            } catch (RuntimeException error) {
                PluginLogger.w(TAG, "DLNA request completion was rejected.", error);
            }
        }
    }

    /**
     * Fields come from the DIDL metadata; the type uses the parsed class before falling back to
     * the URI extension.
     */
    private MediaModel buildDlnaMediaModel(String uri, String metadata) {
        MediaModel mediaModel = new MediaModel();
        mediaModel.setUrl(uri);
        // The title falls back from dc:title to the last path segment and then to the whole URI,
        // so a path ending in /media/clip.mp4 with no dc:title gives clip.mp4.
        mediaModel.setTitle(firstNonEmpty(
                DlnaDataParseUtils.getElementValue(metadata, "dc:title"),
                extractTitle(uri)));
        mediaModel.setArtist(DlnaDataParseUtils.getElementValue(metadata, "upnp:artist"));
        mediaModel.setAlbum(DlnaDataParseUtils.getElementValue(metadata, "upnp:album"));
        mediaModel.setAlbumUri(DlnaDataParseUtils.getElementValue(metadata, "upnp:albumArtURI"));
        mediaModel.setObjectClass(DlnaDataParseUtils.getElementValue(metadata, "upnp:class"));
        mediaModel.setType(resolveDlnaType(mediaModel.getObjectClass(), uri));
        mediaModel.setUa(USER_AGENT_DLNA);
        return mediaModel;
    }

    /**
     * The class wins over the extension. For example, a class containing "audio" gives music
     * whatever the URI, and with no class a path ending in ".png" gives photo.
     */
    private int resolveDlnaType(String objectClass, String uri) {
        String normalizedClass = nonNull(objectClass).toLowerCase(Locale.ROOT);
        if (normalizedClass.contains("image")) {
            return MODEL_TYPE_DLNA_PHOTO;
        }
        if (normalizedClass.contains("audio")) {
            return MODEL_TYPE_DLNA_MUSIC;
        }

        // The extension is matched against the end of the whole lowercased URI, so a query string
        // such as "song.mp3?t=1" falls through to the URL type.
        String path = nonNull(uri).toLowerCase(Locale.ROOT);
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
                || path.endsWith(".bmp") || path.endsWith(".gif") || path.endsWith(".webp")) {
            return MODEL_TYPE_DLNA_PHOTO;
        }
        if (path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".wav")
                || path.endsWith(".flac") || path.endsWith(".m4a") || path.endsWith(".ogg")) {
            return MODEL_TYPE_DLNA_MUSIC;
        }
        return MODEL_TYPE_DLNA_URL;
    }

    /**
     * Carries every MediaModel field as an extra on the shared DLNA state action.
     */
    private void sendPlayerUrlBroadcast(MediaModel mediaModel) {
        Intent intent = new Intent(ACTION_DLNA_STATE);
        intent.putExtra("actionType", ACTION_PLAYER_URL);
        intent.putExtra("title", mediaModel.getTitle());
        intent.putExtra("url", mediaModel.getUrl());
        intent.putExtra("type", mediaModel.getType());
        intent.putExtra("album", mediaModel.getAlbum());
        intent.putExtra("artist", mediaModel.getArtist());
        intent.putExtra("albumiconuri", mediaModel.getAlbumUri());
        intent.putExtra("object_class", mediaModel.getObjectClass());
        intent.putExtra("user_agent", mediaModel.getUa());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * The "__from__" extra marks the command as coming from DLNA casting.
     */
    private void sendPlayerStateBroadcast(String action, long position) {
        L.logD("PlayerState: " + action + ", " + position);
        Intent intent = new Intent(ACTION_DLNA_STATE);
        intent.putExtra("actionType", ACTION_PLAYER_STATE);
        intent.putExtra("__from__", "cast_dlna");
        intent.putExtra("action", action);
        // Only a non-negative position is sent; callers pass -1 when there is none.
        if (position >= 0) {
            intent.putExtra("position", position);
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * A stored name wins after trimming; otherwise the fixed prefix is followed by "_" and the
     * last segment of the current IP.
     */
    private String resolveCurrentDeviceName() {
        // A new store is opened on each call, so a rename saved elsewhere is picked up by the next
        // republish.
        FileKVStore kvStore = new FileKVStore(appContext, "dlna_name_kv_store");
        String dlnaName = kvStore.getString(DLNA_NAME, "");
        if (!dlnaName.trim().isEmpty()) {
            return dlnaName.trim();
        }
        return DEFAULT_DEVICE_NAME_PREFIX + getDeviceNameSuffix();
    }

    /**
     * Uses the same wlan0, en0, vpn priority as resolveNetworkIdentity; with none of them, an
     * empty IP is passed to extractLastSegment.
     */
    private String getDeviceNameSuffix() {
        Map<String, String> ips = GatewayUtils.getIp(appContext);
        String ip = "";
        if (ips.containsKey("wlan0")) {
            ip = nonNull(ips.get("wlan0"));
        } else if (ips.containsKey("en0")) {
            ip = nonNull(ips.get("en0"));
        } else if (ips.containsKey("vpn")) {
            ip = nonNull(ips.get("vpn"));
        }
        return "_" + GatewayUtils.extractLastSegment(ip);
    }

    /**
     * A stored value is kept only when it is non-empty and differs from the UUID derived from the
     * package name and key; otherwise a random UUID is generated and stored.
     */
    private String getOrCreateUuid(String key) {
        String current = runtimeKvStore.getString(key, "");
        // A stored UUID derived from the package name is replaced by a random one.
        String legacySeed = appContext.getPackageName() + ":" + key;
        String legacyUuid = UUID.nameUUIDFromBytes(legacySeed.getBytes(StandardCharsets.UTF_8))
                .toString();
        // On a first run the stored value is empty, so a random UUID is created once and reused
        // afterwards.
        if (!TextUtils.isEmpty(current) && !legacyUuid.equals(current)) {
            return current;
        }
        String uuid = UUID.randomUUID().toString();
        runtimeKvStore.putString(key, uuid);
        return uuid;
    }

    /**
     * A case-insensitive prefix check, so "PrivateTV" gives true and a null channel gives false.
     */
    private boolean isHotelChannel() {
        String channel = InitConfig.getDefault().getChannel();
        return channel != null && channel.toLowerCase(Locale.ROOT).startsWith("private");
    }

    private boolean isDlnaRoute() {
        synchronized (stateLock) {
            return KEY_DLNA_ROUTE.equals(playbackState.route);
        }
    }

    /**
     * Any value that does not parse, including null, gives 0, which the caller cannot tell apart
     * from a literal "0".
     */
    private long safeParseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Accepts a plain number, a JSON object keyed by the event name, or a braced name=value or
     * name:value pair; anything else, or a different name, gives 0.
     */
    private long parsePlaybackMetric(String eventName, String data) {
        String raw = nonNull(data).trim();
        if (TextUtils.isEmpty(raw)) {
            return 0L;
        }
        long direct = safeParseLong(raw);
        // A zero result from anything other than the literal "0" means the parse failed, so the
        // other formats are tried.
        if (direct != 0L || "0".equals(raw)) {
            return direct;
        }
        try {
            JSONObject jsonObject = new JSONObject(raw);
            if (jsonObject.has(eventName)) {
                return jsonObject.optLong(eventName, 0L);
            }
        } catch (JSONException ignored) {
            // Not a JSON object; try the key=value form below.
        }
        // The fallback reads one pair only and splits at the first '=' or, if none, the first ':'.
        if (raw.startsWith("{") && raw.endsWith("}")) {
            String body = raw.substring(1, raw.length() - 1).trim();
            int separator = body.indexOf('=');
            if (separator < 0) {
                separator = body.indexOf(':');
            }
            // A separator at index 0 means an empty name, which is rejected.
            if (separator > 0) {
                String name = body.substring(0, separator).trim();
                String number = body.substring(separator + 1).trim();
                if (eventName.equals(name)) {
                    return safeParseLong(number);
                }
            }
        }
        return 0L;
    }

    /**
     * Uri.parse gives a null last segment when the path is empty, and the whole URL is returned
     * then.
     */
    private String extractTitle(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String lastSegment = Uri.parse(url).getLastPathSegment();
        return lastSegment == null ? url : lastSegment;
    }

    /**
     * Treats null and "" alike, and never returns null.
     */
    private String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? nonNull(second) : first;
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Waits up to 3,500 ms for a marker task queued behind every accepted request; if the executor
     * is already shut down, nothing is waited for.
     */
    private void drainAcceptedRequests() {
        CountDownLatch drained = new CountDownLatch(1);
        try {
            // The single worker runs this marker only after all previously accepted requests.
            requestExecutor.execute(drained::countDown);
            // A timeout is only logged, and the caller continues with teardown or rebuild.
            if (!drained.await(REQUEST_TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS)) {
                PluginLogger.w(TAG, "Timed out waiting for accepted DLNA requests to drain.");
            }
        } catch (RejectedExecutionException ignored) {
            // The request executor is already shut down.
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Exceptions are caught inside the task so a failing command does not end the runtime worker
     * thread; submissions after shutdown are dropped.
     */
    private void executeRuntimeCommand(Runnable command) {
        try {
            runtimeExecutor.execute(() -> {
                try {
                    command.run();
                } catch (RuntimeException error) {
                    PluginLogger.e(TAG, "QuickCast runtime command failed.", error);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The runtime executor is already shut down.
        }
    }

    /**
     * Uses the long version code on API 28 and above and the int field below it.
     */
    private long getSelfVersionCode(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // 获取本应用信息
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // SDK 28+ 用 getLongVersionCode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pi.getLongVersionCode();
            }
            else {
                return pi.versionCode;
            }
        }
        catch (Exception e) {
            PluginLogger.w(TAG, "Unable to read plugin version code.", e);
            // Returning the threshold on failure makes prepareNativeLibraries take the
            // updateSoDownloadInfoToTarget branch.
            return ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE;
        }
    }

    /**
     * Mutable playback snapshot; every field is read and written only while holding stateLock.
     */
    private static final class PlaybackState {
        String route = "";
        MediaModel mediaModel;
        long positionMs;
        long durationMs;
        int volume;
        boolean mute;
        long rendererGeneration;
        String rendererId = "";
        /**
         * The code writes 3 on a play event, 2 on pause, and 0 on stop, set URI and clear.
         */
        int playbackState = 0;
        int transportState = QuickCastDlnaConstants.TransportState.NO_MEDIA;
    }
}
