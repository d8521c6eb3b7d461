package ixvatra.plugin.dlna.huan.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 低端设备判定工具.
 */
public final class LowEndDeviceUtils {
    /**
     * 1024^3 = 1,073,741,824 bytes. The threshold is a binary gigabyte, so a device reporting
     * 1,000,000,000 bytes counts as low-RAM.
     */
    private static final long ONE_GB_BYTES = 1024L * 1024L * 1024L;

    private LowEndDeviceUtils() {
    }

    /**
     * 判断设备是否为低端设备.
     *
     * <p>低端条件：系统版本低于 Android 6.0，或总物理内存小于 1GB.</p>
     *
     * @param context 上下文
     * @return true 表示低端设备
     */
    public static boolean isLowEndDevice(Context context) {
        // Either condition alone makes the device low-end. The version check runs first and needs
        // no Context.
        return isLowAndroidVersion() || isLowRamDevice(context);
    }

    /**
     * 判断系统版本是否低于 Android 6.0.
     *
     * @return true 表示系统版本低于 Android M
     */
    public static boolean isLowAndroidVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * 判断总内存是否小于 1GB.
     *
     * @param context 上下文
     * @return true 表示总内存小于 1GB
     */
    public static boolean isLowRamDevice(Context context) {
        long totalRamBytes = getTotalRamBytes(context);
        return totalRamBytes < ONE_GB_BYTES;
    }

    /**
     * 获取设备物理总内存.
     *
     * @param context 上下文
     * @return 总内存字节数，获取失败时返回 Long.MAX_VALUE 以避免误判低端
     */
    public static long getTotalRamBytes(Context context) {
        // On failure this returns Long.MAX_VALUE, so isLowRamDevice reports false instead of
        // flagging the device as low-end.
        if (context == null) {
            return Long.MAX_VALUE;
        }
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return Long.MAX_VALUE;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * 获取设备品牌信息.
     *
     * @return 品牌字符串，优先使用 Build.BRAND，其次 Build.MANUFACTURER
     */
    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            brand = Build.MANUFACTURER;
        }
        if (TextUtils.isEmpty(brand)) {
            return "未知品牌";
        }
        // Locale.ROOT keeps the lowercase result the same under any default locale, so "Samsung"
        // always matches the "samsung" case below. The fallback string above is returned unchanged
        // and matches no brand.
        return brand.toLowerCase(Locale.ROOT);
    }

    /**
     * 判断是否使用 SurfaceView.
     *
     * <p>三星设备使用 SurfaceView.</p>
     *
     * @return true 表示三星设备，使用 SurfaceView
     */
    public static boolean isUseSurfaceView() {
        String brand = getDeviceBrand();
        // 检查是否为三星设备
        switch (brand) {
            case "samsung":
                return true;
            default:
                return false;
        }
    }
}
