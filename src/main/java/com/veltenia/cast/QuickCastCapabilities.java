/*
 * Reports protocol, feature, receiver and discovery availability as a status with a code and a
 * reason string. The receiver and discovery checks run in a fixed order, and the first layer that
 * fails decides the result: protocol validity, then the compiled allow list, then the platform or
 * protocol limits, then the runtime feature flag. DLNA discovery is judged by the compiled
 * "dlna.control-point" feature instead of the protocol entry. Miracast discovery is always
 * unsupported once the compiled check passes.
 */
package com.veltenia.cast;

import android.os.Build;

import com.veltenia.cast.internal.QuickCastFeatureFlags;

/**
 * QuickCast 公开能力面。
 *
 * <p>区分编译期允许列表、平台能力和运行配置。</p>
 */
public final class QuickCastCapabilities {
    /**
     * Reason string for a Miracast receiver on devices below API 17.
     */
    static final String MIRACAST_REQUIRES_API_17 = "miracast-requires-api-17";

    private QuickCastCapabilities() {
    }

    public static QuickCastCompiledCapabilities getCompiled() {
        return QuickCastCompiledCapabilities.current();
    }

    public static QuickCastCapabilityStatus getProtocolStatus(String protocolId) {
        return getCompiled().getProtocolStatus(protocolId);
    }

    public static QuickCastCapabilityStatus getFeatureStatus(String featureId) {
        return getCompiled().getFeatureStatus(featureId);
    }

    /**
     * Example: a valid protocol that is compiled in, on a capable platform, with its receiver flag
     * off, returns RUNTIME_DISABLED with the reason "<id>-runtime-disabled".
     */
    public static QuickCastCapabilityStatus getReceiverStatus(int protocol) {
        // An invalid code gets UNSUPPORTED, named by whatever toName returns for it.
        if (!QuickCastProtocol.isValid(protocol)) {
            return QuickCastCapabilityStatus.create(
                    QuickCastProtocol.toName(protocol),
                    QuickCastCapabilityStatus.Code.UNSUPPORTED,
                    "unsupported-protocol");
        }
        // The id is normalized once, so the checks below and the reason strings all use the same
        // form.
        String protocolId = QuickCastCompiledCapabilities.normalizeProtocolId(QuickCastProtocol.toName(protocol));
        QuickCastCapabilityStatus compiled = getProtocolStatus(protocolId);
        if (!compiled.isAvailable()) {
            return compiled;
        }
        QuickCastCapabilityStatus platform = getReceiverPlatformUnavailableStatus(protocolId);
        if (platform != null) {
            return platform;
        }
        if (!QuickCastFeatureFlags.isReceiverEnabled(protocol)) {
            return QuickCastCapabilityStatus.create(
                    protocolId,
                    QuickCastCapabilityStatus.Code.RUNTIME_DISABLED,
                    protocolId + "-runtime-disabled");
        }
        return QuickCastCapabilityStatus.create(
                protocolId,
                QuickCastCapabilityStatus.Code.AVAILABLE,
                protocolId + "-runtime-enabled");
    }

    /**
     * Returns null when the platform sets no limit, and the caller goes on to the flag check.
     * JELLY_BEAN_MR1 is API 17: Miracast on API 16 gets PLATFORM_UNAVAILABLE, while API 17 or
     * higher, or any other protocol, gets null.
     */
    static QuickCastCapabilityStatus getReceiverPlatformUnavailableStatus(String protocolId) {
        String normalized = QuickCastCompiledCapabilities.normalizeProtocolId(protocolId);
        if ("miracast".equals(normalized)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return QuickCastCapabilityStatus.create(
                    "miracast",
                    QuickCastCapabilityStatus.Code.PLATFORM_UNAVAILABLE,
                    MIRACAST_REQUIRES_API_17);
        }
        return null;
    }

    public static QuickCastCapabilityStatus getDiscoveryStatus(int protocol) {
        if (!QuickCastProtocol.isValid(protocol)) {
            return QuickCastCapabilityStatus.create(
                    QuickCastProtocol.toName(protocol),
                    QuickCastCapabilityStatus.Code.UNSUPPORTED,
                    "unsupported-protocol");
        }
        String protocolId = QuickCastCompiledCapabilities.normalizeProtocolId(QuickCastProtocol.toName(protocol));
        // For DLNA, discovery depends on the control-point feature being compiled in, not on the
        // protocol entry.
        QuickCastCapabilityStatus compiled = "dlna".equals(protocolId)
                ? getFeatureStatus("dlna.control-point")
                : getProtocolStatus(protocolId);
        if (!compiled.isAvailable()) {
            return compiled;
        }
        // Checked before the runtime flag, so changing the discovery flag never changes Miracast's
        // result.
        if ("miracast".equals(protocolId)) {
            return QuickCastCapabilityStatus.create(
                    protocolId,
                    QuickCastCapabilityStatus.Code.UNSUPPORTED,
                    "miracast-source-discovery-not-supported");
        }
        // A disabled flag gives the reason "<id>-discovery-runtime-disabled"; only an enabled flag
        // reaches AVAILABLE.
        if (!QuickCastFeatureFlags.isDiscoveryEnabled(protocol)) {
            return QuickCastCapabilityStatus.create(
                    protocolId,
                    QuickCastCapabilityStatus.Code.RUNTIME_DISABLED,
                    protocolId + "-discovery-runtime-disabled");
        }
        return QuickCastCapabilityStatus.create(
                protocolId,
                QuickCastCapabilityStatus.Code.AVAILABLE,
                protocolId + "-discovery-runtime-enabled");
    }
}
