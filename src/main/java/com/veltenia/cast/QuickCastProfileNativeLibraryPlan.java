/*
 * Builds one native library load plan when the class is initialized and hands that same instance
 * to every caller of get. The plan names the library "quickcast" and carries a callback that runs
 * QuickCastBuildRuntime.configureNativeEnv.
 */
package com.veltenia.cast;

import com.veltenia.cast.internal.QuickCastBuildRuntime;
import com.veltenia.cast.internal.nativebridge.QuickCastNativeLibraryLoadPlan;

import java.util.Collections;

/**
 * Internal native library load plan for the active QuickCast profile.
 */
final class QuickCastProfileNativeLibraryPlan {

    private static final QuickCastNativeLibraryLoadPlan PLAN = QuickCastNativeLibraryLoadPlan.create(
            Collections.singletonList("quickcast"),
            new Runnable() {
                @Override
                public void run() {
                    QuickCastBuildRuntime.configureNativeEnv();
                }
            },
            null);

    private QuickCastProfileNativeLibraryPlan() {
    }

    static QuickCastNativeLibraryLoadPlan get() {
        return PLAN;
    }
}
