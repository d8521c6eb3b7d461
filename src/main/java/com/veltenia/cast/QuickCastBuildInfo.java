/*
 * Immutable public copy of QuickCast.BuildInfo, built only through empty or from. It applies the
 * same normalization as that class: null strings become "" and negative numbers are clamped to 0.
 * So no field ever holds null or a negative value. from falls back to a blank record named by
 * fallbackComponent when it is given null.
 */
package com.veltenia.cast;

/**
 * QuickCast SDK 对外构建信息。
 */
public final class QuickCastBuildInfo {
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

    /**
     * Private, so instances come only from empty and from.
     */
    private QuickCastBuildInfo(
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
        this.component = component == null ? "" : component;
        this.versionName = versionName == null ? "" : versionName;
        this.versionCode = Math.max(0, versionCode);
        this.diagnosticMarker = diagnosticMarker == null ? "" : diagnosticMarker;
        this.buildLabel = buildLabel == null ? "" : buildLabel;
        this.buildTimeUtc = buildTimeUtc == null ? "" : buildTimeUtc;
        this.gitSha = gitSha == null ? "" : gitSha;
        this.dirty = dirty;
        this.abiVersion = Math.max(0, abiVersion);
        // A negative mask becomes 0; for example -1L gives no features.
        this.featureFlags = Math.max(0L, featureFlags);
    }

    public static QuickCastBuildInfo empty(String component) {
        return new QuickCastBuildInfo(component, "", 0, "", "", "", "", false, 0, 0L);
    }

    /**
     * Given null, the result has fallbackComponent and blank fields. Otherwise fallbackComponent
     * is ignored, even when info's component is "".
     */
    static QuickCastBuildInfo from(QuickCast.BuildInfo info, String fallbackComponent) {
        if (info == null) {
            return empty(fallbackComponent);
        }
        return new QuickCastBuildInfo(
                info.getComponent(),
                info.getVersionName(),
                info.getVersionCode(),
                info.getDiagnosticMarker(),
                info.getBuildLabel(),
                info.getBuildTimeUtc(),
                info.getGitSha(),
                info.isDirty(),
                info.getAbiVersion(),
                info.getFeatureFlags());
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
        // Same rule as QuickCast.BuildInfo.supportsFeature: every requested bit must be set, and a
        // zero mask is false.
        return featureFlag != 0L && (featureFlags & featureFlag) == featureFlag;
    }
}
