package com.veltenia.cast.dlna;

/**
 * 接收 DLNA 播放列表命令与通知。
 */
public interface QuickCastDlnaPlaylistRequestHandler {

    /** 接收一次播放列表通知；默认忽略。 */
    default void onNotification(QuickCastDlnaPlaylistNotification notification) {}

    /**
     * 处理原生 DLNA 播放列表请求。
     *
     * @return 请求结果码（见 {@link QuickCastDlnaPlaylistConstants.RequestResult}）
     */
    int onRequest(QuickCastDlnaPlaylistRequest request);
}
