/*
 * Names the supported playlist compatibility profile and derives from it the user-agent string and
 * a server string that embeds a platform version; the playlist config stores both.
 */
package com.veltenia.cast.dlna;

/** Compatibility profile supplying playlist server and user-agent values. */
public enum QuickCastDlnaPlaylistCompatibilityProfile {
    DOUYIN_BDLE_V1(1, "Douyin BDLE V1");

    private final int nativeCode;
    private final String displayName;

    QuickCastDlnaPlaylistCompatibilityProfile(int nativeCode, String displayName) {
        this.nativeCode = nativeCode;
        this.displayName = displayName;
    }

    int getNativeCode() {
        return nativeCode;
    }

    /** Returns the display name presented by this profile. */
    public String getDisplayName() {
        return displayName;
    }

    String userAgent() {
        // A constant added without its own case here reaches the AssertionError on first use, so a
        // new profile needs a case in both switches.
        switch (this) {
            case DOUYIN_BDLE_V1:
                return "redsonic";
            default:
                throw new AssertionError(this);
        }
    }

    String server(String platformVersion) {
        // Blank or whitespace-only input becomes unknown; a null version throws at the trim call.
        String version = platformVersion.trim();
        if (version.isEmpty()) {
            version = "unknown";
        }
        switch (this) {
            case DOUYIN_BDLE_V1:
                return "Linux/" + version + " HTTP/1.0 BDLE+DLNA/1.1 HPPlay/1.0";
            default:
                throw new AssertionError(this);
        }
    }
}
