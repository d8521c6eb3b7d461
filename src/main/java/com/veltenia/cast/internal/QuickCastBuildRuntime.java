/*
 * Reports build identity for the Java SDK layer and for the native library, and decides whether
 * native loading is skipped in host tests. The SDK info is a fixed value built anew on each call.
 * The native info is read once as JSON from QuickCast.getNativeBuildInfoJsonNative and cached with
 * double-checked locking. Feature and ABI queries and the one-time log all read that cached value.
 */
package com.veltenia.cast.internal;

import android.os.Build;
import android.util.Log;

import com.veltenia.cast.QuickCast;

import org.json.JSONObject;

public final class QuickCastBuildRuntime {
    private static final String TAG = "QuickCast";
    /**
     * Stays null until the first getNativeBuildInfo call resolves it; it is volatile so the
     * unlocked read sees a fully built object.
     */
    private static volatile QuickCast.BuildInfo nativeBuildInfo;

    private static volatile boolean nativeBuildInfoLogged;

    private QuickCastBuildRuntime() {}

    public static String getSdkDisplayVersion() {
        return "1.0.0 (20261111T125511Z-d9c8fc420674-dirty)";
    }

    public static QuickCast.BuildInfo getSdkBuildInfo() {
        return new QuickCast.BuildInfo("cast-sdk", "1.0.0", 1, "20261111T125511Z-d9c8fc420674-dirty", "1.0.0-20261111T125511Z-d9c8fc420674-dirty", "20261111T125511Z", "d9c8fc420674", true, 0, 0L);
    }

    public static QuickCast.BuildInfo getNativeBuildInfo() {
        QuickCast.BuildInfo cached = nativeBuildInfo;
        if (cached != null) {
            return cached;
        }
        // Rechecks under the class lock so that concurrent first callers resolve the native info
        // only once; later calls return from the unlocked read above.
        synchronized (QuickCastBuildRuntime.class) {
            if (nativeBuildInfo == null) {
                nativeBuildInfo = resolveNativeBuildInfo();
            }
            return nativeBuildInfo;
        }
    }

    public static int getNativeAbiVersion() {
        return getNativeBuildInfo().getAbiVersion();
    }

    public static long getNativeFeatureFlags() {
        return getNativeBuildInfo().getFeatureFlags();
    }

    public static boolean supportsNativeFeature(long featureFlag) {
        return getNativeBuildInfo().supportsFeature(featureFlag);
    }

    public static void logNativeBuildInfoOnce() {
        if (nativeBuildInfoLogged) {
            return;
        }
        // The flag is set only after the log line is written and inside the lock, so racing
        // callers log once; if anything throws first, the flag stays false and a later call tries
        // again.
        synchronized (QuickCastBuildRuntime.class) {
            if (nativeBuildInfoLogged) {
                return;
            }
            QuickCast.BuildInfo info = getNativeBuildInfo();
            Log.i(TAG, "nativeBuildInfo component=" + info.getComponent()
                    + " versionName=" + info.getVersionName()
                    + " versionCode=" + info.getVersionCode()
                    + " abiVersion=" + info.getAbiVersion()
                    + " featureFlags=0x" + Long.toHexString(info.getFeatureFlags())
                    + " buildLabel=" + info.getBuildLabel()
                    + " buildTimeUtc=" + info.getBuildTimeUtc()
                    + " gitSha=" + info.getGitSha()
                    + " dirty=" + info.isDirty());
            nativeBuildInfoLogged = true;
        }
    }

    public static void configureNativeEnv() {}

    public static boolean shouldSkipNativeLoadForHostTests() {
        // A system property set to true skips loading outright; otherwise a Robolectric
        // fingerprint counts, and any failure reading Build is treated as not a host test.
        if (Boolean.getBoolean("quickcast.skipNativeLoad")) {
            return true;
        }
        try {
            return "robolectric".equals(Build.FINGERPRINT);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static QuickCast.BuildInfo resolveNativeBuildInfo() {
        try {
            String raw = QuickCast.getNativeBuildInfoJsonNative();
            // A null or blank reply, or any throw from the native call or from parsing, yields an
            // empty info object named for the library instead of an exception.
            if (raw == null || raw.trim().isEmpty()) {
                return QuickCast.BuildInfo.empty("libquickcast.so");
            }
            JSONObject object = new JSONObject(raw);
            // Absent keys take the given defaults, and negative numbers are clamped to zero, so a
            // version_code of -5 is stored as 0.
            return new QuickCast.BuildInfo(
                    object.optString("component", "libquickcast.so"),
                    object.optString("version_name", ""),
                    Math.max(0, object.optInt("version_code", 0)),
                    object.optString("diagnostic_marker", ""),
                    object.optString("build_label", ""),
                    object.optString("build_time_utc", ""),
                    object.optString("git_sha", ""),
                    object.optBoolean("dirty", false),
                    Math.max(0, object.optInt("abi_version", 0)),
                    Math.max(0L, object.optLong("feature_flags", 0L)));
        } catch (Throwable ignored) {
            return QuickCast.BuildInfo.empty("libquickcast.so");
        }
    }
}
