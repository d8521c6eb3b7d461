/*
 * Collects the playlist endpoint settings: a compatibility profile with its platform version, the
 * server and user-agent strings derived from them, port choice, timeouts, rate limits, queue
 * sizes, peer admission and the device capabilities to advertise. A Builder starts either from the
 * typed profile factories or from a deprecated factory that takes raw server and user-agent
 * strings. Both paths reduce the input to a profile plus a checked version token and then derive
 * the strings from the profile, so the stored strings always come from the profile. The numeric
 * setters only record values, and build() checks every limit together before the immutable config
 * is created.
 */
package com.veltenia.cast.dlna;

import com.veltenia.cast.internal.QuickCastCharsets;

import java.util.Objects;

/** Runtime limits and compatibility values for the playlist endpoint. */
public final class QuickCastDlnaPlaylistConfig {
    private final QuickCastDlnaPlaylistCompatibilityProfile compatibilityProfile;
    private final String platformVersion;
    private final String compatibilityServer;
    private final String compatibilityUserAgent;
    private final int preferredPort;
    private final boolean fallbackToEphemeral;
    private final int handshakeTimeoutMs;
    private final int frameTimeoutMs;
    private final int idleTimeoutMs;
    private final int writeTimeoutMs;
    private final int hostTimeoutMs;
    private final int shutdownTimeoutMs;
    private final int rateWindowMs;
    private final long maxBytesPerWindow;
    private final int maxFramesPerWindow;
    private final int writerQueueCapacity;
    private final int replayCapacity;
    private final int peerPrefixLength;
    private final boolean allowLoopback;
    private final QuickCastDlnaPlaylistCapabilities capabilities;

    private QuickCastDlnaPlaylistConfig(Builder builder) {
        this.compatibilityProfile = builder.compatibilityProfile;
        this.platformVersion = builder.platformVersion;
        this.compatibilityServer = builder.compatibilityServer;
        this.compatibilityUserAgent = builder.compatibilityUserAgent;
        this.preferredPort = builder.preferredPort;
        this.fallbackToEphemeral = builder.fallbackToEphemeral;
        this.handshakeTimeoutMs = builder.handshakeTimeoutMs;
        this.frameTimeoutMs = builder.frameTimeoutMs;
        this.idleTimeoutMs = builder.idleTimeoutMs;
        this.writeTimeoutMs = builder.writeTimeoutMs;
        this.hostTimeoutMs = builder.hostTimeoutMs;
        this.shutdownTimeoutMs = builder.shutdownTimeoutMs;
        this.rateWindowMs = builder.rateWindowMs;
        this.maxBytesPerWindow = builder.maxBytesPerWindow;
        this.maxFramesPerWindow = builder.maxFramesPerWindow;
        this.writerQueueCapacity = builder.writerQueueCapacity;
        this.replayCapacity = builder.replayCapacity;
        this.peerPrefixLength = builder.peerPrefixLength;
        this.allowLoopback = builder.allowLoopback;
        this.capabilities = builder.capabilities;
    }

    /** Creates a builder without trusting free-form compatibility strings. */
    @Deprecated
    public static Builder builder(String compatibilityServer,
                                  String compatibilityUserAgent,
                                  QuickCastDlnaPlaylistCapabilities capabilities) {
        // Any raw pair other than the fixed user agent and a server built from the Linux/ prefix,
        // a version token and the fixed suffix is rejected, so this path accepts nothing that the
        // typed factory cannot express.
        return new Builder(compatibilityServer, compatibilityUserAgent, capabilities);
    }

    /** Starts a Douyin-compatible BDLE V1 profile with an unknown platform version. */
    public static Builder douyinBdleV1(QuickCastDlnaPlaylistCapabilities capabilities) {
        // The literal unknown passes the token check, so the server string carries unknown in its
        // version slot.
        return new Builder(QuickCastDlnaPlaylistCompatibilityProfile.DOUYIN_BDLE_V1,
                "unknown", capabilities);
    }

    /** Starts a Douyin-compatible BDLE V1 profile with a validated platform version. */
    public static Builder douyinBdleV1(String platformVersion,
                                       QuickCastDlnaPlaylistCapabilities capabilities) {
        // The version is checked but not trimmed: leading or trailing spaces pass the
        // visible-ASCII check and then fail the token pattern.
        return new Builder(QuickCastDlnaPlaylistCompatibilityProfile.DOUYIN_BDLE_V1,
                platformVersion, capabilities);
    }

    /** Returns the compatibility profile. */
    public QuickCastDlnaPlaylistCompatibilityProfile getCompatibilityProfile() {
        return compatibilityProfile;
    }

    /** Returns the validated platform version token. */
    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Returns the compatibility SERVER value derived from the profile.
     *
     * @deprecated Prefer the typed profile and platform version accessors.
     */
    @Deprecated
    public String getCompatibilityServer() {
        return compatibilityServer;
    }

    /**
     * Returns the compatibility User-Agent derived from the profile.
     *
     * @deprecated Prefer the typed profile and platform version accessors.
     */
    @Deprecated
    public String getCompatibilityUserAgent() {
        return compatibilityUserAgent;
    }

