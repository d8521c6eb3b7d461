/*
 * Compile-time switches for a build whose only profile is DLNA, plus a lookup of the device's
 * primary CPU ABI. The protocol checks accept only QuickCastProtocol.DLNA. The ABI helpers compare
 * the first reported ABI against fixed ARM names.
 */
package com.veltenia.cast.internal;

import android.os.Build;

import com.veltenia.cast.QuickCastProtocol;

public final class QuickCastBuildFlags {
    public static final String SDK_PROFILE = "dlna";
    public static final boolean ENABLE_DLNA = true;
    public static final boolean ENABLE_DLNA_CONTROL_POINT = true;
    public static final boolean ENABLE_DLNA_PLAYLIST = true;

    private QuickCastBuildFlags() {}

    public static boolean isDlnaPlaylistCompiled() {
        return ENABLE_DLNA_PLAYLIST;
    }

    public static boolean isDlnaControlPointCompiled() {
        return ENABLE_DLNA_CONTROL_POINT;
    }

    public static boolean isProtocolEnabledInBuild(int protocol) {
        return protocol == QuickCastProtocol.DLNA;
    }

    public static String disabledReason(int protocol) {
        return protocol == QuickCastProtocol.DLNA ? "dlna-enabled" : "unsupported-protocol";
    }

    public static boolean isArm32PrimaryAbi() {
        String primaryAbi = primaryAbi();
        // Both the v7a name and the older armeabi name count as 32-bit ARM.
        return "armeabi-v7a".equals(primaryAbi) || "armeabi".equals(primaryAbi);
    }

    public static boolean isArm64PrimaryAbi() {
        return "arm64-v8a".equals(primaryAbi());
    }

    /**
     * Lollipop and later read the first entry of SUPPORTED_ABIS, while older releases fall back to
     * CPU_ABI and then CPU_ABI2. A missing or empty value yields an empty string, which matches
     * none of the ARM names.
     */
    private static String primaryAbi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length == 0) {
                return "";
            }
            return Build.SUPPORTED_ABIS[0] == null ? "" : Build.SUPPORTED_ABIS[0];
        }
        if (Build.CPU_ABI != null && !Build.CPU_ABI.isEmpty()) {
            return Build.CPU_ABI;
        }
        if (Build.CPU_ABI2 != null && !Build.CPU_ABI2.isEmpty()) {
            return Build.CPU_ABI2;
        }
        return "";
    }

}
