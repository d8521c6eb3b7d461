package com.veltenia.cast.dlna;

import com.veltenia.cast.internal.QuickCastCharsets;

import java.util.Objects;

/** Decoder capability entry advertised by a DLNA playlist receiver. */
public final class QuickCastDlnaPlaylistCodecCapability {
    private final String mimeType;
    private final String codecs;
    private final int width;
    private final int height;
    private final int fps;

    /** Creates one immutable bounded codec capability. */
    public QuickCastDlnaPlaylistCodecCapability(
            String mimeType, String codecs, int width, int height, int fps) {
        this.mimeType = requireText(mimeType, "mimeType", 127);
        this.codecs = requireText(codecs, "codecs", 127);
        if (width < 1 || height < 1 || fps < 1) {
            throw new IllegalArgumentException("codec dimensions and fps must be positive");
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCodecs() {
        return codecs;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    static String requireText(String value, String field, int maxBytes) {
        Objects.requireNonNull(value, field);
        int bytes = value.getBytes(QuickCastCharsets.UTF_8).length;
        if (bytes == 0 || bytes > maxBytes || value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException(field + " must contain 1.."
                    + maxBytes + " UTF-8 bytes");
        }
        return value;
    }

    static String optionalText(String value, String field, int maxBytes) {
        Objects.requireNonNull(value, field);
        int bytes = value.getBytes(QuickCastCharsets.UTF_8).length;
        if (bytes > maxBytes || value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException(field + " must contain at most "
                    + maxBytes + " UTF-8 bytes");
        }
        return value;
    }
}
