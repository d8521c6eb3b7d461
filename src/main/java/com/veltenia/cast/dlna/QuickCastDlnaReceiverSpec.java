package com.veltenia.cast.dlna;

import java.util.Objects;

/**
 * Immutable description of a DLNA receiver to start: the runtime configuration, the device
 * profile, the request handler and the optional playlist handler and log listener.
 */
public final class QuickCastDlnaReceiverSpec {
    private final QuickCastDlnaRuntimeConfig runtimeConfig;
    private final QuickCastDlnaManager.RequestHandler requestHandler;
    private final QuickCastDlnaDeviceProfile deviceProfile;
    private final QuickCastDlnaPlaylistRequestHandler playlistRequestHandler;
    private final QuickCastDlnaManager.LogListener logListener;

    private QuickCastDlnaReceiverSpec(Builder builder) {
        runtimeConfig = builder.runtimeConfig;
        requestHandler = builder.requestHandler;
        deviceProfile = builder.deviceProfile;
        playlistRequestHandler = builder.playlistRequestHandler;
        logListener = builder.logListener;
    }

    /** The three arguments are required; a null one throws NullPointerException. */
    public static Builder builder(QuickCastDlnaRuntimeConfig runtimeConfig,
            QuickCastDlnaManager.RequestHandler requestHandler,
            QuickCastDlnaDeviceProfile deviceProfile) {
        return new Builder(runtimeConfig, requestHandler, deviceProfile);
    }

    public QuickCastDlnaRuntimeConfig getRuntimeConfig() { return runtimeConfig; }
    public QuickCastDlnaManager.RequestHandler getRequestHandler() { return requestHandler; }
    public QuickCastDlnaDeviceProfile getDeviceProfile() { return deviceProfile; }

    /**
     * Null when none was set: playlist requests are then refused and a renderer with playlist
     * compatibility cannot be added.
     */
    public QuickCastDlnaPlaylistRequestHandler getPlaylistRequestHandler() { return playlistRequestHandler; }

    /** Null when none was set, which also turns native log forwarding off. */
    public QuickCastDlnaManager.LogListener getLogListener() { return logListener; }

    public static final class Builder {
        private final QuickCastDlnaRuntimeConfig runtimeConfig;
        private final QuickCastDlnaManager.RequestHandler requestHandler;
        private final QuickCastDlnaDeviceProfile deviceProfile;
        private QuickCastDlnaPlaylistRequestHandler playlistRequestHandler;
        private QuickCastDlnaManager.LogListener logListener;

        private Builder(QuickCastDlnaRuntimeConfig runtimeConfig,
                QuickCastDlnaManager.RequestHandler requestHandler,
                QuickCastDlnaDeviceProfile deviceProfile) {
            this.runtimeConfig = Objects.requireNonNull(runtimeConfig, "runtimeConfig");
            this.requestHandler = Objects.requireNonNull(requestHandler, "requestHandler");
            this.deviceProfile = Objects.requireNonNull(deviceProfile, "deviceProfile");
        }

        /** May be null, which removes a listener set earlier. */
        public Builder logListener(QuickCastDlnaManager.LogListener value) {
            logListener = value;
            return this;
        }

        /** May be null, which removes a handler set earlier. */
        public Builder playlistRequestHandler(QuickCastDlnaPlaylistRequestHandler value) {
            playlistRequestHandler = value;
            return this;
        }

        public QuickCastDlnaReceiverSpec build() {
            return new QuickCastDlnaReceiverSpec(this);
        }
    }
}
