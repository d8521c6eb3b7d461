package com.veltenia.cast.dlna;

import com.veltenia.cast.internal.QuickCastCharsets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Validated configuration of the native DLNA runtime.
 */
public final class QuickCastDlnaRuntimeConfig {
    private static final int DISCOVERY_ALLOWED_IP_MAX_ENTRIES = 1024;

    private final int maxRenderers;
    private final int maxPendingRequests;
    private final int maxPendingRequestsPerRenderer;
    private final int requestTimeoutMs;
    private final int shutdownTimeoutMs;
    private final int controllerSessionIdleTimeoutMs;
    private final String bindAddress;
    private final String bindInterface;
    private final int httpPort;
    private final List<String> discoveryAllowedIps;
    private final boolean discoveryIpFilterEnabled;
    private final boolean ssdpBroadcastCompatibilityEnabled;
    private final boolean networkStartupEnabled;

    private QuickCastDlnaRuntimeConfig(Builder builder) {
        maxRenderers = builder.maxRenderers;
        maxPendingRequests = builder.maxPendingRequests;
        maxPendingRequestsPerRenderer = builder.maxPendingRequestsPerRenderer;
        requestTimeoutMs = builder.requestTimeoutMs;
        shutdownTimeoutMs = builder.shutdownTimeoutMs;
        controllerSessionIdleTimeoutMs = builder.controllerSessionIdleTimeoutMs;
        bindAddress = builder.bindAddress;
        bindInterface = builder.bindInterface;
        httpPort = builder.httpPort;
        discoveryAllowedIps = Collections.unmodifiableList(
                new ArrayList<String>(builder.discoveryAllowedIps));
        discoveryIpFilterEnabled = builder.discoveryIpFilterEnabled;
        ssdpBroadcastCompatibilityEnabled = builder.ssdpBroadcastCompatibilityEnabled;
        networkStartupEnabled = builder.networkStartupEnabled;
    }

    public static Builder builder(String bindAddress) {
        return new Builder(bindAddress);
    }

    public int getMaxRenderers() {
        return maxRenderers;
    }

    public int getMaxPendingRequests() {
        return maxPendingRequests;
    }

    public int getMaxPendingRequestsPerRenderer() {
        return maxPendingRequestsPerRenderer;
    }

    public int getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    public int getShutdownTimeoutMs() {
        return shutdownTimeoutMs;
    }

