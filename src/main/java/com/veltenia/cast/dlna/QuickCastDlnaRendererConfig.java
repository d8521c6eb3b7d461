package com.veltenia.cast.dlna;

import com.veltenia.cast.internal.QuickCastCharsets;

import java.util.Objects;

/**
 * Immutable configuration of one renderer: its id, the friendly name it advertises, its UDN
 * (given without the "uuid:" prefix) and, optionally, the playlist compatibility endpoint.
 */
public final class QuickCastDlnaRendererConfig {
    private final String rendererId;
    private final String friendlyName;
    private final String uuid;
    /** Null for a plain renderer. */
    private final QuickCastDlnaPlaylistConfig playlistCompatibility;

    /** A plain renderer without playlist compatibility. */
    public QuickCastDlnaRendererConfig(String rendererId, String friendlyName, String uuid) {
        this(rendererId, friendlyName, uuid, null);
    }

    /**
     * A renderer that also serves the playlist compatibility endpoint when
     * playlistCompatibility is not null.
     */
    public QuickCastDlnaRendererConfig(String rendererId, String friendlyName, String uuid,
            QuickCastDlnaPlaylistConfig playlistCompatibility) {
        this.rendererId = QuickCastDlnaPlaylistCodecCapability.requireText(rendererId, "rendererId", 255);
        this.friendlyName = validateFriendlyName(friendlyName);
        this.uuid = QuickCastDlnaPlaylistCodecCapability.requireText(uuid, "uuid", 255);
        this.playlistCompatibility = playlistCompatibility;
    }

    public String getRendererId() { return rendererId; }
    public String getFriendlyName() { return friendlyName; }
    public String getUuid() { return uuid; }
    public QuickCastDlnaPlaylistConfig getPlaylistCompatibility() { return playlistCompatibility; }

    /**
     * The friendly name goes into the device description XML: 1..255 UTF-8 bytes, no NUL, and
     * only characters XML allows. Non-ASCII text is fine. The same rule applies on rename.
     */
    static String validateFriendlyName(String value) {
        Objects.requireNonNull(value, "friendlyName");
        if (value.isEmpty() || value.getBytes(QuickCastCharsets.UTF_8).length > 255 || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("friendlyName is invalid");
        }
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            if (!(codePoint == 0x9 || codePoint == 0xa || codePoint == 0xd
                    || codePoint >= 0x20 && codePoint <= 0xd7ff
                    || codePoint >= 0xe000 && codePoint <= 0xfffd
                    || codePoint >= 0x10000 && codePoint <= 0x10ffff)) {
                throw new IllegalArgumentException("friendlyName is invalid");
            }
            index += Character.charCount(codePoint);
        }
        return value;
    }
}
