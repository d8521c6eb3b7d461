/*
 * Static facade over QuickCast. Initialization, native loading, version and ABI queries and native
 * feature-flag checks all delegate to it, while the two build-info getters wrap the raw result in
 * QuickCastBuildInfo tagged with a component label.
 */
package com.veltenia.cast;

import android.content.Context;

/**
 * Utility wrapper for runtime metadata and feature probing.
 */
public final class QuickCastRuntime {

    /**
     * These are single-bit masks: 1L << 1 is 2 and 1L << 9 is 512, so one can be tested as
     * (getNativeFeatureFlags() & NATIVE_FEATURE_DLNA_RENDERER) != 0.
     */
    public static final long NATIVE_FEATURE_DLNA = 1L << 1;
    public static final long NATIVE_FEATURE_DLNA_RENDERER = 1L << 9;
    public static final long NATIVE_FEATURE_DLNA_CONTROL_POINT = 1L << 10;
    public static final long NATIVE_FEATURE_DLNA_PLAYLIST = 1L << 11;

    private QuickCastRuntime() {
    }

    public static void initialize(Context context) {
        QuickCast.initialize(context);
    }

    public static void ensureNativeLoaded() {
        QuickCast.ensureNativeLoaded();
    }

    public static String getSdkDisplayVersion() {
        return QuickCast.getSdkDisplayVersion();
    }

    public static QuickCastBuildInfo getSdkBuildInfo() {
        // The label "cast-sdk" here and "libquickcast.so" below tell the two build descriptions
        // apart.
        return QuickCastBuildInfo.from(QuickCast.getSdkBuildInfo(), "cast-sdk");
    }

    public static QuickCastBuildInfo getNativeBuildInfo() {
        return QuickCastBuildInfo.from(QuickCast.getNativeBuildInfo(), "libquickcast.so");
    }

    public static int getNativeAbiVersion() {
        return QuickCast.getNativeAbiVersion();
    }

    public static long getNativeFeatureFlags() {
        return QuickCast.getNativeFeatureFlags();
    }

    public static boolean supportsNativeFeature(long featureFlag) {
        return QuickCast.supportsNativeFeature(featureFlag);
    }

    public static void resetFeatureFlags() {
        QuickCast.resetFeatureFlags();
    }
}
