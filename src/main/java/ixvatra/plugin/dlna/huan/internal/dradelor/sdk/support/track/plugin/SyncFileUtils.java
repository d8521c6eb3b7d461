/*
 * Keeps boolean and string key/value pairs in one Properties file in the app's files directory, so
 * the values outlive the process. init must run first to choose the file; until then every
 * accessor logs an error and returns its default or does nothing. Each access holds both the class
 * monitor, since all four accessors are static synchronized, and a FileChannel lock on the file.
 * Writers take an exclusive lock, load the whole file, change one key, then truncate and rewrite
 * it; readers take a shared lock and load. Marks and strings share the same file and key space.
 */
package ixvatra.plugin.dlna.huan.internal.dradelor.sdk.support.track.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * 插件标记：使用 FileChannel 锁 + Properties 文件持久化。
 * setMark 为完全同步（写完 flush 再返回）。
 * 文件：context.getFilesDir() / fileName。
 */
public class SyncFileUtils {
    private static final String TAG = "--==>";

    /**
     * Null until init runs; every accessor checks this first.
     */
    private static File markFile;

    /** 仅首次调用生效，之后的调用被忽略。 */
    public static void init(Context context, String fileName) {
        // The first call fixes the file, so a later call with a different fileName still uses the
        // first file.
        if (markFile != null) return;
        markFile = new File(context.getFilesDir(), fileName);
    }

    public static synchronized void setMark(String key, boolean value) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return;
        }
        FileLock lock = null;
        FileOutputStream fos = null;
        FileChannel channel = null;
        try {
            // Opened for appending, so nothing is emptied before the lock is held.
            fos = new FileOutputStream(markFile, true);
            channel = fos.getChannel();
            // An exclusive lock needs a writable channel, which the output stream provides. The
            // methods are synchronized, so this class's own calls never overlap in one process; a
            // lock that other code in the process holds makes lock() throw
            // OverlappingFileLockException, which is logged and the write dropped.
            lock = channel.lock();
            Properties props = new Properties();
            // Read under the lock; a read failure is logged and the file left as it was.
            try (FileInputStream fis = new FileInputStream(markFile)) {
                props.load(fis);
            }
            // Booleans are stored as the literal text "true" or "false", which is the only form
            // getMark recognises.
            props.setProperty(key, value ? "true" : "false");
            // 只写一份：覆盖写同一文件，不新建其他文件
            channel.truncate(0);
            // The stream is in append mode, so after truncate(0) the next write lands at offset 0
            // and store writes the whole file afresh.
            props.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG,"写标记失败",e);
        } finally {
            // Release order is lock, then channel, then stream, so the lock is given up before its
            // channel is closed.
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (channel != null) try { channel.close(); } catch (Exception ignored) {}
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    public static synchronized boolean getMark(String key) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return false;
        }
        // A missing file reads as false, and the read does not create it.
        if (!markFile.exists()) return false;
        FileLock lock = null;
        FileInputStream fis = null;
        FileChannel channel = null;
        try {
            fis = new FileInputStream(markFile);
            channel = fis.getChannel();
            // A shared lock over the whole range needs only a readable channel, and it lets
            // several readers hold the lock at once while keeping writers out.
            lock = channel.lock(0L, Long.MAX_VALUE, true);
            Properties props = new Properties();
            props.load(fis);
            // Anything but the exact text "true" gives false, including an absent key or "TRUE".
            return "true".equals(props.getProperty(key));
        } catch (Exception e) {
            Log.e(TAG,"读标记失败",e);
            // A read failure also returns false, so the caller cannot tell it apart from an unset
            // mark.
            return false;
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (channel != null) try { channel.close(); } catch (Exception ignored) {}
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }

    /** 持久化存取 String，value 为 null 时删除该键。同一文件、同一锁，与 setMark/getMark 共用。 */
    public static synchronized void setString(String key, String value) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return;
        }
        FileLock lock = null;
        FileOutputStream fos = null;
        FileChannel channel = null;
        try {
            fos = new FileOutputStream(markFile, true);
            channel = fos.getChannel();
            lock = channel.lock();
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(markFile)) {
                props.load(fis);
            }
            // Passing null removes the key, and removing a key that is absent changes nothing.
            if (value == null) props.remove(key);
            else props.setProperty(key, value);
            channel.truncate(0);
            props.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG,"写 String 失败",e);
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (channel != null) try { channel.close(); } catch (Exception ignored) {}
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    public static synchronized String getString(String key, String defaultValue) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return defaultValue;
        }
        if (!markFile.exists()) return defaultValue;
        FileLock lock = null;
        FileInputStream fis = null;
        FileChannel channel = null;
        try {
            fis = new FileInputStream(markFile);
            channel = fis.getChannel();
            lock = channel.lock(0L, Long.MAX_VALUE, true);
            Properties props = new Properties();
            props.load(fis);
            // A key missing from the file yields defaultValue, the same result as a missing file
            // or a failed read.
            return props.getProperty(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG,"读 String 失败",e);
            return defaultValue;
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (channel != null) try { channel.close(); } catch (Exception ignored) {}
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns true only when neither key reads as "true". For example, if init was never called,
     * both reads give false and the result is true. The two reads are separate locked calls, so
     * the file may change between them.
     */
    public static boolean bothFalse(String key1, String key2) {
        return !getMark(key1) && !getMark(key2);
    }
}
