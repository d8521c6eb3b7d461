package ixvatra.plugin.dlna.huan.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileLock;
import java.util.Objects;
import java.util.Properties;

import ixvatra.plugin.dlna.huan.privatehlog.PluginLogger;

/**
 * 跨进程安全的文件型键值存储。
 * 使用 FileLock 文件锁保证多进程同步，
 * 每次读写都会重新加载文件，确保其他进程的修改对当前进程可见。
 */
public class FileKVStore {

    private static final String TAG = "--==>";

    private final File file;

    /**
     * The result of mkdirs is ignored. If the directory cannot be created, reads return empty data
     * and saves only log an error.
     */
    public FileKVStore(Context context, String name) {
        File dir = new File(context.getFilesDir(), "kv_store");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.file = new File(dir, name + ".properties");
    }

    /**
     * Read-modify-write under one exclusive lock, so a change another process makes meanwhile is
     * kept.
     */
    public void putString(String key, String value) {
        update(key, Objects.requireNonNull(value));
    }

    public String getString(String key, String defValue) {
        return loadAll().getProperty(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        String val = getString(key, null);
        return val != null ? Boolean.parseBoolean(val) : defValue;
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    /**
     * A missing, non-numeric or out-of-range value all give defValue.
     */
    public int getInt(String key, int defValue) {
        String val = getString(key, null);
        if (val == null) return defValue;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void remove(String key) {
        update(key, null);
    }

    public void clear() {
        save(new Properties());
    }

    /**
     * 读取当前文件中的全部键值（带共享锁，多进程同步读）
     */
    private Properties loadAll() {
        Properties props = new Properties();
        // A missing file yields empty Properties, so every getter returns its default.
        if (!file.exists()) {
            return props;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            FileLock lock = fis.getChannel().lock(0L, Long.MAX_VALUE, true); // shared=true，允许多进程同时读
            try {
                props.load(fis);
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            // On an IO error the props loaded so far, possibly empty, are returned, so getters may
            // give their defaults. Puts read the file again under their own lock.
            PluginLogger.e(TAG, "FileKVStore load error", e);
        }
        return props;
    }

    /**
     * 将键值写入文件（独占锁，多进程互斥写）
     */
    private void save(Properties props) {
        // Opened for appending, so the file is emptied only once the lock is held and a reader in
        // another process never sees it empty.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            FileLock lock = fos.getChannel().lock(); // 默认 shared=false，排他锁
            try {
                fos.getChannel().truncate(0);
                props.store(fos, null);
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            PluginLogger.e(TAG, "FileKVStore save error", e);
        }
    }

    /**
     * Reads, changes and rewrites the file under one exclusive lock. A null value removes the key.
     * When the file cannot be read, nothing is written.
     */
    private void update(String key, String value) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            FileLock lock = raf.getChannel().lock(); // exclusive from the read to the write
            try {
                Properties props = new Properties();
                props.load(Channels.newInputStream(raf.getChannel()));
                if (value == null) {
                    props.remove(key);
                } else {
                    props.setProperty(key, value);
                }
                raf.setLength(0);
                props.store(Channels.newOutputStream(raf.getChannel()), null);
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            PluginLogger.e(TAG, "FileKVStore save error", e);
        }
    }
}