    public int getControllerSessionIdleTimeoutMs() {
        return controllerSessionIdleTimeoutMs;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public String getBindInterface() {
        return bindInterface;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /** Immutable IPv4 allowlist. */
    public List<String> getDiscoveryAllowedIps() {
        return discoveryAllowedIps;
    }

    public boolean isDiscoveryIpFilterEnabled() {
        return discoveryIpFilterEnabled;
    }

    public boolean isSsdpBroadcastCompatibilityEnabled() {
        return ssdpBroadcastCompatibilityEnabled;
    }

    public boolean isNetworkStartupEnabled() {
        return networkStartupEnabled;
    }

    static String normalizeDiscoveryAllowedIp(String ipAddress) {
        final String trimmed = Objects.requireNonNull(ipAddress, "ip").trim();
        if (!isNumericIpv4Address(trimmed)) {
            throw new IllegalArgumentException("ip must be a numeric IPv4 address");
        }
        return trimmed;
    }

    private static int utf8Length(String value) {
        return value.getBytes(QuickCastCharsets.UTF_8).length;
    }

    private static boolean containsNull(String value) {
        return value.indexOf('\u0000') >= 0;
    }

    private static boolean isConcreteIpv4Address(String ip) {
        return !"0.0.0.0".equals(ip) && isNumericIpv4Address(ip);
    }

    private static boolean isNumericIpv4Address(String ip) {
        if (ip.isEmpty() || containsNull(ip)) return false;
        final String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty()
                    || (part.length() > 1 && part.charAt(0) == '0')) {
                return false;
            }
            int value = 0;
            for (int i = 0; i < part.length(); i++) {
                final char character = part.charAt(i);
                if (character < '0' || character > '9') return false;
                value = value * 10 + (character - '0');
                if (value > 255) return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private final String bindAddress;
        private int maxRenderers = 10;
        private int maxPendingRequests = 64;
        private int maxPendingRequestsPerRenderer = 16;
        private int requestTimeoutMs = 3000;
        private int shutdownTimeoutMs = 3000;
        private int controllerSessionIdleTimeoutMs = 30000;
        private String bindInterface = "";
        private int httpPort = 10888;
        private final LinkedHashSet<String> discoveryAllowedIps = new LinkedHashSet<>();
        private boolean discoveryIpFilterEnabled;
        private boolean ssdpBroadcastCompatibilityEnabled = true;
        private boolean networkStartupEnabled = true;

        private Builder(String bindAddress) {
            this.bindAddress = Objects.requireNonNull(bindAddress, "bindAddress").trim();
        }

        public Builder maxRenderers(int value) {
            maxRenderers = value;
            return this;
        }

        public Builder pendingRequestCapacity(int global, int perRenderer) {
            maxPendingRequests = global;
            maxPendingRequestsPerRenderer = perRenderer;
            return this;
        }

        public Builder requestTimeoutMs(int value) {
            requestTimeoutMs = value;
            return this;
        }

        public Builder shutdownTimeoutMs(int value) {
            shutdownTimeoutMs = value;
            return this;
        }

        public Builder controllerSessionIdleTimeoutMs(int value) {
            controllerSessionIdleTimeoutMs = value;
            return this;
        }

        public Builder bindInterface(String value) {
            bindInterface = Objects.requireNonNull(value, "bindInterface").trim();
            return this;
        }

        public Builder httpPort(int value) {
            httpPort = value;
            return this;
        }

        public Builder discoveryAllowedIps(Collection<String> values) {
            final LinkedHashSet<String> normalized = new LinkedHashSet<>();
            for (String value : Objects.requireNonNull(values, "values")) {
                addDiscoveryAllowedIp(normalized, value);
            }
            discoveryAllowedIps.clear();
            discoveryAllowedIps.addAll(normalized);
            return this;
        }

        /** Adds one numeric IPv4 address to the discovery allowlist. */
        public Builder addAllowedDiscoveryIp(String ipAddress) {
            addDiscoveryAllowedIp(discoveryAllowedIps, ipAddress);
            return this;
        }

        public Builder discoveryIpFilterEnabled(boolean value) {
            discoveryIpFilterEnabled = value;
            return this;
        }

        public Builder ssdpBroadcastCompatibilityEnabled(boolean value) {
            ssdpBroadcastCompatibilityEnabled = value;
            return this;
        }

        public Builder networkStartupEnabled(boolean value) {
            networkStartupEnabled = value;
            return this;
        }

        public QuickCastDlnaRuntimeConfig build() {
            if (maxRenderers < 1 || maxRenderers > 32) {
                throw new IllegalArgumentException("maxRenderers must be in 1..32");
            }
            if (maxPendingRequests < 1 || maxPendingRequests > 512
                    || maxPendingRequestsPerRenderer < 1
                    || maxPendingRequestsPerRenderer > maxPendingRequests) {
                throw new IllegalArgumentException("invalid pending request capacity");
            }
            if (requestTimeoutMs < 100 || requestTimeoutMs > 30000
                    || shutdownTimeoutMs < 100 || shutdownTimeoutMs > 30000) {
                throw new IllegalArgumentException("timeouts must be in 100..30000 ms");
            }
            if (controllerSessionIdleTimeoutMs < 1_000
                    || controllerSessionIdleTimeoutMs > 1_800_000) {
                throw new IllegalArgumentException(
                        "controllerSessionIdleTimeoutMs must be in 1000..1800000 ms");
            }
            if (httpPort < 0 || httpPort > 65535) {
                throw new IllegalArgumentException("httpPort must be in 0..65535");
            }
            if (!isConcreteIpv4Address(bindAddress)) {
                throw new IllegalArgumentException("bindAddress must be a concrete IPv4 address");
            }
            if (utf8Length(bindAddress) > 64
                    || utf8Length(bindInterface) > 255
                    || containsNull(bindInterface)) {
                throw new IllegalArgumentException("bind address or interface is too long");
            }
            return new QuickCastDlnaRuntimeConfig(this);
        }

        private static void addDiscoveryAllowedIp(
                LinkedHashSet<String> values,
                String ipAddress) {
            final String normalized = QuickCastDlnaRuntimeConfig
                    .normalizeDiscoveryAllowedIp(ipAddress);
            if (!values.contains(normalized)
                    && values.size() >= DISCOVERY_ALLOWED_IP_MAX_ENTRIES) {
                throw new IllegalArgumentException(
                        "at most " + DISCOVERY_ALLOWED_IP_MAX_ENTRIES
                                + " discovery IP addresses may be allowed");
            }
            values.add(normalized);
        }
    }
}
