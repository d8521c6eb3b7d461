// Stands in for the TV host app's dradelor.sdk.huan.log.HLog, which is not part of this code.
package dradelor.sdk.huan.log;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The host's file logger. Each line goes to logcat and to that day's file, yyyy-MM-dd.log, in
 * hlog/logs under java.io.tmpdir.
 * send() uploads days' files by copying them into the folder that stands for the log server,
 * hlog.server.dir (default: hlog/server under java.io.tmpdir).
 */
public final class HLog {

    /** send(): none of the dates has a log file. */
    private static final int ERROR_NO_LOG = 1;
    /** send(): a file could not be copied to the server folder. */
    private static final int ERROR_IO = 2;

    private static final String VERSION = "1.0";

    private static final Object FILE_LOCK = new Object();
    private static volatile int logLevel = 0;

    private HLog() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Lines below this level (0 verbose ... 5 fatal, 6 none) are dropped.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        write(Log.VERBOSE, tag, message, null, null);
    }

    public static void v(String tag, String format, Object... args) {
        write(Log.VERBOSE, tag, format, null, args);
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, tag, message, null, null);
    }

    public static void d(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format, null, args);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, tag, message, null, null);
    }

    public static void i(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, null, args);
    }

    public static void w(String tag, String message) {
        write(Log.WARN, tag, message, null, null);
    }

    public static void w(String tag, String format, Object... args) {
        write(Log.WARN, tag, format, null, args);
    }

    public static void w(String tag, String message, Throwable tr) {
        write(Log.WARN, tag, message, tr, null);
    }

    public static void w(String tag, String format, Throwable tr, Object... args) {
        write(Log.WARN, tag, format, tr, args);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, tag, message, null, null);
    }

    public static void e(String tag, String format, Object... args) {
        write(Log.ERROR, tag, format, null, args);
    }

    public static void e(String tag, String message, Throwable tr) {
        write(Log.ERROR, tag, message, tr, null);
    }

    public static void e(String tag, String format, Throwable tr, Object... args) {
        write(Log.ERROR, tag, format, tr, args);
    }

    public static void f(String tag, String message) {
        write(Log.ASSERT, tag, message, null, null);
    }

    public static void f(String tag, String format, Object... args) {
        write(Log.ASSERT, tag, format, null, args);
    }

    public static void f(String tag, String message, Throwable tr) {
        write(Log.ASSERT, tag, message, tr, null);
    }

    public static void f(String tag, String format, Throwable tr, Object... args) {
        write(Log.ASSERT, tag, format, tr, args);
    }

    /**
     * Every line is written through at once, so there is nothing to flush.
     */
    public static void flush() {
        // no-op
    }

    /**
     * Copies the given days' files to the server folder, reporting on the calling thread. With no
     * file for any of the dates the listener gets onSendFail(ERROR_NO_LOG, ...).
     */
    public static void send(String[] dates, SendListener listener) {
        ArrayList<String> paths = new ArrayList<>();
        for (String date : dates) {
            File file = new File(logDir(), date + ".log");
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        if (paths.isEmpty()) {
            if (listener != null) {
                listener.onSendFail(ERROR_NO_LOG, "No log for " + Arrays.toString(dates));
            }
            return;
        }
        if (listener != null) {
            listener.onSendStart(paths);
        }
        String failure = null;
        for (int index = 0; index < paths.size(); index++) {
            File file = new File(paths.get(index));
            if (listener != null) {
                listener.onItemSendStart(index, file.getPath());
            }
            try {
                copyToServer(file);
                if (listener != null) {
                    listener.onItemProgress(index, file.length(), file.length());
                    listener.onItemSuccess(index);
                }
            } catch (IOException error) {
                failure = "Upload of " + file.getName() + " failed: " + error.getMessage();
                if (listener != null) {
                    listener.onItemFail(index, ERROR_IO, failure);
                }
            }
        }
        if (listener == null) {
            return;
        }
        if (failure == null) {
            listener.onSendComplete();
        } else {
            listener.onSendFail(ERROR_IO, failure);
        }
    }

    /**
     * Serves every overload: the message is formatted only when arguments were given.
     */
    private static void write(int priority, String tag, String format, Throwable tr, Object[] args) {
        int level = priority - Log.VERBOSE;
        if (level < logLevel) {
            return;
        }
        String message = args == null ? format : String.format(format, args);
        String text = tr == null ? message : message + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);

        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(now);
        String line = day + ' ' + time + ' ' + "VDIWEF".charAt(level) + '/' + tag + ": " + text + '\n';
        synchronized (FILE_LOCK) {
            File dir = logDir();
            dir.mkdirs();
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(dir, day + ".log"), true), "UTF-8")) {
                writer.write(line);
            } catch (IOException error) {
                Log.e("HLog", "Cannot write the log file", error);
            }
        }
    }

    private static void copyToServer(File file) throws IOException {
        File serverDir = new File(System.getProperty("hlog.server.dir",
                new File(System.getProperty("java.io.tmpdir"), "hlog/server").getPath()));
        if (!serverDir.isDirectory() && !serverDir.mkdirs()) {
            throw new IOException("Cannot create " + serverDir);
        }
        synchronized (FILE_LOCK) {
            Files.copy(file.toPath(), new File(serverDir, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static File logDir() {
        return new File(System.getProperty("java.io.tmpdir"), "hlog/logs");
    }

    /**
     * Upload progress, reported on the thread that called send().
     */
    public interface SendListener {
        void onDetectSuccess(boolean needUpload, String[] dates);

        void onDetectError(int errCode, String errMsg);

        void onSendCancel();

        void onCancelSuccess();

        void onCancelFail(int errCode, String errMsg);

        void onSendStart(ArrayList<String> paths);

        void onSendComplete();

        void onSendFail(int errCode, String errMsg);

        void onItemSendStart(int index, String path);

        void onItemProgress(int index, long bytesUploaded, long totalBytes);

        void onItemSuccess(int index);

        void onItemFail(int index, int errCode, String errMsg);

        void onItemPostSuccess(int index);

        void onItemPostFail(int index);
    }
}
