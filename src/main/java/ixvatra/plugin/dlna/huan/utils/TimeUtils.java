package ixvatra.plugin.dlna.huan.utils;

/**
 * 时间/时长通用工具，提供获取当前时间、计算时长差以及格式化分秒差.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * 获取当前毫秒时间戳.
     *
     * @return 当前时间的毫秒数
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 获取当前秒时间戳.
     *
     * @return 当前时间的秒数
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * 计算两个时间的毫秒差.
     *
     * @param startMillis 起始时间（毫秒）
     * @param endMillis   结束时间（毫秒）
     * @return 时间差（毫秒）
     */
    public static long diffMillis(long startMillis, long endMillis) {
        return endMillis - startMillis;
    }

    /**
     * 计算两个时间的分钟差.
     *
     * @param startMillis 起始时间（毫秒）
     * @param endMillis   结束时间（毫秒）
     * @return 时间差（分钟）
     */
    public static long diffMinutes(long startMillis, long endMillis) {
        // Integer division truncates toward zero: 119,999 ms gives 1, and an end before start
        // gives zero or a negative result.
        return (endMillis - startMillis) / (60 * 1000L);
    }

    /**
     * 计算两个时间的秒差.
     *
     * @param startMillis 起始时间（毫秒）
     * @param endMillis   结束时间（毫秒）
     * @return 时间差（秒）
     */
    public static long diffSeconds(long startMillis, long endMillis) {
        return (endMillis - startMillis) / 1000L;
    }

    /**
     * 格式化两个时间的分秒差.
     *
     * @param startMillis 起始时间（毫秒）
     * @param endMillis   结束时间（毫秒）
     * @return 格式化后的时间差字符串。若相差 x 分 y 秒，则输出"x分钟y秒", 若小于60秒，则输出"y秒"
     * 若无效，则输出"0分钟0秒"
     */
    public static String formatMinutesSeconds(long startMillis, long endMillis) {
        long diffMillis = diffMillis(startMillis, endMillis);
        // An end before start yields "0分钟0秒" rather than negative parts.
        if (diffMillis < 0) {
            return "0分钟0秒";
        }
        long minutes = diffMillis / (60 * 1000L);
        // For example, 125,000 ms gives 2 minutes and 5 seconds, so "2分钟5秒". 59,999 ms gives
        // "59秒". Leftover milliseconds are dropped.
        long seconds = (diffMillis / 1000L) % 60L;
        if (minutes <= 0) {
            return seconds + "秒";
        } else {
            return minutes + "分钟" + seconds + "秒";
        }
    }
}
