/*
 * Holds the one process-wide Context the SDK runs with and passes each change on to diagnostics,
 * the discovery host and QuickCast.setContext. Each context carries a priority: application 1 or
 * service 2. A Service already held is kept when a non-Service context arrives, and a null context
 * clears everything. All reads and writes of the stored context happen under one lock.
 */
package com.veltenia.cast.internal;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.veltenia.cast.QuickCast;
import com.veltenia.cast.diagnostics.QuickCastDiagnostics;

public final class QuickCastRuntimeContext {
    private static final String TAG = "QuickCast";

    private static final Object CONTEXT_LOCK = new Object();
    private static final int CONTEXT_PRIORITY_NONE = 0;
    private static final int CONTEXT_PRIORITY_APPLICATION = 1;
    private static final int CONTEXT_PRIORITY_SERVICE = 2;

    /**
     * Guarded by CONTEXT_LOCK; the priority moves with it and is NONE exactly when this is null.
     */
    private static Context currentContextRef;
    private static int currentContextPriority = CONTEXT_PRIORITY_NONE;

    private QuickCastRuntimeContext() {}

    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        QuickCastDiagnostics.initialize(appContext != null ? appContext : context);
        // Uses the application context when available and falls back to the given context when
        // getApplicationContext returns null.
        updateContext(appContext != null ? appContext : context, CONTEXT_PRIORITY_APPLICATION, "initialize");
    }

    public static void setContext(Context context) {
        // A Service gets priority 2 and anything else gets 1, so a later application context
        // cannot replace it.
        updateContext(
                context,
                context instanceof Service ?
                        CONTEXT_PRIORITY_SERVICE :
                        CONTEXT_PRIORITY_APPLICATION,
                "direct");
    }

    public static Context currentContextOrNull() {
        return resolveContext();
    }

    public static Context resolveContext() {
        synchronized (CONTEXT_LOCK) {
            return currentContextRef;
        }
    }

    private static void updateContext(Context context, int priority, String source) {
        synchronized (CONTEXT_LOCK) {
            if (context == null) {
                QuickCastDiscoveryHost existing = QuickCastDiscoveryHost.instanceOrNull();
                if (existing != null) {
                    existing.unregisterAllRegisteredServices();
                }
                currentContextRef = null;
                currentContextPriority = CONTEXT_PRIORITY_NONE;
                Log.i(
                        TAG,
                        "setContext clear source=" + source);
                QuickCast.setContext((Object) null);
                return;
            }
            // A service context is not replaced by a lower-priority non-service context.
            if (currentContextPriority > priority
                    && currentContextRef instanceof Service
                    && !(context instanceof Service)) {
                Log.i(
                        TAG,
                        "setContext preserve service source=" + source
                                + " incoming=" + context.getClass().getName());
                return;
            }
            currentContextRef = context;
            currentContextPriority = priority;
            Log.i(
                    TAG,
                    "setContext apply source=" + source
                            + " priority=" + priority
                            + " class=" + context.getClass().getName());
            QuickCastDiagnostics.updateContext(context);
            // QuickCast receives the discovery host rather than the raw context; ensure builds the
            // host from the first context only, so later updates hand QuickCast the same host.
            QuickCast.setContext((Object) QuickCastDiscoveryHost.ensure(context));
        }
    }
}
