/*
 * Static facade over the native casting stack. A class initializer loads the native libraries
 * unless the host-test check says to skip them. Most methods forward to internal build,
 * feature-flag, context, discovery and diagnostics helpers. Methods that take a protocol come in
 * pairs: an int code and a Value. The Value form treats null as unsupported or disabled, or
 * ignores the call, and otherwise passes getCode(). Changes to discovery flags restart discovery
 * on a host that already exists. The package-level initialize prepares the context and discovery
 * host before logging native build info.
 */
package com.veltenia.cast;

import android.content.Context;

import com.veltenia.cast.diagnostics.QuickCastCommonDiagnosticsSnapshot;
import com.veltenia.cast.diagnostics.QuickCastReceiverDiagnostics;
import com.veltenia.cast.endpoint.QuickCastEndpointRuntime;
import com.veltenia.cast.internal.QuickCastBuildFlags;
import com.veltenia.cast.internal.QuickCastBuildRuntime;
import com.veltenia.cast.internal.QuickCastDiscoveryHost;
import com.veltenia.cast.internal.QuickCastFeatureFlags;
import com.veltenia.cast.internal.QuickCastRuntimeContext;

import java.io.File;
import java.io.IOException;

/**
 * 本地协议栈门面和生命周期管理器。
 */
public final class QuickCast {
    /**
     * Build metadata taken from the generated BuildConfig.
     */
    public static final String VERSION = BuildConfig.SDK_VERSION_NAME;
    public static final int VERSION_CODE = BuildConfig.SDK_VERSION_CODE;
    public static final String SDK_BUILD_TIME_UTC = BuildConfig.SDK_BUILD_TIME_UTC;
    public static final String SDK_BUILD_GIT_SHA = BuildConfig.SDK_BUILD_GIT_SHA;
    public static final boolean SDK_BUILD_DIRTY = BuildConfig.SDK_BUILD_DIRTY;
    public static final String SDK_BUILD_LABEL = BuildConfig.SDK_BUILD_LABEL;
    public static final String SDK_DIAGNOSTIC_MARKER = BuildConfig.SDK_DIAGNOSTIC_MARKER;
    public static final String DIAGNOSTIC_SIDE_APP = "app";
    public static final String DIAGNOSTIC_SIDE_SENDER = "sender";
    public static final String DIAGNOSTIC_SIDE_RECEIVER = "receiver";
    /**
     * Single-bit masks for supportsNativeFeature or BuildInfo.supportsFeature; for example DLNA is
     * bit 1, value 2, and the renderer is bit 9, value 512.
     */
    public static final long NATIVE_FEATURE_DLNA = 1L << 1;
    public static final long NATIVE_FEATURE_DLNA_RENDERER = 1L << 9;
    public static final long NATIVE_FEATURE_DLNA_CONTROL_POINT = 1L << 10;
    public static final long NATIVE_FEATURE_DLNA_PLAYLIST = 1L << 11;

    static {
        // This runs once, when the class is first initialized, so the first static call loads the
        // native libraries; host tests can skip it so the class loads without them.
        if (!QuickCastBuildRuntime.shouldSkipNativeLoadForHostTests()) {
            QuickCastNativeLibraries.ensureLoaded();
        }
    }

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private QuickCast() {
    }

    /**
     * Immutable build descriptor; the constructor turns null strings into "" and clamps negative
     * numbers to zero.
     */
    public static final class BuildInfo {
        private final String component;
        private final String versionName;
        private final int versionCode;
        private final String diagnosticMarker;
        private final String buildLabel;
        private final String buildTimeUtc;
        private final String gitSha;
        private final boolean dirty;
        private final int abiVersion;
        private final long featureFlags;

        public BuildInfo(
                String component,
                String versionName,
                int versionCode,
                String diagnosticMarker,
                String buildLabel,
                String buildTimeUtc,
                String gitSha,
                boolean dirty,
                int abiVersion,
                long featureFlags) {
            // Nulls become "", so no string getter returns null.
            this.component = component == null ? "" : component;
            this.versionName = versionName == null ? "" : versionName;
            this.versionCode = Math.max(0, versionCode);
            this.diagnosticMarker = diagnosticMarker == null ? "" : diagnosticMarker;
            this.buildLabel = buildLabel == null ? "" : buildLabel;
            this.buildTimeUtc = buildTimeUtc == null ? "" : buildTimeUtc;
            this.gitSha = gitSha == null ? "" : gitSha;
            this.dirty = dirty;
            this.abiVersion = Math.max(0, abiVersion);
            // A negative mask, one with bit 63 set, is clamped to 0 and reports no features; for
            // example -1L becomes 0.
            this.featureFlags = Math.max(0L, featureFlags);
        }

        /**
         * Blank descriptor where only the component is set.
         */
        public static BuildInfo empty(String component) {
            return new BuildInfo(component, "", 0, "", "", "", "", false, 0, 0L);
        }

        public String getComponent() {
            return component;
        }

