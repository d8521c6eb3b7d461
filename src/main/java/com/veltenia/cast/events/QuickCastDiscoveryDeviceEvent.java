package com.veltenia.cast.events;

import com.veltenia.cast.QuickCastProtocol;

import java.util.Objects;

/**
 * Immutable discovery-scope event for one device found during a discovery run. The discovery
 * engine reports "" for a missing key, metadata or source and port 0 when none is known; the
 * strings are kept as given, so equality compares them null-safely.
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

    @Override
    public boolean equals(Object value) {
        if (this == value) return true;
        if (!(value instanceof QuickCastDiscoveryDeviceEvent)) return false;
        QuickCastDiscoveryDeviceEvent other = (QuickCastDiscoveryDeviceEvent) value;
        return context.equals(other.context)
                && protocol == other.protocol
                && port == other.port
                && Objects.equals(stableKey, other.stableKey)
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(address, other.address)
                && Objects.equals(metadata, other.metadata)
                && Objects.equals(source, other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(context, protocol, stableKey, displayName, address, port, metadata, source);
    }

    @Override
    public String toString() {
        // Like the context, the device's address, key and metadata are left out.
        return "QuickCastDiscoveryDeviceEvent{"
                + "protocol=" + protocol
                + ", port=" + port
                + ", eventSequence=" + context.getEventSequence()
                + "}";
    }
}
