package dradelor.sdk.plugin;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ixvatra.plugin.dlna.huan";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "plugin_xy_dlna_huan";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    // --- Plugin Metadata ---
    public static final String PLUGIN_CFG_NAME = "小柚DLNA-AIRPLAY插件";
    public static final String PLUGIN_CFG_PACKAGE = "ixvatra.plugin.dlna.huan";
    public static final String PLUGIN_CFG_VERSION = "1";
    public static final String PLUGIN_CFG_FLAVOR = "plugin_xy_dlna_huan";
    public static final String PLUGIN_CFG_PKG_ID = "0x56";
    // Git Commit ID: c8f133d | Timestamp: 20261127161054
    public static final String PLUGIN_BUILD_GIT = "c8f133d";
    public static final String PLUGIN_BUILD_TIMESTAMP = "20261127161054";

}