    public int getPreferredPort() { return preferredPort; }
    public boolean isFallbackToEphemeral() { return fallbackToEphemeral; }
    public int getHandshakeTimeoutMs() { return handshakeTimeoutMs; }
    public int getFrameTimeoutMs() { return frameTimeoutMs; }
    public int getIdleTimeoutMs() { return idleTimeoutMs; }
    public int getWriteTimeoutMs() { return writeTimeoutMs; }
    public int getHostTimeoutMs() { return hostTimeoutMs; }
    public int getShutdownTimeoutMs() { return shutdownTimeoutMs; }
    public int getRateWindowMs() { return rateWindowMs; }
    public long getMaxBytesPerWindow() { return maxBytesPerWindow; }
    public int getMaxFramesPerWindow() { return maxFramesPerWindow; }
    public int getWriterQueueCapacity() { return writerQueueCapacity; }
    public int getReplayCapacity() { return replayCapacity; }
    public int getPeerPrefixLength() { return peerPrefixLength; }
    public boolean isLoopbackAllowed() { return allowLoopback; }
    public QuickCastDlnaPlaylistCapabilities getCapabilities() { return capabilities; }

    public static final class Builder {
        private final QuickCastDlnaPlaylistCompatibilityProfile compatibilityProfile;
        private final String platformVersion;
        private final String compatibilityServer;
        private final String compatibilityUserAgent;
        private final QuickCastDlnaPlaylistCapabilities capabilities;
        /**
         * Every default lies inside the range build() accepts. The byte, frame, writer-queue and
         * replay defaults equal their upper bounds, so those setters can only lower them.
         */
        private int preferredPort = 45165;
        private boolean fallbackToEphemeral = true;
        private int handshakeTimeoutMs = 3000;
        private int frameTimeoutMs = 3000;
        private int idleTimeoutMs = 30000;
        private int writeTimeoutMs = 3000;
        private int hostTimeoutMs = 3000;
        private int shutdownTimeoutMs = 3000;
        private int rateWindowMs = 1000;
        private long maxBytesPerWindow = 8L * 1024L * 1024L;
        private int maxFramesPerWindow = 1024;
        private int writerQueueCapacity = 64;
        private int replayCapacity = 256;
        private int peerPrefixLength = 24;
        /**
         * Starts false; only peerPolicy can turn it on.
         */
        private boolean allowLoopback;

        /**
         * Raw-string path: the profile is fixed to the only constant, the version is extracted
         * from the server string, and both strings are then rebuilt from the profile. An accepted
         * pair therefore comes back as equal strings. The string checks run before the
         * capabilities null check.
         */
        private Builder(String compatibilityServer,
                        String compatibilityUserAgent,
                        QuickCastDlnaPlaylistCapabilities capabilities) {
            compatibilityProfile = QuickCastDlnaPlaylistCompatibilityProfile.DOUYIN_BDLE_V1;
            platformVersion = requireKnownPlatformVersion(
                    compatibilityServer, compatibilityUserAgent);
            this.compatibilityServer = compatibilityProfile.server(platformVersion);
            this.compatibilityUserAgent = compatibilityProfile.userAgent();
            this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
        }

        /**
         * Typed path: the version is checked twice, first for 1..63 visible ASCII bytes and then
         * against the token pattern, before any string is derived from it.
         */
        private Builder(QuickCastDlnaPlaylistCompatibilityProfile compatibilityProfile,
                        String platformVersion,
                        QuickCastDlnaPlaylistCapabilities capabilities) {
            this.compatibilityProfile =
                    Objects.requireNonNull(compatibilityProfile, "profile");
            // Visible ASCII is one byte per char, so this 63-byte cap and the 63-char cap in
            // requireAsciiToken set the same limit.
            String normalized = requireVisibleAscii(
                    platformVersion, "platformVersion", 63);
            this.platformVersion = requireAsciiToken(normalized, "platformVersion");
            this.compatibilityServer =
                    compatibilityProfile.server(this.platformVersion);
            this.compatibilityUserAgent = compatibilityProfile.userAgent();
            this.capabilities = Objects.requireNonNull(capabilities, "capabilities");
        }

