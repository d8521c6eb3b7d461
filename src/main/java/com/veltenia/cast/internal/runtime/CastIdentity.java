package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.QuickCastProtocol;

import java.util.Objects;

/**
 * Immutable generational identity of one runtime object: the endpoint, and below it any of
 * receiver, resource, session, playback, stream and transport. An absent id reads as null and its
 * generation as 0. The hierarchy itself is checked by the event context per scope, not here.
 */
public final class CastIdentity {
    private final QuickCastProtocol.Value protocol;
    private final String endpointInstanceId;
    private final long endpointGeneration;
    private final String receiverInstanceId;
    private final long receiverGeneration;
    private final String resourceId;
    private final long resourceGeneration;
    private final String sessionId;
    private final long sessionGeneration;
    private final String playbackId;
    private final long playbackGeneration;
    private final String streamId;
    private final long streamGeneration;
    private final String transportId;
    private final long transportGeneration;

    private CastIdentity(Builder builder) {
        protocol = builder.protocol;
        endpointInstanceId = builder.endpointInstanceId;
        endpointGeneration = builder.endpointGeneration;
        receiverInstanceId = builder.receiverInstanceId;
        receiverGeneration = builder.receiverGeneration;
        resourceId = builder.resourceId;
        resourceGeneration = builder.resourceGeneration;
        sessionId = builder.sessionId;
        sessionGeneration = builder.sessionGeneration;
        playbackId = builder.playbackId;
        playbackGeneration = builder.playbackGeneration;
        streamId = builder.streamId;
        streamGeneration = builder.streamGeneration;
        transportId = builder.transportId;
        transportGeneration = builder.transportGeneration;
    }

    public static Builder builder(QuickCastProtocol.Value protocol, String endpointInstanceId,
                                  long endpointGeneration) {
        return new Builder(protocol, endpointInstanceId, endpointGeneration);
    }

    public QuickCastProtocol.Value getProtocol() { return protocol; }
    public String getEndpointInstanceId() { return endpointInstanceId; }
    public long getEndpointGeneration() { return endpointGeneration; }
    public String getReceiverInstanceId() { return receiverInstanceId; }
    public long getReceiverGeneration() { return receiverGeneration; }
    public String getResourceId() { return resourceId; }
    public long getResourceGeneration() { return resourceGeneration; }
    public String getSessionId() { return sessionId; }
    public long getSessionGeneration() { return sessionGeneration; }
    public String getPlaybackId() { return playbackId; }
    public long getPlaybackGeneration() { return playbackGeneration; }
    public String getStreamId() { return streamId; }
    public long getStreamGeneration() { return streamGeneration; }
    public String getTransportId() { return transportId; }
    public long getTransportGeneration() { return transportGeneration; }
    public boolean hasReceiverIdentity() { return receiverInstanceId != null; }
    public boolean hasResourceIdentity() { return resourceId != null; }
    public boolean hasSessionIdentity() { return sessionId != null; }
    public boolean hasPlaybackIdentity() { return playbackId != null; }
    public boolean hasTransportIdentity() { return transportId != null; }
    public boolean hasStreamIdentity() { return streamId != null; }

    /**
     * The playback form: protocol, endpoint, receiver, resource, session and playback, with
     * transport and stream dropped. Maps and comparisons keyed by playback use this form. Throws
     * IllegalStateException when there is no playback.
     */
    public CastIdentity playbackIdentity() {
        if (!hasPlaybackIdentity()) {
            throw new IllegalStateException("identity has no Playback");
        }
        if (transportId == null && streamId == null) return this;
        Builder builder = builder(protocol, endpointInstanceId, endpointGeneration);
        builder.receiverInstanceId = receiverInstanceId;
        builder.receiverGeneration = receiverGeneration;
        builder.resourceId = resourceId;
        builder.resourceGeneration = resourceGeneration;
        builder.sessionId = sessionId;
        builder.sessionGeneration = sessionGeneration;
        builder.playbackId = playbackId;
        builder.playbackGeneration = playbackGeneration;
        return new CastIdentity(builder);
    }

    /**
     * True when both sides carry a playback and agree on every field of the playback form.
     * Transport and stream are ignored, so an output identity matches its playback.
     */
    public boolean isSamePlayback(CastIdentity other) {
        return other != null && hasPlaybackIdentity() && other.hasPlaybackIdentity()
                && samePlaybackForm(other);
    }

