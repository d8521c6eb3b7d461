/*
 * Static facade that forwards every logging call to a single ILogger held in sLogger. That logger
 * starts as EmptyLogger, so calls made before init still reach Android Log. init runs once: if the
 * class dradelor.sdk.huan.log.HLog can be loaded by name it swaps in RealHLogImpl, and otherwise
 * it keeps the fallback. The forwarding methods are not synchronized and read sLogger on each
 * call. SendListener defines the callbacks that send reports through.
 */
package ixvatra.plugin.dlna.huan.privatehlog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * 插件/内部日志门面。
 * init 时通过 Class.forName 检测 dradelor.sdk.huan.log.HLog 是否存在，存在则使用 RealHLogImpl，
 * 否则使用 EmptyLogger 降级。
 */
public class PluginLogger {

    /**
     * Never null; in this class it is reassigned only in init.
     */
    private static ILogger sLogger = new EmptyLogger();
    /**
     * Set after the first init whichever backend was chosen, so a later init never checks for HLog
     * again.
     */
    private static boolean sIsInit = false;

    /**
     * LEVEL_ALL and LEVEL_VERBOSE share 0, and values rise with severity up to LEVEL_NONE at 6.
     */
    public static final int LEVEL_ALL = 0;

    public static final int LEVEL_VERBOSE = 0;

    public static final int LEVEL_DEBUG = 1;

    public static final int LEVEL_INFO = 2;

    public static final int LEVEL_WARNING = 3;

    public static final int LEVEL_ERROR = 4;

    public static final int LEVEL_FATAL = 5;

    public static final int LEVEL_NONE = 6;

    /**
     * 判断是否有可用的 HLog，有则用 RealHLogImpl，无则保持 EmptyLogger。仅首次调用生效。
     */
    public static synchronized void init(Context context) {
        Log.d("PluginLogger", "init() called. sIsInit=" + sIsInit);
        if (sIsInit) {
            return;
        }

        if (checkHasHLog()) {
            Log.d("PluginLogger", "init: checkHasHLog == true, will instantiate RealHLogImpl");
            sLogger = new RealHLogImpl();
        } else {
            Log.w("PluginLogger", "init: checkHasHLog == false, waiting for plugin download");
        }

        // Set only after the check returns. If it throws, the flag stays false and the next init
        // tries again.
        sIsInit = true;
    }

    /**
     * 判断是否可用真实 HLog。
     */
    private static boolean checkHasHLog() {
        // Only ClassNotFoundException is caught. Errors raised while loading or initialising the
        // class, such as ExceptionInInitializerError, propagate out of init.
        try {
            Class.forName("dradelor.sdk.huan.log.HLog");
            Log.d("PluginLogger", "checkHasHLog: success, found dradelor.sdk.huan.log.HLog");
            return true;
        } catch (ClassNotFoundException e) {
            Log.e("PluginLogger", "checkHasHLog: ClassNotFoundException for HLog", e);
            return false;
        }
    }

    public static String getVersion() {
        return sLogger.getVersion();
    }

    public static void setLogLevel(int level) {
        // With the EmptyLogger backend this only logs a warning and leaves filtering unchanged.
        sLogger.setLogLevel(level);
    }

    public static void v(String tag, String message) {
        sLogger.v(tag, message);
    }

    public static void v(String tag, String format, Object... args) {
        sLogger.v(tag, format, args);
    }

    public static void d(String tag, String message) {
        sLogger.d(tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        sLogger.d(tag, format, args);
    }

    public static void i(String tag, String message) {
        sLogger.i(tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        sLogger.i(tag, format, args);
    }

    public static void w(String tag, String message) {
        sLogger.w(tag, message);
    }

    public static void w(String tag, String format, Object... args) {
        sLogger.w(tag, format, args);
    }

    public static void w(String tag, String format, Throwable tr) {
        sLogger.w(tag, format, tr);
    }

    public static void w(String tag, String format, Throwable tr, Object... args) {
        sLogger.w(tag, format, tr, args);
    }

    public static void e(String tag, String message) {
        sLogger.e(tag, message);
    }

    public static void e(String tag, String format, Object... args) {
        sLogger.e(tag, format, args);
    }

    public static void e(String tag, String format, Throwable tr) {
        sLogger.e(tag, format, tr);
    }

    public static void e(String tag, String format, Throwable tr, Object... args) {
        sLogger.e(tag, format, tr, args);
    }

    public static void f(String tag, String message) {
        sLogger.f(tag, message);
    }

    public static void f(String tag, String format, Object... args) {
        sLogger.f(tag, format, args);
    }

    public static void f(String tag, String format, Throwable tr) {
        sLogger.f(tag, format, tr);
    }

    public static void f(String tag, String format, Throwable tr, Object... args) {
        sLogger.f(tag, format, tr, args);
    }

    public static void flush() {
        sLogger.flush();
    }

    public static void send(String[] dates, SendListener listener) {
        // With the EmptyLogger backend, the listener gets onSendCancel right away and nothing is
        // uploaded.
        sLogger.send(dates, listener);
    }

    /**
     * 日志上报回调，所有方法默认为空实现。
     */
    public interface SendListener {
        default void onDetectSuccess(boolean needUpLoad, String[] dates) {}
        default void onDetectError(int errCode, String errMsg) {}
        default void onSendCancel() {}
        default void onCancelSuccess() {}
        default void onCancelFail(int errCode, String errMsg) {}
        default void onSendStart(ArrayList<String> paths) {}
        default void onSendComplete() {}
        default void onSendFail(int errCode, String errMsg) {}
        default void onItemSendStart(int index, String path) {}
        /**
         * Progress is in bytes for the item at index, out of that item's totalBytes.
         */
        default void onItemProgress(int index, long bytesUploaded, long totalBytes) {}
        default void onItemSuccess(int index) {}
        default void onItemFail(int index, int errCode, String errMsg) {}
        default void onItemPostSuccess(int index) {}
        default void onItemPostFail(int index) {}
    }
}
