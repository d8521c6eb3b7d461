/*
 * Process-wide singleton that owns the discovery engine and relays its callbacks into
 * QuickCastEndpointRuntime. ensure creates it lazily under a lock, and later calls return the same
 * instance whatever context they pass. The engine reports status strings and found endpoints, each
 * tagged with a generation number. Each status is forwarded together with the current running flag
 * and a code derived from its text.
 */
package com.veltenia.cast.internal;

import android.content.Context;
import android.content.ContextWrapper;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.discovery.QuickCastDiscoveryEngine;
import com.veltenia.cast.endpoint.QuickCastEndpointRuntime;
import com.veltenia.cast.events.QuickCastRuntimeStatusCode;

public final class QuickCastDiscoveryHost extends ContextWrapper {

    private static final Object LOCK = new Object();

    private static QuickCastDiscoveryHost instance;

    private final QuickCastDiscoveryEngine discoveryEngine;

    private QuickCastDiscoveryHost(Context context) {
        // The wrapper is based on the application context when one exists, so the singleton does
        // not keep the caller's own context.
        super(resolveApplicationContext(context));

        discoveryEngine = new QuickCastDiscoveryEngine(
                getBaseContext(),
                new QuickCastDiscoveryEngine.Callback() {
                    @Override
                    public void onStatus(int generation, String status) {
                        // isDiscoveryRunning is asked when the callback fires, so the reported
                        // flag is the engine's state at that moment.
                        QuickCastEndpointRuntime.onDiscoveryStateChanged(
                                generation,
                                isDiscoveryRunning(),
                                status,
                                discoveryStatusCode(status));
                    }

                    @Override
                    public void onEndpoint(
                            int generation,
                            QuickCastDiscoveryEngine.DiscoveredEndpoint endpoint) {
                        QuickCastEndpointRuntime.onDiscoveryDeviceFound(
                                generation,
                                endpoint.protocol,
                                endpoint.id,
                                endpoint.name,
                                endpoint.host,
                                endpoint.port,
                                endpoint.meta,
                                endpoint.source);
                    }
                });
    }

    public static QuickCastDiscoveryHost ensure(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new QuickCastDiscoveryHost(context);
            }
            return instance;
        }
    }

    public static QuickCastDiscoveryHost instanceOrNull() {
        synchronized (LOCK) {
            return instance;
        }
    }

    public static void initialize(Context context) {
        ensure(context);
    }

    /**
     * The DLNA discovery flag is read at each start, so a flag change only takes effect on the
     * next start.
     */
    public void startDiscovery() {
        // Protocol 2 is DLNA.
        discoveryEngine.start(new QuickCastDiscoveryEngine.Config(
                QuickCastFeatureFlags.isDiscoveryEnabled(QuickCastProtocol.DLNA)));
    }

    public void stopDiscovery() {
        discoveryEngine.stop();
    }

    public boolean isDiscoveryRunning() {
        return discoveryEngine.isRunning();
    }

    public void restartDiscoveryIfRunning() {
        // Restarts only when the endpoint runtime allows it and discovery is already running; a
        // stopped engine stays stopped, and a running one picks up the new flag through stop and
        // then start.
        if (!QuickCastEndpointRuntime.shouldAutoRestartDiscoveryAfterFeatureFlagChange()) {
            return;
        }
        if (!isDiscoveryRunning()) {
            return;
        }
        stopDiscovery();
        startDiscovery();
    }

    public void unregisterAllRegisteredServices() {
    }

    private static int discoveryStatusCode(String status) {
        // Any status containing "disabled" in any letter case, such as "DLNA Disabled", maps to
        // CODE_DISABLED; null and all other text map to CODE_OK.
        if (status != null && status.toLowerCase().contains("disabled")) {
            return QuickCastRuntimeStatusCode.CODE_DISABLED;
        }
        return QuickCastRuntimeStatusCode.CODE_OK;
    }

    private static Context resolveApplicationContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }
}
