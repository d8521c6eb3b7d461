/*
 * Describes the device that a playlist receiver advertises. Required values are name, platform,
 * app name and version, screen size and frame rate; package, CPU, OS version, model and brand
 * strings are optional, and up to 16 codec entries can be added. Only the nested Builder can
 * create it: its constructor checks the required values, each optional setter checks its own value
 * when called, and build() copies everything into an immutable instance. Text checks reuse the
 * codec capability helpers, so limits count UTF-8 bytes rather than characters.
 */
package com.veltenia.cast.dlna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Bounded device capability advertisement for playlist receivers. */
public final class QuickCastDlnaPlaylistCapabilities {
    private final String name;
    private final String platform;
    private final String packageName;
    private final String cpu;
    private final String appName;
    private final String appVersion;
    private final String osVersion;
    private final String deviceModel;
    private final String deviceBrand;
    private final int width;
    private final int height;
    private final int fps;
    /**
     * Unmodifiable copy holding at most 16 entries, in the order addCodec received them.
     */
    private final List<QuickCastDlnaPlaylistCodecCapability> codecs;

    /**
     * Takes values the Builder has already checked and does no checks of its own, so the Builder
     * is the only place the limits are kept.
     */
    private QuickCastDlnaPlaylistCapabilities(Builder builder) {
        this.name = builder.name;
        this.platform = builder.platform;
        this.packageName = builder.packageName;
        this.cpu = builder.cpu;
        this.appName = builder.appName;
        this.appVersion = builder.appVersion;
        this.osVersion = builder.osVersion;
        this.deviceModel = builder.deviceModel;
        this.deviceBrand = builder.deviceBrand;
        this.width = builder.width;
        this.height = builder.height;
        this.fps = builder.fps;
        // Copying detaches this value from the builder, so codecs added after build() do not
        // change an instance that is already built.
        this.codecs = Collections.unmodifiableList(new ArrayList<QuickCastDlnaPlaylistCodecCapability>(builder.codecs));
    }

    /**
     * Each of the four strings must have 1..255 UTF-8 bytes and no NUL char, and width, height and
     * fps must each be at least 1. A failure throws at once, before any optional setter can run.
     */
    public static Builder builder(String name, String platform,
                                  String appName, String appVersion, int width, int height, int fps) {
        return new Builder(name, platform, appName, appVersion, width, height, fps);
    }

    public String getName() { return name; }
    public String getPlatform() { return platform; }
    public String getPackageName() { return packageName; }
    public String getCpu() { return cpu; }
    public String getAppName() { return appName; }
    public String getAppVersion() { return appVersion; }
    public String getOsVersion() { return osVersion; }
    public String getDeviceModel() { return deviceModel; }
    public String getDeviceBrand() { return deviceBrand; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getFps() { return fps; }
    public List<QuickCastDlnaPlaylistCodecCapability> getCodecs() { return codecs; }

    /**
     * A builder can be reused: build() may be called more than once, and each call takes a
     * snapshot of the values set so far.
     */
    public static final class Builder {
        private final String name;
        private final String platform;
        private final String appName;
        private final String appVersion;
        private final int width;
        private final int height;
        private final int fps;
        /**
         * Optional strings start empty rather than null, so their getters return empty text when
         * the setter was never called.
         */
        private String packageName = "";
        private String cpu = "";
        private String osVersion = "";
        private String deviceModel = "";
        private String deviceBrand = "";
        private final List<QuickCastDlnaPlaylistCodecCapability> codecs =
                new ArrayList<QuickCastDlnaPlaylistCodecCapability>();

        private Builder(String name, String platform,
                        String appName, String appVersion, int width, int height, int fps) {
            // 255 is a UTF-8 byte count: 128 two-byte characters such as é make 256 bytes and
            // fail, while 255 ASCII chars pass.
            this.name = QuickCastDlnaPlaylistCodecCapability.requireText(name, "name", 255);
            this.platform = QuickCastDlnaPlaylistCodecCapability.requireText(platform, "platform", 255);
            this.appName = QuickCastDlnaPlaylistCodecCapability.requireText(appName, "appName", 255);
            this.appVersion = QuickCastDlnaPlaylistCodecCapability.requireText(
                    appVersion, "appVersion", 255);
            // Zero or negative values fail in one combined check, so the message does not say
            // which of the three was wrong.
            if (width < 1 || height < 1 || fps < 1) {
                throw new IllegalArgumentException("device dimensions and fps must be positive");
            }
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        /**
         * Optional text may be empty, but it may not be null, longer than 255 UTF-8 bytes or
         * contain a NUL char. Calling a setter again replaces the earlier value.
         */
        public Builder packageName(String value) {
            this.packageName = QuickCastDlnaPlaylistCodecCapability.optionalText(
                    value, "packageName", 255);
            return this;
        }
        public Builder cpu(String value) {
            this.cpu = QuickCastDlnaPlaylistCodecCapability.optionalText(value, "cpu", 255);
            return this;
        }
        public Builder osVersion(String value) {
            this.osVersion = QuickCastDlnaPlaylistCodecCapability.optionalText(value, "osVersion", 255);
            return this;
        }
        public Builder deviceModel(String value) {
            this.deviceModel = QuickCastDlnaPlaylistCodecCapability.optionalText(
                    value, "deviceModel", 255);
            return this;
        }
        public Builder deviceBrand(String value) {
            this.deviceBrand = QuickCastDlnaPlaylistCodecCapability.optionalText(
                    value, "deviceBrand", 255);
            return this;
        }
        public Builder addCodec(QuickCastDlnaPlaylistCodecCapability value) {
            // The size is checked before adding, so the 17th call throws and the list keeps the
            // first 16.
            if (codecs.size() >= 16) {
                throw new IllegalArgumentException("at most 16 codecs may be advertised");
            }
            // A null codec throws NullPointerException and is not added.
            codecs.add(Objects.requireNonNull(value, "value"));
            return this;
        }

        /** Builds a bounded capabilities value. */
        public QuickCastDlnaPlaylistCapabilities build() {
            return new QuickCastDlnaPlaylistCapabilities(this);
        }
    }
}
