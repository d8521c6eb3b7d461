package com.veltenia.cast.internal.runtime;

/** Internal playback source namespace. */
public enum RuntimePlaybackSource {
    /**
     * Passed with playback generations to isPlaybackCurrent and onPlaybackStateChanged.
     */
    DEFAULT,
    AIRPLAY_MIRROR,
    AIRPLAY_URL
}
