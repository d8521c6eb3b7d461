/*
 * Implements ILogger as a thin adapter over the static HLog API: each method hands its arguments
 * unchanged to the HLog method of the same name and returns its result. Levels, formatting,
 * buffering and upload behaviour all come from HLog, and the class keeps no state of its own. Its
 * only logic is in send, which wraps the caller's PluginLogger.SendListener in an
 * HLog.SendListener that relays each callback with the same arguments. Callers therefore deal only
 * in plugin-side types.
 */
package ixvatra.plugin.dlna.huan.privatehlog;

import android.util.Log;

import dradelor.sdk.huan.log.HLog;

import java.util.ArrayList;

public class RealHLogImpl implements ILogger {
    public RealHLogImpl() {
        // Uses android.util.Log directly, not HLog, so this line is written outside the HLog path.
        Log.d("PluginLogger", "RealHLogImpl instantiated! Safe to use HLog.");
    }

    @Override
    public String getVersion() {
        return HLog.getVersion();
    }

    @Override
    public void setLogLevel(int level) {
        // The level is passed through as given, and its meaning and range are whatever HLog
        // defines.
        HLog.setLogLevel(level);
    }

    @Override
    public void v(String tag, String message) {
        HLog.v(tag, message);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        // The varargs array is handed on as one array, so HLog receives the caller's own arguments
        // rather than a nested array.
        HLog.v(tag, message, args);
    }

    @Override
    public void d(String tag, String message) {
        HLog.d(tag, message);
    }

    @Override
    public void d(String tag, String message, Object... args) {
        HLog.d(tag, message, args);
    }

    @Override
    public void i(String tag, String message) {
        HLog.i(tag, message);
    }

    @Override
    public void i(String tag, String message, Object... args) {
        HLog.i(tag, message, args);
    }

    @Override
    public void w(String tag, String message) {
        HLog.w(tag, message);
    }

    @Override
    public void w(String tag, String message, Object... args) {
        HLog.w(tag, message, args);
    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        // The Throwable overloads keep tr apart from the format arguments, matching HLog's
        // overloads one for one.
        HLog.w(tag, message, tr);
    }

    @Override
    public void w(String tag, String message, Throwable tr, Object... args) {
        HLog.w(tag, message, tr, args);
    }

    @Override
    public void e(String tag, String message) {
        HLog.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Object... args) {
        HLog.e(tag, message, args);
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        HLog.e(tag, message, tr);
    }

    @Override
    public void e(String tag, String message, Throwable tr, Object... args) {
        HLog.e(tag, message, tr, args);
    }

    @Override
    public void f(String tag, String message) {
        HLog.f(tag, message);
    }

    @Override
    public void f(String tag, String message, Object... args) {
        HLog.f(tag, message, args);
    }

    @Override
    public void f(String tag, String message, Throwable tr) {
        HLog.f(tag, message, tr);
    }

    @Override
    public void f(String tag, String message, Throwable tr, Object... args) {
        HLog.f(tag, message, tr, args);
    }

    @Override
    public void flush() {
        // Only delegates, so any buffer this empties lives inside HLog.
        HLog.flush();
    }

    @Override
    public void send(String[] dates, final PluginLogger.SendListener listener) {
        // Stays null when no listener is given, so HLog.send is then called with a null listener
        // and nothing is relayed.
        HLog.SendListener innerListener = null;
        if (listener != null) {
            // Each of the fourteen callbacks calls the matching method on the captured listener
            // with identical arguments, and nothing is filtered, reordered or changed.
            innerListener = new HLog.SendListener() {

                @Override
                public void onDetectSuccess(boolean needUpLoad, String[] detectedDates) {
                    listener.onDetectSuccess(needUpLoad,detectedDates);
                }

                @Override
                public void onDetectError(int errCode, String errMsg) {
                    listener.onDetectError(errCode,errMsg);
                }

                @Override
                public void onSendCancel() {
                    listener.onSendCancel();
                }

                @Override
                public void onCancelSuccess() {
                    listener.onCancelSuccess();
                }

                @Override
                public void onCancelFail(int errCode, String errMsg) {
                    listener.onCancelFail(errCode,errMsg);
                }

                @Override
                public void onSendStart(ArrayList<String> list) {
                    // The list reference is passed on, so the caller's listener sees the same
                    // ArrayList that HLog supplied.
                    listener.onSendStart(list);
                }

                @Override
                public void onSendComplete() {
                    listener.onSendComplete();
                }

                @Override
                public void onSendFail(int errCode, String errMsg) {
                    listener.onSendFail(errCode,errMsg);
                }

                @Override
                public void onItemSendStart(int index, String path) {
                    listener.onItemSendStart(index, path);
                }

                @Override
                public void onItemProgress(int index, long bytesUploaded, long totalBytes) {
                    // Progress counts stay longs end to end, so sizes above the int range pass
                    // through intact.
                    listener.onItemProgress(index, bytesUploaded, totalBytes);
                }

                @Override
                public void onItemSuccess(int index) {
                    listener.onItemSuccess(index);
                }

                @Override
                public void onItemFail(int index, int errCode, String errMsg) {
                    listener.onItemFail(index, errCode, errMsg);
                }

                @Override
                public void onItemPostSuccess(int index) {
                    listener.onItemPostSuccess(index);
                }

                @Override
                public void onItemPostFail(int index) {
                    listener.onItemPostFail(index);
                }
            };
        }
        // dates is passed straight through, and which dates are detected and uploaded is decided
        // inside HLog.
        HLog.send(dates, innerListener);
    }
}
