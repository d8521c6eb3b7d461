/*
 * Logs straight to Android Log with a "[Fallback]" prefix, for use as an ILogger when no other
 * backend is active. Nothing is buffered or uploaded: flush does nothing, and send cancels at
 * once.
 */
package ixvatra.plugin.dlna.huan.privatehlog;

import android.util.Log;

/**
 * 降级日志实现。当 HLog SDK 不可用时使用，所有日志输出以 [Fallback] 开头。
 */
public class EmptyLogger implements ILogger {

    /**
     * Used only by setLogLevel, while send logs under the literal tag "EmptyLogger".
     */
    private static final String TAG = EmptyLogger.class.getSimpleName();

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public void setLogLevel(int level) {
        // The requested level is neither stored nor logged, so filtering does not change and each
        // call keeps its own Android level.
        Log.w(TAG, "[Fallback] setLogLevel level");
    }

    @Override
    public void v(String tag, String message) {
        Log.v(tag, "[Fallback] " + message);
    }

    @Override
    public void v(String tag, String format, Object... args) {
        // String.format runs before logging, so a format that does not match its args throws to
        // the caller instead of being logged.
        Log.v(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag, "[Fallback] " + message);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        Log.d(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, "[Fallback] " + message);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        Log.i(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, "[Fallback] " + message);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        Log.w(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void w(String tag, String format, Throwable tr) {
        // In the Throwable-only variants, format is logged as given, without formatting, followed
        // by the stack trace.
        Log.w(tag, "[Fallback] " + format, tr);
    }

    @Override
    public void w(String tag, String format, Throwable tr, Object... args) {
        Log.w(tag, "[Fallback] " + String.format(format, args), tr);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, "[Fallback] " + message);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        Log.e(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void e(String tag, String format, Throwable tr) {
        Log.e(tag, "[Fallback] " + format, tr);
    }

    @Override
    public void e(String tag, String format, Throwable tr, Object... args) {
        Log.e(tag, "[Fallback] " + String.format(format, args), tr);
    }

    @Override
    public void f(String tag, String message) {
        // Fatal messages go out at Android error level, set apart only by the "[FATAL]" marker in
        // the text.
        Log.e(tag, "[Fallback][FATAL] " + message);
    }

    @Override
    public void f(String tag, String format, Object... args) {
        Log.e(tag, "[Fallback][FATAL] " + String.format(format, args));
    }

    @Override
    public void f(String tag, String format, Throwable tr) {
        Log.e(tag, "[Fallback][FATAL] " + format, tr);
    }

    @Override
    public void f(String tag, String format, Throwable tr, Object... args) {
        Log.e(tag, "[Fallback][FATAL] " + String.format(format, args), tr);
    }

    @Override
    public void flush() {
        // no-op
    }

    @Override
    public void send(String[] dates, PluginLogger.SendListener listener) {
        Log.w("EmptyLogger", "[Fallback] send called but HLog is not ready.");
        if (listener != null) {
            try {
                listener.onSendCancel();
            } catch (Throwable t) {
                Log.e("EmptyLogger", "Error calling listener.onSendCancel", t);
            }
        }
    }
}
