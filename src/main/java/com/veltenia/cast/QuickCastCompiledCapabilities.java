package com.veltenia.cast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Build-time configuration of this SDK, taken from {@link BuildConfig}. It says what was compiled
 * in; whether a receiver or discovery may run now is decided by {@link QuickCastCapabilities}.
 */
public final class QuickCastCompiledCapabilities {
    /**
     * Protocol and feature ids this SDK knows of, whether compiled in or not. Any other id is
     * reported as UNSUPPORTED.
     */
    private static final List<String> KNOWN_PROTOCOL_IDS = Collections.unmodifiableList(
            Arrays.asList("dlna", "miracast", "airplay"));
    private static final List<String> KNOWN_FEATURE_IDS = Collections.unmodifiableList(
            Arrays.asList("dlna.control-point", "dlna.playlist", "dlna.renderer"));

    private static final QuickCastCompiledCapabilities CURRENT = new QuickCastCompiledCapabilities();

    private final int schemaVersion = BuildConfig.SDK_CONFIG_SCHEMA_VERSION;
    private final int defaultsVersion = BuildConfig.SDK_CONFIG_DEFAULTS_VERSION;
    private final String configId = BuildConfig.SDK_CONFIG_ID;
    private final String profile = BuildConfig.SDK_PROFILE;
    private final String apiContract = BuildConfig.SDK_API_CONTRACT;
    private final String configFingerprint = BuildConfig.SDK_CONFIG_FINGERPRINT;
    private final List<String> compiledProtocols = splitList(BuildConfig.SDK_COMPILED_PROTOCOLS);
    private final List<String> compiledFeatures = splitList(BuildConfig.SDK_COMPILED_FEATURES);
    private final int minSdk = BuildConfig.SDK_MIN_SDK;
    private final boolean hostOnly = BuildConfig.SDK_HOST_ONLY;
    private final SharedRuntime sharedRuntime = new SharedRuntime();

    private QuickCastCompiledCapabilities() {
    }

    static QuickCastCompiledCapabilities current() {
        return CURRENT;
    }

    /**
     * Trims and lowercases: " DLNA " becomes "dlna", and null becomes "".
     */
    static String normalizeProtocolId(String protocolId) {
        return protocolId == null ? "" : protocolId.trim().toLowerCase(Locale.US);
    }

    /**
     * Raw ids are normalized first. A compiled protocol is AVAILABLE, a known one left out of the
     * build is PROTOCOL_NOT_COMPILED, and any other id is UNSUPPORTED.
     */
    public QuickCastCapabilityStatus getProtocolStatus(String protocolId) {
        String id = normalizeProtocolId(protocolId);
        if (compiledProtocols.contains(id)) {
            return QuickCastCapabilityStatus.create(
                    id, QuickCastCapabilityStatus.Code.AVAILABLE, id + "-compiled");
        }
        if (KNOWN_PROTOCOL_IDS.contains(id)) {
            return QuickCastCapabilityStatus.create(
                    id, QuickCastCapabilityStatus.Code.PROTOCOL_NOT_COMPILED, id + "-not-compiled");
        }
        return QuickCastCapabilityStatus.create(
                id, QuickCastCapabilityStatus.Code.UNSUPPORTED, "unsupported-protocol");
    }

    /**
     * Same rules as getProtocolStatus, with FEATURE_NOT_COMPILED for a known feature left out.
     */
    public QuickCastCapabilityStatus getFeatureStatus(String featureId) {
        String id = normalizeProtocolId(featureId);
        if (compiledFeatures.contains(id)) {
            return QuickCastCapabilityStatus.create(
                    id, QuickCastCapabilityStatus.Code.AVAILABLE, id + "-compiled");
        }
        if (KNOWN_FEATURE_IDS.contains(id)) {
            return QuickCastCapabilityStatus.create(
                    id, QuickCastCapabilityStatus.Code.FEATURE_NOT_COMPILED, id + "-not-compiled");
        }
        return QuickCastCapabilityStatus.create(
                id, QuickCastCapabilityStatus.Code.UNSUPPORTED, "unsupported-feature");
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public int getDefaultsVersion() {
        return defaultsVersion;
    }

    public String getConfigId() {
        return configId;
    }

    public String getProfile() {
        return profile;
    }

    public String getApiContract() {
        return apiContract;
    }

    public String getConfigFingerprint() {
        return configFingerprint;
    }

    public List<String> getCompiledProtocols() {
        return compiledProtocols;
    }

    public List<String> getCompiledFeatures() {
        return compiledFeatures;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public boolean isHostOnly() {
        return hostOnly;
    }

    public SharedRuntime getSharedRuntime() {
        return sharedRuntime;
    }

    public Iterable<String> getKnownProtocolIds() {
        return KNOWN_PROTOCOL_IDS;
    }

    public Iterable<String> getKnownFeatureIds() {
        return KNOWN_FEATURE_IDS;
    }

    /**
     * Splits a comma list into a read-only list, trimming items and dropping empty ones:
     * "a, b,," gives [a, b].
     */
    private static List<String> splitList(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Backends and ABIs of the native runtime shared by all protocols.
     */
    public static final class SharedRuntime {
        private final String playbackBackend = BuildConfig.SDK_PLAYBACK_BACKEND;
        private final String rendererBackend = BuildConfig.SDK_RENDERER_BACKEND;
        private final String androidMdnsBackend = BuildConfig.SDK_ANDROID_MDNS_BACKEND;
        private final boolean gstreamerCompiled = BuildConfig.ENABLE_GSTREAMER;
        private final List<String> abis = splitList(BuildConfig.SDK_ABI_FILTERS);

        private SharedRuntime() {
        }

        public String getPlaybackBackend() {
            return playbackBackend;
        }

        public String getRendererBackend() {
            return rendererBackend;
        }

        public String getAndroidMdnsBackend() {
            return androidMdnsBackend;
        }

        public boolean isGstreamerCompiled() {
            return gstreamerCompiled;
        }

        public List<String> getAbis() {
            return abis;
        }
    }
}