        public String getVersionName() {
            return versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getDiagnosticMarker() {
            return diagnosticMarker;
        }

        public String getBuildLabel() {
            return buildLabel;
        }

        public String getBuildTimeUtc() {
            return buildTimeUtc;
        }

        public String getGitSha() {
            return gitSha;
        }

        public boolean isDirty() {
            return dirty;
        }

        public int getAbiVersion() {
            return abiVersion;
        }

        public long getFeatureFlags() {
            return featureFlags;
        }

        public boolean supportsFeature(long featureFlag) {
            // Every bit of the mask must be present: with flags 6 (0b110), supportsFeature(2) is
            // true, supportsFeature(10) is false because bit 3 is missing, and a mask of 0 is
            // always false.
            return featureFlag != 0L && (featureFlags & featureFlag) == featureFlag;
        }
    }

    public static BuildInfo getSdkBuildInfo() {
        return QuickCastBuildRuntime.getSdkBuildInfo();
    }

    public static BuildInfo getNativeBuildInfo() {
        return QuickCastBuildRuntime.getNativeBuildInfo();
    }

    public static int getNativeAbiVersion() {
        return QuickCastBuildRuntime.getNativeAbiVersion();
    }

    public static long getNativeFeatureFlags() {
        return QuickCastBuildRuntime.getNativeFeatureFlags();
    }

    public static boolean supportsNativeFeature(long featureFlag) {
        return QuickCastBuildRuntime.supportsNativeFeature(featureFlag);
    }

    public static boolean isProtocolSupportedInBuild(int protocol) {
        return QuickCastBuildFlags.isProtocolEnabledInBuild(protocol);
    }

    /**
     * A null Value is reported as not supported.
     */
    public static boolean isProtocolSupportedInBuild(QuickCastProtocol.Value protocol) {
        return protocol != null && isProtocolSupportedInBuild(protocol.getCode());
    }

    public static String getSdkDisplayVersion() {
        return QuickCastBuildRuntime.getSdkDisplayVersion();
    }

    /**
     * Stores the context first, then sets up the discovery host with the same context, then logs
     * native build info.
     */
    static void initialize(Context context) {
        ensureNativeLoaded();
        QuickCastRuntimeContext.initialize(context);
        QuickCastDiscoveryHost.initialize(context);
        QuickCastBuildRuntime.logNativeBuildInfoOnce();
    }

    /**
     * The body is empty on purpose: an outside call first triggers this class's static initializer
     * if it has not run yet, and that loads the native libraries.
     */
    public static void ensureNativeLoaded() {
        // Native libraries are loaded by the static initializer.
    }

    public static boolean isReceiverEnabled(int protocol) {
        return QuickCastFeatureFlags.isReceiverEnabled(protocol);
    }

    public static boolean isReceiverEnabled(QuickCastProtocol.Value protocol) {
        // A null Value is reported as disabled.
        return protocol != null && isReceiverEnabled(protocol.getCode());
    }

    public static void setReceiverEnabled(int protocol, boolean enabled) {
        QuickCastFeatureFlags.setReceiverEnabled(protocol, enabled);
    }

    public static void setReceiverEnabled(QuickCastProtocol.Value protocol, boolean enabled) {
        // A null Value makes this a no-op.
        if (protocol != null) {
            setReceiverEnabled(protocol.getCode(), enabled);
        }
    }

    public static boolean isDiscoveryEnabled(int protocol) {
        return QuickCastFeatureFlags.isDiscoveryEnabled(protocol);
    }

    public static boolean isDiscoveryEnabled(QuickCastProtocol.Value protocol) {
        return protocol != null && isDiscoveryEnabled(protocol.getCode());
    }

    public static void setDiscoveryEnabled(int protocol, boolean enabled) {
        // Only protocol code 2 can have its discovery toggled.
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        // After the flag changes, any running discovery is restarted so the new flag takes effect.
        // If no host instance exists yet, only the flag is stored; instanceOrNull does not create
        // one.
        QuickCastFeatureFlags.setDiscoveryEnabled(protocol, enabled);
        QuickCastDiscoveryHost host = QuickCastDiscoveryHost.instanceOrNull();
        if (host != null) {
            host.restartDiscoveryIfRunning();
        }
    }

    public static void setDiscoveryEnabled(QuickCastProtocol.Value protocol, boolean enabled) {
        // A null protocol is ignored.
        if (protocol != null) {
            setDiscoveryEnabled(protocol.getCode(), enabled);
        }
    }

    /**
     * Restores every flag to its default and, like setDiscoveryEnabled, restarts discovery on an
     * existing host so the defaults apply to it.
     */
    public static void resetFeatureFlags() {
        QuickCastFeatureFlags.resetDefaults();
        QuickCastDiscoveryHost host = QuickCastDiscoveryHost.instanceOrNull();
        if (host != null) {
            host.restartDiscoveryIfRunning();
        }
    }

    public static void onNativeDiagnosticEvent(
            int severity,
            String protocol,
            String stage,
            String sessionId,
            String message) {
        // Passes the event to the endpoint runtime with its arguments unchanged.
        QuickCastEndpointRuntime.onNativeDiagnosticEvent(severity, protocol, stage, sessionId, message);
    }

