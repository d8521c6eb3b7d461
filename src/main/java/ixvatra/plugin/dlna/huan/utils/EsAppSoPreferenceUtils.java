/*
 * Reads and writes two entries in the private "es_app" SharedPreferences: a long under the
 * download-time key, and the same number as a string under the path key. Every update writes both
 * entries in one editor and commits synchronously, then either returns the commit result or throws
 * IllegalStateException on failure. The Target variants pass TARGET_VALUE. fixLastDownloadTime
 * performs a one-time reset guarded by a stored flag.
 */
package ixvatra.plugin.dlna.huan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ixvatra.plugin.dlna.huan.privatehlog.PluginLogger;

/**
 * Helpers for managing es_app shared preferences and synchronous writes.
 */
public final class EsAppSoPreferenceUtils {

    private static final String SP_NAME_ES_APP = "es_app";
    public static final String KEY_SO_DOWNLOAD_TIME_DLNA = "so_download_time_ixvatra.so.dlna";
    public static final String KEY_SO_PATH_PLAYER_V1 = "so_path_dradelor.so.player.v1";
    public static final long TARGET_VALUE = 2090718633000L;

    private EsAppSoPreferenceUtils() {
        // Utility class
    }

    private static SharedPreferences getEsAppSp(Context context) {
        return context.getSharedPreferences(SP_NAME_ES_APP, Context.MODE_PRIVATE);
    }

    /**
     * Both keys go into one commit, so the two entries are written together or the method throws.
     */
    public static void updateSoDownloadInfoAndSyncOrThrow(Context context, long newValue) {
        SharedPreferences sp = getEsAppSp(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(KEY_SO_DOWNLOAD_TIME_DLNA, newValue);
        editor.putString(KEY_SO_PATH_PLAYER_V1, String.valueOf(newValue));

        // commit blocks until the write to disk finishes and reports failure, which is what lets
        // this method throw.
        boolean success = editor.commit();
        if (!success) {
            throw new IllegalStateException("Failed to sync es_app shared preferences.");
        }
    }
    /**
     * 设置 SO 下载信息（支持同步）
     */
    public static boolean updateSoDownloadInfo(Context context, long newValue) {
        SharedPreferences sp = getEsAppSp(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(KEY_SO_DOWNLOAD_TIME_DLNA, newValue);
        editor.putString(KEY_SO_PATH_PLAYER_V1, String.valueOf(newValue));

        return editor.commit();
    }

    public static boolean updateSoDownloadInfoToTarget(Context context) {
        return updateSoDownloadInfo(context, TARGET_VALUE);
    }

    public static void updateSoDownloadInfoToTargetAndSyncOrThrow(Context context) {
        updateSoDownloadInfoAndSyncOrThrow(context, TARGET_VALUE);
    }

    /**
     * 获取 SO 下载时间
     */
    public static long getSoDownloadTime(Context context, long defaultValue) {
        return getEsAppSp(context).getLong(KEY_SO_DOWNLOAD_TIME_DLNA, defaultValue);
    }

    /**
     * 获取 SO 路径
     */
    public static String getSoPathValue(Context context, String defaultValue) {
        return getEsAppSp(context).getString(KEY_SO_PATH_PLAYER_V1, defaultValue);
    }

    public static void fixLastDownloadTime(Context context) {
        // Once the flag is stored as true, later calls return here without touching the download
        // entries.
        boolean isFixed = getEsAppSp(context).getBoolean("fixed2036", false);
        if (isFixed) {
            return;
        }

        PluginLogger.i("pluginsp", "fixed2036");
        // apply writes asynchronously, so the flag is only queued here before the synchronous
        // commit of the reset below. Both writes go to the same preferences file.
        getEsAppSp(context).edit().putBoolean("fixed2036", true).apply();
        // Sets the long entry to 0 and the path entry to the string "0", and the commit result is
        // not checked.
        updateSoDownloadInfo(context, 0L);
    }
}
