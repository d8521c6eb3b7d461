/*
 * Converts between the DLNA 0-100 volume scale and the STREAM_MUSIC index range, rounding to the
 * nearest step in both directions. The stream's maximum index is read once in the constructor and
 * used by both conversions.
 */
package ixvatra.plugin.dlna.huan.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音量设置和获取辅助类，用于处理DLNA渲染器的音量控制.
 * 提供将DLNA协议的0-100音量范围映射到Android系统音量范围的功能.
 */
public class VolumeSettingUtils {
    private final AudioManager audioManager;
    private final int maxStreamVolume;

    /**
     * 构造函数，初始化音量管理所需的系统服务与参数.
     *
     * @param context 应用上下文，用于获取AudioManager
     */
    public VolumeSettingUtils(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 设置音量到目标值，将DLNA协议的0-100音量范围映射到Android系统音量范围.
     *
     * @param desiredVolume 目标音量值（0-100，符合DLNA协议规范）
     * @param hideUi        是否隐藏系统音量UI
     */
    public void onSetVolumeTo(int desiredVolume, boolean hideUi) {
        // Values outside 0-100 are ignored without changing the volume.
        if (desiredVolume < 0 || desiredVolume > 100) return;
        //将 0-100 占比值转换为 Android系统音量值, 四舍五入
        int newStreamVolume = (maxStreamVolume * desiredVolume + 50) / 100;
        if (hideUi) {
            // Flag 0 sets the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newStreamVolume, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newStreamVolume, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 获取当前音量，将Android系统音量范围映射到DLNA协议的0-100范围.
     *
     * @return 当前音量值（0-100，符合DLNA协议规范）
     */
    public int onGetVolume() {
        int currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        //将 Android系统音量值 转换为 0-100 占比值
        return (currentStreamVolume * 10000 + maxStreamVolume * 50) / (maxStreamVolume * 100);
    }
}
