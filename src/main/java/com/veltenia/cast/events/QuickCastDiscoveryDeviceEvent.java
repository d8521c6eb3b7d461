package com.veltenia.cast.events;

import com.veltenia.cast.QuickCastProtocol;

import java.util.Objects;

/**
 * Immutable discovery-scope event for one device found during a discovery run. The discovery
 * engine reports "" for a missing key, metadata or source and port 0 when none is known; the
 * values are kept as given.
 */
public final class QuickCastDiscoveryDeviceEvent implements QuickCastEvent {
    private final QuickCastEventContext context;
    private final QuickCastProtocol.Value protocol;
    private final String stableKey;
    private final String displayName;
    private final String address;
    private final int port;
    private final String metadata;
    private final String source;

    public QuickCastDiscoveryDeviceEvent(
            QuickCastEventContext context,
            QuickCastProtocol.Value protocol,
            String stableKey,
            String displayName,
            String address,
            int port,
            String metadata,
            String source) {
        this.context = Objects.requireNonNull(context, "context");
        this.protocol = Objects.requireNonNull(protocol, "protocol");
        this.stableKey = stableKey;
        this.displayName = displayName;
        this.address = address;
        this.port = port;
        this.metadata = metadata;
        this.source = source;
        if (context.getScope() != QuickCastEventScope.DISCOVERY) {
            throw new IllegalArgumentException("discovery device event requires DISCOVERY context");
        }
    }

    @Override
    public QuickCastEventContext getContext() {
        return context;
    }

    public QuickCastProtocol.Value getProtocol() {
        return protocol;
    }

    public String getStableKey() {
        return stableKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /** Protocol metadata of the device; for DLNA the SSDP headers, including LOCATION. */
    public String getMetadata() {
        return metadata;
    }

    public String getSource() {
        return source;
    }
}
