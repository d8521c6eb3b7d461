/*
 * Runtime on/off switches for the DLNA receiver and DLNA discovery, held in volatile statics that
 * start from the build flags. Setters ignore every protocol except DLNA and can turn a feature on
 * only if the build includes it. Getters check the build flags again as well as the stored switch.
 */
package com.veltenia.cast.internal;

import com.veltenia.cast.QuickCastProtocol;

// Protocol 2 is DLNA, the only protocol in this build.
public final class QuickCastFeatureFlags {
    private static volatile boolean receiverDlnaEnabled =
            QuickCastBuildFlags.isProtocolEnabledInBuild(QuickCastProtocol.DLNA);
    private static volatile boolean discoveryDlnaEnabled =
            QuickCastBuildFlags.isDlnaControlPointCompiled();

    private QuickCastFeatureFlags() {}

    public static boolean isReceiverEnabled(int protocol) {
        return protocol == QuickCastProtocol.DLNA
                && QuickCastBuildFlags.isProtocolEnabledInBuild(protocol)
                && receiverDlnaEnabled;
    }

    public static boolean isDiscoveryEnabled(int protocol) {
        return protocol == QuickCastProtocol.DLNA
                && QuickCastBuildFlags.isDlnaControlPointCompiled()
                && discoveryDlnaEnabled;
    }

    public static void setReceiverEnabled(int protocol, boolean enabled) {
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        // The build flag is ANDed in, so setReceiverEnabled(DLNA, true) leaves the switch false
        // when the build lacks the protocol.
        receiverDlnaEnabled = QuickCastBuildFlags.isProtocolEnabledInBuild(protocol) && enabled;
    }

    public static void setDiscoveryEnabled(int protocol, boolean enabled) {
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        discoveryDlnaEnabled =
                QuickCastBuildFlags.isDlnaControlPointCompiled() && enabled;
    }

    /**
     * Restores both switches to their build defaults, undoing any earlier setter calls.
     */
    public static void resetDefaults() {
        receiverDlnaEnabled = QuickCastBuildFlags.isProtocolEnabledInBuild(QuickCastProtocol.DLNA);
        discoveryDlnaEnabled = QuickCastBuildFlags.isDlnaControlPointCompiled();
    }
}
