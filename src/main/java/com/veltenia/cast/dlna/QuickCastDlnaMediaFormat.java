/*
 * Lists the media formats known to the DLNA layer, each paired with a fixed integer code that
 * getCode exposes only inside this package.
 */
package com.veltenia.cast.dlna;

/** Media formats identified by a native code. */
public enum QuickCastDlnaMediaFormat {
    VIDEO_MP4(1),
    VIDEO_MATROSKA(2),
    VIDEO_MPEG(3),
    AUDIO_MPEG(4),
    AUDIO_M4A(5),
    AUDIO_WAV(6),
    AUDIO_FLAC(7),
    IMAGE_JPEG(8),
    IMAGE_PNG(9),
    IMAGE_GIF(10);

    private final int code;

    QuickCastDlnaMediaFormat(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