    private boolean samePlaybackForm(CastIdentity other) {
        return protocol == other.protocol
                && endpointInstanceId.equals(other.endpointInstanceId)
                && endpointGeneration == other.endpointGeneration
                && Objects.equals(receiverInstanceId, other.receiverInstanceId)
                && receiverGeneration == other.receiverGeneration
                && Objects.equals(resourceId, other.resourceId)
                && resourceGeneration == other.resourceGeneration
                && Objects.equals(sessionId, other.sessionId)
                && sessionGeneration == other.sessionGeneration
                && Objects.equals(playbackId, other.playbackId)
                && playbackGeneration == other.playbackGeneration;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CastIdentity)) return false;
        CastIdentity other = (CastIdentity) obj;
        return samePlaybackForm(other)
                && Objects.equals(streamId, other.streamId)
                && streamGeneration == other.streamGeneration
                && Objects.equals(transportId, other.transportId)
                && transportGeneration == other.transportGeneration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, endpointInstanceId, endpointGeneration,
                receiverInstanceId, receiverGeneration, resourceId, resourceGeneration,
                sessionId, sessionGeneration, playbackId, playbackGeneration,
                streamId, streamGeneration, transportId, transportGeneration);
    }

    /**
     * Setters take an id and its generation together. build() checks that the endpoint is
     * present and that every id given is non-empty with a positive generation; every check
     * throws IllegalArgumentException.
     */
    public static final class Builder {
        private final QuickCastProtocol.Value protocol;
        private final String endpointInstanceId;
        private final long endpointGeneration;
        private String receiverInstanceId;
        private long receiverGeneration;
        private String resourceId;
        private long resourceGeneration;
        private String sessionId;
        private long sessionGeneration;
        private String playbackId;
        private long playbackGeneration;
        private String streamId;
        private long streamGeneration;
        private String transportId;
        private long transportGeneration;

        private Builder(QuickCastProtocol.Value protocol, String endpointInstanceId,
                        long endpointGeneration) {
            this.protocol = protocol;
            this.endpointInstanceId = endpointInstanceId;
            this.endpointGeneration = endpointGeneration;
        }

        public Builder receiver(String id, long generation) {
            receiverInstanceId = Objects.requireNonNull(id, "receiverInstanceId");
            receiverGeneration = generation;
            return this;
        }

        public Builder resource(String id, long generation) {
            resourceId = Objects.requireNonNull(id, "resourceId");
            resourceGeneration = generation;
            return this;
        }

        public Builder session(String id, long generation) {
            sessionId = Objects.requireNonNull(id, "sessionId");
            sessionGeneration = generation;
            return this;
        }

        public Builder playback(String id, long generation) {
            playbackId = Objects.requireNonNull(id, "playbackId");
            playbackGeneration = generation;
            return this;
        }

        public Builder stream(String id, long generation) {
            streamId = Objects.requireNonNull(id, "streamId");
            streamGeneration = generation;
            return this;
        }

        public Builder transport(String id, long generation) {
            transportId = Objects.requireNonNull(id, "transportId");
            transportGeneration = generation;
            return this;
        }

        public CastIdentity build() {
            if (protocol == null) throw new IllegalArgumentException("protocol is required");
            requirePart(endpointInstanceId, endpointGeneration, "endpoint");
            requireOptionalPart(receiverInstanceId, receiverGeneration, "receiver");
            requireOptionalPart(resourceId, resourceGeneration, "resource");
            requireOptionalPart(sessionId, sessionGeneration, "session");
            requireOptionalPart(playbackId, playbackGeneration, "playback");
            requireOptionalPart(streamId, streamGeneration, "stream");
            requireOptionalPart(transportId, transportGeneration, "transport");
            return new CastIdentity(this);
        }

        private static void requireOptionalPart(String id, long generation, String name) {
            if (id != null) requirePart(id, generation, name);
        }

        private static void requirePart(String id, long generation, String name) {
            if (id == null || id.isEmpty()) {
                throw new IllegalArgumentException(name + " id is required");
            }
            GenerationAllocator.requirePresent(generation, name + " generation");
        }
    }
}
