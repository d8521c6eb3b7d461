// Stands in for the TV host app's dradelor.sdk.huan.log.HLog, which is not part of this code.
package dradelor.sdk.huan.log;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The host's file logger. Each line goes to logcat and to that day's file, yyyy-MM-dd.log, in the
 * folder named by the system property hlog.dir (default: hlog/logs under java.io.tmpdir).
 * send() uploads days' files by copying them into the folder that stands for the log server,
 * hlog.server.dir (default: hlog/server under java.io.tmpdir).
 */
public final class HLog {

    /** send(): none of the dates has a log file. */
    public static final int ERROR_NO_LOG = 1;
    /** send(): a file could not be copied to the server folder. */
    public static final int ERROR_IO = 2;

    private static final String VERSION = "1.0";
    private static final int LEVEL_VERBOSE = 0;
    private static final int LEVEL_DEBUG = 1;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_WARNING = 3;
    private static final int LEVEL_ERROR = 4;
    private static final int LEVEL_FATAL = 5;

    private static final Object FILE_LOCK = new Object();
    private static volatile int logLevel = LEVEL_VERBOSE;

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
        write(LEVEL_VERBOSE, tag, message, null);
    }

    public static void v(String tag, String format, Object... args) {
        write(LEVEL_VERBOSE, tag, String.format(format, args), null);
    }

    public static void d(String tag, String message) {
        write(LEVEL_DEBUG, tag, message, null);
    }

    public static void d(String tag, String format, Object... args) {
        write(LEVEL_DEBUG, tag, String.format(format, args), null);
    }

    public static void i(String tag, String message) {
        write(LEVEL_INFO, tag, message, null);
    }

    public static void i(String tag, String format, Object... args) {
        write(LEVEL_INFO, tag, String.format(format, args), null);
    }

    public static void w(String tag, String message) {
        write(LEVEL_WARNING, tag, message, null);
    }

    public static void w(String tag, String format, Object... args) {
        write(LEVEL_WARNING, tag, String.format(format, args), null);
    }

    public static void w(String tag, String message, Throwable tr) {
        write(LEVEL_WARNING, tag, message, tr);
    }

    public static void w(String tag, String format, Throwable tr, Object... args) {
        write(LEVEL_WARNING, tag, String.format(format, args), tr);
    }

    public static void e(String tag, String message) {
        write(LEVEL_ERROR, tag, message, null);
    }

    public static void e(String tag, String format, Object... args) {
        write(LEVEL_ERROR, tag, String.format(format, args), null);
    }

    public static void e(String tag, String message, Throwable tr) {
        write(LEVEL_ERROR, tag, message, tr);
    }

    public static void e(String tag, String format, Throwable tr, Object... args) {
        write(LEVEL_ERROR, tag, String.format(format, args), tr);
    }

    public static void f(String tag, String message) {
        write(LEVEL_FATAL, tag, message, null);
    }

    public static void f(String tag, String format, Object... args) {
        write(LEVEL_FATAL, tag, String.format(format, args), null);
    }

    public static void f(String tag, String message, Throwable tr) {
        write(LEVEL_FATAL, tag, message, tr);
    }

    public static void f(String tag, String format, Throwable tr, Object... args) {
        write(LEVEL_FATAL, tag, String.format(format, args), tr);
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

    private static void write(int level, String tag, String message, Throwable tr) {
        if (level < logLevel) {
            return;
        }
        String text = tr == null ? message : message + '\n' + Log.getStackTraceString(tr);
        int priority = level == LEVEL_VERBOSE ? Log.VERBOSE
                : level == LEVEL_DEBUG ? Log.DEBUG
                : level == LEVEL_INFO ? Log.INFO
                : level == LEVEL_WARNING ? Log.WARN
                : level == LEVEL_ERROR ? Log.ERROR
                : Log.ASSERT;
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
            try (InputStream in = new FileInputStream(file);
                    OutputStream out = new FileOutputStream(new File(serverDir, file.getName()))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }

    private static File logDir() {
        return new File(System.getProperty("hlog.dir",
                new File(System.getProperty("java.io.tmpdir"), "hlog/logs").getPath()));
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
