/*
 * Immutable playlist entry that the snapshot parser builds for each JSON item. The constructor
 * copies the URL list into an unmodifiable list, so later changes to the caller's list do not
 * reach the entry. A null duration is kept to tell an absent value apart from zero.
 */
package com.veltenia.cast.dlna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DLNA 播放列表条目。
 *
 * <p>条目包含 ID、标题、可选时长、可选 User-Agent 以及有序的媒体 URL 列表。</p>
 */
public final class QuickCastDlnaPlaylistItem {
    private final String id;
    private final String title;
    /**
     * Boxed so that "absent" stays distinct from a real zero; hasDuration tests this for null, and
     * getDurationMs reports null as 0.
     */
    private final Long durationMs;
    private final String userAgent;
    private final List<QuickCastDlnaPlaylistUrl> urls;

    QuickCastDlnaPlaylistItem(
        String id,
        String title,
        Long durationMs,
        String userAgent,
        List<QuickCastDlnaPlaylistUrl> urls
    ) {
        this.id = id;
        this.title = title;
        this.durationMs = durationMs;
        this.userAgent = userAgent;
        // Copying before wrapping means the caller can reuse or change its list afterwards; a null
        // list throws NullPointerException here.
        this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
    }

    /** 返回条目 ID。 */
    public String getId() { return id; }

    /** 返回可读的条目标题。 */
    public String getTitle() { return title; }

    /** 返回是否提供了媒体时长。当 {@link #getDurationMs()} 返回 0 时不能单独用于判断。 */
    public boolean hasDuration() { return durationMs != null; }

    /** 返回媒体时长（毫秒），若未提供则为 0。 */
    public long getDurationMs() { return durationMs == null ? 0L : durationMs; }

    /** 返回可选的条目 User-Agent。 */
    public String getUserAgent() { return userAgent; }

    /** 返回该条目的 URL 列表。 */
    public List<QuickCastDlnaPlaylistUrl> getUrls() { return urls; }
}
