package com.veltenia.cast.endpoint;

import com.veltenia.cast.diagnostics.QuickCastDiagnostics;
import com.veltenia.cast.diagnostics.QuickCastReceiverDiagnostics;
import com.veltenia.cast.events.QuickCastRuntimeStatusCode;
import com.veltenia.cast.internal.runtime.QuickCastDiscoveryLifecycleObserver;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide bridge from the native callbacks (through QuickCast) and from the discovery host to
 * the active endpoint. Each callback is recorded in diagnostics and then handed, synchronously on
 * the calling thread and with no lock held, to the one installed discovery lifecycle observer.
 * Calls while no observer is installed are only recorded.
 */
public final class QuickCastEndpointRuntime {
    /**
     * At most one observer, the active endpoint's. It is replaced only by install and cleared only
     * by an uninstall of the same instance.
     */
    private static final AtomicReference<QuickCastDiscoveryLifecycleObserver> DISCOVERY_OBSERVER =
            new AtomicReference<>();

    private QuickCastEndpointRuntime() {
    }

    public static void installDiscoveryLifecycleObserver(
            QuickCastDiscoveryLifecycleObserver observer) {
        DISCOVERY_OBSERVER.set(Objects.requireNonNull(observer, "observer"));
    }

    /**
     * Clears the slot only while it still holds this observer, so an endpoint that never installed
     * its observer cannot remove another endpoint's.
     */
    public static void uninstallDiscoveryLifecycleObserver(
            QuickCastDiscoveryLifecycleObserver observer) {
        DISCOVERY_OBSERVER.compareAndSet(observer, null);
    }

    /**
     * A restart after a discovery flag change stops and starts the engine, which moves its
     * generation past the one an endpoint's discovery run is bound to. While an endpoint observes
     * discovery the restart is therefore left out; the flag applies to its next start.
     */
    public static boolean shouldAutoRestartDiscoveryAfterFeatureFlagChange() {
        return DISCOVERY_OBSERVER.get() == null;
    }

    public static void onNativeDiagnosticEvent(
            int severity,
            String protocol,
            String stage,
            String sessionId,
            String message) {
        QuickCastDiagnostics.recordNativeEvent(severity, protocol, stage, sessionId, message);
        QuickCastReceiverDiagnostics.onNativeDiagnosticEvent(severity, protocol, stage, sessionId, message);
    }

    /** Native state report without a code: the same as code CODE_OK. */
    public static void onDiscoveryStateChanged(boolean running, String message) {
        onDiscoveryStateChanged(running, message, QuickCastRuntimeStatusCode.CODE_OK);
    }

    /**
     * Native state report. It carries no generation, so it is forwarded with generation 0, which
     * an endpoint accepts only before its discovery run is bound to an engine generation.
     */
    public static void onDiscoveryStateChanged(boolean running, String message, int code) {
        onDiscoveryStateChanged(0L, running, message, code);
    }

    /**
     * State report of the discovery engine under its generation; code is a
     * QuickCastRuntimeStatusCode value (CODE_DISABLED when flags disabled the start).
     */
    public static void onDiscoveryStateChanged(
            long generation,
            boolean running,
            String message,
            int code) {
        QuickCastDiagnostics.recordDiscoveryState(running, code, "", -1L, message);
        QuickCastDiscoveryLifecycleObserver observer = DISCOVERY_OBSERVER.get();
        if (observer == null) {
            return;
        }
        observer.onDiscoveryStateChanged(generation, running, message, code);
    }

    /**
     * Native device report. It carries neither generation nor key: it is forwarded with
     * generation 0 and an empty key, as the discovery engine reports a device without an id.
     */
    public static void onDiscoveryDeviceFound(
            int protocol,
            String name,
            String host,
            int port,
            String meta,
            String source) {
        onDiscoveryDeviceFound(
                0L,
                protocol,
                "",
                name,
                host,
                port,
                meta,
                source);
    }

    /**
     * Device report of the discovery engine under its generation.
     */
    public static void onDiscoveryDeviceFound(
            long generation,
            int protocol,
            String stableKey,
            String name,
            String host,
            int port,
            String meta,
            String source) {
        // The diagnostics recorder takes source before meta.
        QuickCastDiagnostics.recordDiscoveryDeviceFound(protocol, name, host, port, source, meta);
        QuickCastDiscoveryLifecycleObserver observer = DISCOVERY_OBSERVER.get();
        if (observer == null) {
            return;
        }
        observer.onDiscoveryDeviceFound(generation, protocol, stableKey, name, host, port, meta, source);
    }
}
