/*
 * Logging contract behind PluginLogger: six levels v, d, i, w, e and f, each with a plain and a
 * format variant, with w, e and f also taking a Throwable. It also covers version, level, flushing
 * and an upload call.
 */
package ixvatra.plugin.dlna.huan.privatehlog;

public interface ILogger {
    String getVersion();
    void setLogLevel(int level);
    void v(String tag, String message);

    void v(String tag, String format, Object... args);

    void d(String tag, String message);

    void d(String tag, String format, Object... args);

    void i(String tag, String message);

    void i(String tag, String format, Object... args);

    void w(String tag, String message);

    void w(String tag, String format, Object... args);

    /**
     * In EmptyLogger this variant logs format as given and does not format it.
     */
    void w(String tag, String format, Throwable tr);

    void w(String tag, String format, Throwable tr, Object... args);

    void e(String tag, String message);

    void e(String tag, String format, Object... args);

    void e(String tag, String format, Throwable tr);

    void e(String tag, String format, Throwable tr, Object... args);

    void f(String tag, String message);

    void f(String tag, String format, Object... args);

    void f(String tag, String format, Throwable tr);

    void f(String tag, String format, Throwable tr, Object... args);
    void flush();
    /**
     * Results and progress are reported only through the listener's callbacks.
     */
    void send(String[] dates, PluginLogger.SendListener listener);
}
