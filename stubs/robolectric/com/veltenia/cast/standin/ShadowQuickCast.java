/*
 * Stand-in for the native DLNA engine libquickcast.so, which ships apart from this code and cannot
 * be had here: the ten natives of QuickCast, as a Robolectric shadow (robolectric.properties
 * registers it). The four control-point natives are not exported, so the SDK's own Java path does
 * that work.
 */
package com.veltenia.cast.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.veltenia.cast.QuickCast", isInAndroidSdk = false)
public final class ShadowQuickCast {
    /** DLNA 2 | RENDERER 512 | CONTROL_POINT 1024 | PLAYLIST 2048. */
    private static final long FEATURE_FLAGS = 3586L;

    static volatile boolean debugLogging;
    private static volatile Object context;

    @Implementation
    protected static void bindDlnaManagerNative(Class<?> managerClass) {
        StandInRuntime.bind(managerClass);
    }

    @Implementation
    protected static String dlnaResolveControlUrlsNative(String descriptionUrl) {
        throw new UnsatisfiedLinkError("dlnaResolveControlUrlsNative is not exported");
    }

    @Implementation
    protected static String dlnaInvokeActionNative(
            String controlUrl, String serviceType, String action, String extraJson) {
        throw new UnsatisfiedLinkError("dlnaInvokeActionNative is not exported");
    }

    @Implementation
    protected static String dlnaBuildDidlLiteNative(
            String title, String mediaUrl, String mimeType) {
        throw new UnsatisfiedLinkError("dlnaBuildDidlLiteNative is not exported");
    }

    @Implementation
    protected static String dlnaExtractLocationFromMetaNative(String metaXml) {
        throw new UnsatisfiedLinkError("dlnaExtractLocationFromMetaNative is not exported");
    }

    /** Called as (socket timeout ms, receive window ms). */
    @Implementation
    protected static String dlnaProbeDiscoveryNative(int socketTimeoutMs, int receiveWindowMs) {
        return StandInSsdp.probe(socketTimeoutMs, receiveWindowMs);
    }

    @Implementation
    protected static String getNativeBuildInfoJsonNative() {
        return "{\"component\":\"libquickcast.so (stand-in)\",\"version_name\":\"1.0.0-standin\","
                + "\"version_code\":1,\"diagnostic_marker\":\"robolectric-standin\","
                + "\"build_label\":\"libquickcast-standin\",\"build_time_utc\":\"\","
                + "\"git_sha\":\"\",\"dirty\":false,\"abi_version\":1,"
                + "\"feature_flags\":" + FEATURE_FLAGS + "}";
    }

    @Implementation
    protected static boolean isDlnaDebugLoggingEnabledNative() {
        return debugLogging;
    }

    @Implementation
    protected static void setDlnaDebugLoggingEnabledNative(boolean enabled) {
        debugLogging = enabled;
    }

    @Implementation
    protected static void setContext(Object newContext) {
        context = newContext;
    }
}