    public static void onDiscoveryStateChanged(boolean running, String message) {
        // The two-argument form calls a separate runtime overload and does not supply a code of
        // its own.
        QuickCastEndpointRuntime.onDiscoveryStateChanged(running, message);
    }

    public static void onDiscoveryStateChanged(boolean running, String message, int code) {
        QuickCastEndpointRuntime.onDiscoveryStateChanged(running, message, code);
    }

    public static void onDiscoveryDeviceFound(
            int protocol,
            String name,
            String host,
            int port,
            String meta,
            String source) {
        // Forwards each found device to the endpoint runtime as it is reported here, with nothing
        // filtered.
        QuickCastEndpointRuntime.onDiscoveryDeviceFound(protocol, name, host, port, meta, source);
    }

    public static void setContext(Context context) {
        QuickCastRuntimeContext.setContext(context);
    }

    public static Context resolveContext() {
        return QuickCastRuntimeContext.resolveContext();
    }

    /**
     * 记录宿主侧诊断事件，协议域取自 {@link QuickCastProtocol.Value} 的 id。
     */
    public static void recordAppDiagnosticEvent(
            String side,
            QuickCastProtocol.Value protocol,
            String sessionId,
            String eventCode,
            String stage,
            String result,
            String message,
            String ext) {
        // A null protocol becomes "", and the event is sent to the String overload, which records
        // it.
        recordAppDiagnosticEvent(
                side,
                protocol == null ? "" : protocol.getId(),
                sessionId,
                eventCode,
                stage,
                result,
                message,
                ext);
    }

    public static void recordAppDiagnosticEvent(
            String side,
            QuickCastProtocol.Value protocol,
            String eventCode,
            String stage,
            String result,
            String message,
            String ext) {
        // Has no session argument and passes "" as the session id.
        recordAppDiagnosticEvent(
                side,
                protocol,
                "",
                eventCode,
                stage,
                result,
                message,
                ext);
    }

    public static void recordAppDiagnosticEvent(
            String side,
            String protocol,
            String sessionId,
            String eventCode,
            String stage,
            String result,
            String message,
            String ext) {
        // All four recordAppDiagnosticEvent overloads end here, in the diagnostics recorder.
        com.veltenia.cast.diagnostics.QuickCastDiagnostics.recordAppEvent(
                side,
                protocol,
                sessionId,
                eventCode,
                stage,
                result,
                message,
                ext);
    }

    public static void recordAppDiagnosticEvent(
            String side,
            String protocol,
            String eventCode,
            String stage,
            String result,
            String message,
            String ext) {
        recordAppDiagnosticEvent(
                side,
                protocol,
                "",
                eventCode,
                stage,
                result,
                message,
                ext);
    }

    public static File exportDiagnostics(Context context, String label) throws IOException {
        // Any IOException from the diagnostics export passes on to the caller.
        return com.veltenia.cast.diagnostics.QuickCastDiagnostics.export(context, label);
    }

    public static int getBufferedDiagnosticEventCount() {
        return com.veltenia.cast.diagnostics.QuickCastDiagnostics.getBufferedEventCount();
    }

    public static QuickCastCommonDiagnosticsSnapshot getReceiverDiagnosticsSnapshot(QuickCastProtocol.Value protocol) {
        return QuickCastReceiverDiagnostics.snapshot(protocol);
    }

    /**
     * 清空全部 receiver 诊断快照。
     */
    public static void clearReceiverDiagnosticsSnapshots() {
        QuickCastReceiverDiagnostics.clear();
    }

    /**
     * 同时清理 SDK 诊断缓冲区和全部 receiver 诊断快照。
     */
    public static void clearDiagnosticsState() {
        // Clears both stores: the SDK event buffer first, then the receiver snapshots.
        com.veltenia.cast.diagnostics.QuickCastDiagnostics.clear();
        QuickCastReceiverDiagnostics.clear();
    }

    /**
     * These native methods are implemented by the libraries loaded in the static initializer; if
     * that load was skipped, a call throws UnsatisfiedLinkError.
     */
    public static native void bindDlnaManagerNative(Class<?> managerClass);

    public static native String dlnaResolveControlUrlsNative(String descriptionUrl);

    public static native String dlnaInvokeActionNative(String controlUrl, String serviceType, String action, String extraJson);

    public static native String dlnaBuildDidlLiteNative(String title, String mediaUrl, String mimeType);

    public static native String dlnaExtractLocationFromMetaNative(String metaXml);

    public static native String dlnaProbeDiscoveryNative(int socketTimeoutMs, int receiveWindowMs);

    public static native String getNativeBuildInfoJsonNative();

    public static native boolean isDlnaDebugLoggingEnabledNative();

    public static native void setDlnaDebugLoggingEnabledNative(boolean enabled);

    /**
     * Overloads the Java setContext(Context); a Context argument picks the more specific Java
     * method, so this native one only runs for arguments typed as Object.
     */
    public static native void setContext(Object context);
}