        /** Configures the preferred listener port and whether to fall back to an ephemeral port. */
        public Builder preferredPort(int port, boolean fallbackToEphemeral) {
            // Unlike the other setters, this one checks its range at once instead of leaving it to
            // build().
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("preferredPort must be in 0..65535");
            }
            this.preferredPort = port;
            this.fallbackToEphemeral = fallbackToEphemeral;
            return this;
        }
        /** Configures handshake, frame, idle, write, host, and shutdown deadlines. */
        public Builder timeoutsMs(int handshake, int frame, int idle,
                                   int write, int host, int shutdown) {
            // No checks here. build() rejects any value outside 100..300000 and a frame timeout
            // above the idle timeout, so the setters can be called in any order.
            this.handshakeTimeoutMs = handshake;
            this.frameTimeoutMs = frame;
            this.idleTimeoutMs = idle;
            this.writeTimeoutMs = write;
            this.hostTimeoutMs = host;
            this.shutdownTimeoutMs = shutdown;
            return this;
        }
        /** Configures the byte and frame rate-limit window. */
        public Builder rateLimit(int windowMs, long maxBytes, int maxFrames) {
            // build() checks windowMs together with the timeouts, maxBytes against 1..8388608 (8
            // MiB) and maxFrames against 1..1024.
            this.rateWindowMs = windowMs;
            this.maxBytesPerWindow = maxBytes;
            this.maxFramesPerWindow = maxFrames;
            return this;
        }
        /** Configures the writer queue and replay capacities. */
        public Builder queueCapacity(int writer, int replay) {
            // build() limits writer to 1..64 and replay to 1..256.
            this.writerQueueCapacity = writer;
            this.replayCapacity = replay;
            return this;
        }
        /** Configures peer-admission prefix length and loopback acceptance. */
        public Builder peerPolicy(int prefixLength, boolean allowLoopback) {
            // build() requires a prefix length of 8..32; the default of 24 passes and 33 fails.
            this.peerPrefixLength = prefixLength;
            this.allowLoopback = allowLoopback;
            return this;
        }

        /** Validates and builds the playlist transport configuration. */
        public QuickCastDlnaPlaylistConfig build() {
            // rateWindowMs is grouped with the six timeouts so it shares their 100..300000 ms
            // range; a 50 ms window fails here.
            int[] timeouts = {
                    handshakeTimeoutMs, frameTimeoutMs, idleTimeoutMs,
                    writeTimeoutMs, hostTimeoutMs, shutdownTimeoutMs,
                    rateWindowMs
            };
            for (int timeout : timeouts) {
                if (timeout < 100 || timeout > 300_000) {
                    throw new IllegalArgumentException(
                            "playlist timeouts must be in 100..300000 ms");
                }
            }
            // Cross-field rule: the frame timeout may not exceed the idle timeout, so
            // timeoutsMs(3000, 40000, 30000, ...) fails here even though each value is in range,
            // while a frame timeout equal to the idle timeout passes.
            if (frameTimeoutMs > idleTimeoutMs
                    || maxBytesPerWindow < 1 || maxBytesPerWindow > 8L * 1024L * 1024L
                    || maxFramesPerWindow < 1 || maxFramesPerWindow > 1024
                    || writerQueueCapacity < 1 || writerQueueCapacity > 64
                    || replayCapacity < 1 || replayCapacity > 256
                    || peerPrefixLength < 8 || peerPrefixLength > 32) {
                throw new IllegalArgumentException("invalid playlist endpoint limits");
            }
            return new QuickCastDlnaPlaylistConfig(this);
        }

        /**
         * Measures length in UTF-8 bytes, then rejects any byte outside 0x20..0x7e. Characters
         * beyond ASCII encode to bytes of 0x80 or more, so é fails. Space is allowed here, so a
         * later token check is still needed to reject it.
         */
        private static String requireVisibleAscii(String value, String name, int maxBytes) {
            Objects.requireNonNull(value, name);
            byte[] bytes = value.getBytes(QuickCastCharsets.UTF_8);
            if (bytes.length == 0 || bytes.length > maxBytes) {
                throw new IllegalArgumentException(name + " has an invalid length");
            }
            for (byte b : bytes) {
                // Masking turns the signed byte into 0..255, so the range test compares plain byte
                // values.
                int unsigned = b & 0xff;
                if (unsigned < 0x20 || unsigned > 0x7e) {
                    throw new IllegalArgumentException(name + " must contain visible ASCII only");
                }
            }
            return value;
        }

        /**
         * Accepts only the pair the profile itself produces and returns the version found between
         * the Linux/ prefix and the fixed suffix. For a server of Linux/12.1 followed by the
         * suffix, substring drops the 6-char prefix and the suffix and returns 12.1. With nothing
         * between them the version is empty and the token check throws.
         */
        private static String requireKnownPlatformVersion(String server, String userAgent) {
            requireVisibleAscii(server, "compatibilityServer", 255);
            requireVisibleAscii(userAgent, "compatibilityUserAgent", 128);
            String prefix = "Linux/";
            String suffix = " HTTP/1.0 BDLE+DLNA/1.1 HPPlay/1.0";
            if (!userAgent.equals("redsonic")
                    || !server.startsWith(prefix) || !server.endsWith(suffix)) {
                throw new IllegalArgumentException(
                        "unsupported raw playlist compatibility values; select a typed profile");
            }
            // The prefix ends with a slash and the suffix starts with a space, so the two cannot
            // overlap. The end index is therefore never below the start index, and substring does
            // not throw.
            String version = server.substring(
                    prefix.length(), server.length() - suffix.length());
            return requireAsciiToken(version, "compatibility platform version");
        }

        /**
         * matches() tests the whole string: the first char must be a letter or digit, followed by
         * letters, digits, dots, underscores or hyphens, up to 63 chars. 12.1 and 5.10-rc1 pass;
         * -1 and 1 2 fail.
         */
        private static String requireAsciiToken(String value, String name) {
            if (value.isEmpty() || value.length() > 63
                    || !value.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
                throw new IllegalArgumentException(name + " must be an ASCII token");
            }
            return value;
        }
    }
}
