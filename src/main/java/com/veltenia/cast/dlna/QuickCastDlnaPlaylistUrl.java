/*
 * Immutable triple of URI text, label and a default flag, built by the snapshot parser from each
 * entry of an item's urls array. The values are stored without any check.
 */
package com.veltenia.cast.dlna;

/**
 * DLNA 播放列表条目中的一个媒体 URL。
 */
public final class QuickCastDlnaPlaylistUrl {
    private final String uri;
    private final String label;
    private final boolean defaultUrl;

    QuickCastDlnaPlaylistUrl(String uri, String label, boolean defaultUrl) {
        this.uri = uri;
        this.label = label;
        this.defaultUrl = defaultUrl;
    }

    /** 返回媒体 URI（原始文本）。 */
    public String getUri() { return uri; }

    /** 返回人类可读标签。 */
    public String getLabel() { return label; }

    /** 返回是否为该条目的默认 URL。 */
    public boolean isDefault() { return defaultUrl; }
}
