package com.veltenia.cast.internal;

import java.nio.charset.Charset;

/**
 * Charsets every Java platform must provide. java.nio.charset.StandardCharsets needs API 19, and
 * the SDK runs on older releases.
 */
public final class QuickCastCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private QuickCastCharsets() {
    }
}
