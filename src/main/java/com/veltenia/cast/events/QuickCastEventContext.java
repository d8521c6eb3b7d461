/*
 * Builds immutable, validated records of where and when a cast event happened. Each record holds a
 * protocol, a scope and a CastIdentity. The identity names the endpoint and, optionally, a
 * receiver, resource, session, playback, stream and transport. Around it sit ordering stamps and
 * optional discovery run, operation, protocol sequence, zone ownership and terminal reason.
 * Callers get a Builder either from loose identity components or from a ready CastIdentity, set
 * the optional fields, and call build. The constructor then assembles the identity if needed and
 * runs validate, which rejects any combination the chosen scope forbids. Finished contexts can be
 * compared, rebound to a zone owner with withOutputOwner, or rendered as diagnostic JSON or a
 * short string that shows only whether ids are present.
 */
package com.veltenia.cast.events;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.internal.runtime.CastIdentity;
import com.veltenia.cast.internal.runtime.GenerationAllocator;
import com.veltenia.cast.internal.runtime.ProtocolSequence;
import com.veltenia.cast.internal.runtime.ZoneOwnerToken;

import java.util.Locale;
import java.util.Objects;

/**
 * Every field is final and assigned once from a Builder, and the constructor throws before
 * returning when validate fails, so every instance a caller can hold has already passed the scope,
 * ordering and zone-pairing checks.
 */
public final class QuickCastEventContext {
    private final QuickCastProtocol.Value protocol;
    private final QuickCastEventScope scope;
    private final CastIdentity identity;
    private final String discoveryRunId;
    private final String operationId;
    private final ProtocolSequence protocolSequence;
    private final long eventSequence;
    private final long eventTimeMs;
    private final long elapsedRealtimeMs;
    private final String zoneId;
    private final long ownerEpoch;
    private final QuickCastTerminalReason terminalReason;
    private QuickCastEventContext(Builder builder) {
        protocol = builder.protocol;
        scope = builder.scope;
        // When the builder was not handed a CastIdentity, one is assembled from its loose
        // component fields. The builder's identity and requireLegacyIdentityBuilder checks keep
        // both sources from being set at once.
        identity = builder.identity != null ? builder.identity : builder.buildIdentity();
        discoveryRunId = builder.discoveryRunId;
        operationId = builder.operationId;
        protocolSequence = builder.protocolSequence;
        eventSequence = builder.eventSequence;
        eventTimeMs = builder.eventTimeMs;
        elapsedRealtimeMs = builder.elapsedRealtimeMs;
        zoneId = builder.zoneId;
        ownerEpoch = builder.ownerEpoch;
        terminalReason = builder.terminalReason;
        // validate must come after all assignments because it reads identity and every other
        // field; on failure it throws IllegalArgumentException and no object escapes.
        validate();
    }
    /**
     * Shortcut that starts the endpoint generation at 1.
     */
    public static Builder builder(QuickCastProtocol.Value protocol, QuickCastEventScope scope,
                                  String endpointInstanceId) {
        return new Builder(protocol, scope, endpointInstanceId, 1L);
    }
    public static Builder builder(QuickCastProtocol.Value protocol, QuickCastEventScope scope,
                                  String endpointInstanceId, long endpointGeneration) {
        return new Builder(protocol, scope, endpointInstanceId, endpointGeneration);
    }
    /**
     * Protocol and endpoint are taken from the given identity, and the builder starts in identity
     * mode, so the component setters such as receiver or discovery then throw
     * IllegalStateException.
     */
    public static Builder builder(QuickCastEventScope scope, CastIdentity identity) {
        return new Builder(Objects.requireNonNull(identity, "identity"), scope);
    }
    public QuickCastProtocol.Value getProtocol() { return protocol; }
    public QuickCastEventScope getScope() { return scope; }
    public CastIdentity getIdentity() { return identity; }
    public String getEndpointInstanceId() { return identity.getEndpointInstanceId(); }
    public long getEndpointGeneration() { return identity.getEndpointGeneration(); }
    public String getReceiverInstanceId() { return identity.getReceiverInstanceId(); }
    public long getReceiverGeneration() { return identity.getReceiverGeneration(); }
    public String getSessionId() { return identity.getSessionId(); }
    public long getSessionGeneration() { return identity.getSessionGeneration(); }
    public String getPlaybackId() { return identity.getPlaybackId(); }
    public long getPlaybackGeneration() { return identity.getPlaybackGeneration(); }
    public String getStreamId() { return identity.getStreamId(); }
    public long getStreamGeneration() { return identity.getStreamGeneration(); }
    public String getTransportId() { return identity.getTransportId(); }
    public long getTransportGeneration() { return identity.getTransportGeneration(); }
    public String getDiscoveryRunId() { return discoveryRunId; }
    public String getResourceId() { return identity.getResourceId(); }
    public long getResourceGeneration() { return identity.getResourceGeneration(); }
    public String getOperationId() { return operationId; }
    /** DLNA compatibility alias for {@link #getOperationId()}. */
    public String getRequestId() { return operationId; }
    public boolean hasProtocolSequence() { return protocolSequence != null; }
    /**
     * Absence is reported as 0, so callers that need to tell a missing sequence apart use
     * hasProtocolSequence or getProtocolSequenceValue, which returns null.
     */
    public long getProtocolSequence() {
        return protocolSequence == null ? 0L : protocolSequence.getValue();
    }
    public ProtocolSequence getProtocolSequenceValue() { return protocolSequence; }
    public long getEventSequence() { return eventSequence; }
    public long getEventTimeMs() { return eventTimeMs; }
    public long getElapsedRealtimeMs() { return elapsedRealtimeMs; }
    public String getZoneId() { return zoneId; }
    public long getOwnerEpoch() { return ownerEpoch; }
    public QuickCastTerminalReason getTerminalReason() { return terminalReason; }
    public boolean hasPlaybackIdentity() { return identity.hasPlaybackIdentity(); }
    /**
     * Gives false for a null other or when either side is SESSION scoped. Both sides must also
     * report a playback identity before the comparison is left to CastIdentity.isSamePlayback.
     */
    public boolean isSamePlayback(QuickCastEventContext other) {
        return other != null && scope != QuickCastEventScope.SESSION
                && other.scope != QuickCastEventScope.SESSION
                && hasPlaybackIdentity() && other.hasPlaybackIdentity()
                && identity.isSamePlayback(other.identity);
    }
    /**
     * True only when this context carries a zone with a positive epoch, the token names that same
     * zone and epoch, and the token's playback identity matches this identity; a null token throws
     * NullPointerException.
     */
    public boolean isOwnedOutputBy(ZoneOwnerToken token) {
        Objects.requireNonNull(token, "token");
        return zoneId != null && ownerEpoch > 0L
                && token.getZoneId().equals(zoneId) && token.getOwnerEpoch() == ownerEpoch
                && token.getPlaybackIdentity().isSamePlayback(identity);
    }
    /**
     * Returns a copy bound to the token's zone and epoch. Identity, scope, ordering, operation,
     * protocol sequence and terminal reason are kept, and any earlier zone is replaced. It throws
     * when there is no playback identity or the token belongs to another playback.
     */
    public QuickCastEventContext withOutputOwner(ZoneOwnerToken token) {
        Objects.requireNonNull(token, "token");
        if (!hasPlaybackIdentity() || !token.getPlaybackIdentity().isSamePlayback(identity)) {
            throw new IllegalArgumentException("owner token does not match Playback identity");
        }
        // The copy goes back through build and so through validate. A zone is therefore still
        // refused for every scope except PLAYBACK and STREAM, and a non-positive epoch is refused
        // by the owner-epoch checks.
        Builder builder = builder(scope, identity)
                .zone(token.getZoneId(), token.getOwnerEpoch())
                .ordering(eventSequence, eventTimeMs, elapsedRealtimeMs);
        // discoveryRunId is not carried over, but only DISCOVERY scope permits one, and that scope
        // forbids a zone, so no valid result could have held it.
        if (operationId != null) builder.operation(operationId);
        if (protocolSequence != null) builder.protocolSequence(protocolSequence);
        if (terminalReason != null) builder.terminalReason(terminalReason);
        return builder.build();
    }
    /**
     * Fields are written in a fixed order, and null optional values are skipped. For example, an
     * ENDPOINT context with endpoint "e1", generation 1, event sequence 5 and both times 0 yields
     * protocol and "scope":"endpoint", then "endpointInstanceId":"e1","endpointGeneration":1, and
     * ends with "eventSequence":5,"eventTimeMs":0,"elapsedRealtimeMs":0}.
     */
    public String toDiagnosticJson() {
        DiagnosticJson json = new DiagnosticJson()
                .string("protocol", protocol.getId())
                .string("scope", scope.name().toLowerCase(Locale.ROOT))
                .string("endpointInstanceId", identity.getEndpointInstanceId())
                .number("endpointGeneration", identity.getEndpointGeneration());
        appendIdentity(json, "receiverInstanceId", "receiverGeneration",
                identity.getReceiverInstanceId(), identity.getReceiverGeneration());
        appendIdentity(json, "resourceId", "resourceGeneration",
                identity.getResourceId(), identity.getResourceGeneration());
        appendIdentity(json, "sessionId", "sessionGeneration",
                identity.getSessionId(), identity.getSessionGeneration());
        appendIdentity(json, "playbackId", "playbackGeneration",
                identity.getPlaybackId(), identity.getPlaybackGeneration());
        appendIdentity(json, "streamId", "streamGeneration",
                identity.getStreamId(), identity.getStreamGeneration());
        appendIdentity(json, "transportId", "transportGeneration",
                identity.getTransportId(), identity.getTransportGeneration());
        if (discoveryRunId != null) json.string("discoveryRunId", discoveryRunId);
        if (operationId != null) json.string("operationId", operationId);
        // A present sequence adds three fields: its value, its kind's enum name and its lane
        // identity.
        if (protocolSequence != null) {
            json.number("protocolSequence", protocolSequence.getValue())
                    .string("protocolSequenceKind", protocolSequence.getKind().name())
                    .string("protocolSequenceLaneIdentity", protocolSequence.getLaneIdentity());
        }
        json.number("eventSequence", eventSequence)
                .number("eventTimeMs", eventTimeMs)
                .number("elapsedRealtimeMs", elapsedRealtimeMs);
        // ownerEpoch is written only next to zoneId; validate guarantees the two are set together,
        // so a zero epoch never appears.
        if (zoneId != null) {
            json.string("zoneId", zoneId).number("ownerEpoch", ownerEpoch);
        }
        if (terminalReason != null) json.string("terminalReason", terminalReason.name());
        return json.build();
    }
    /**
     * A null id drops its generation too, so an absent component adds no stray generation number
     * to the output.
     */
    private static void appendIdentity(DiagnosticJson json, String idName,
                                       String generationName, String id, long generation) {
        if (id == null) return;
        json.string(idName, id).number(generationName, generation);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof QuickCastEventContext)) return false;
        QuickCastEventContext other = (QuickCastEventContext) obj;
        // Every field takes part, with identity compared through its own equals; hashCode below
        // hashes the same twelve fields so equal contexts hash alike.
        return eventSequence == other.eventSequence && eventTimeMs == other.eventTimeMs
                && elapsedRealtimeMs == other.elapsedRealtimeMs && ownerEpoch == other.ownerEpoch
                && protocol == other.protocol && scope == other.scope
                && identity.equals(other.identity)
                && Objects.equals(discoveryRunId, other.discoveryRunId)
                && Objects.equals(operationId, other.operationId)
                && Objects.equals(protocolSequence, other.protocolSequence)
                && Objects.equals(zoneId, other.zoneId)
                && terminalReason == other.terminalReason;
    }
    @Override
    public int hashCode() {
        return Objects.hash(protocol, scope, identity, discoveryRunId, operationId,
                protocolSequence, eventSequence, eventTimeMs, elapsedRealtimeMs,
                zoneId, ownerEpoch, terminalReason);
    }
    @Override
    public String toString() {
        // Receiver and operation ids are shown only as "present" or "absent", and session,
        // playback, stream and transport ids are left out entirely, so the string carries
        // generations and sequence numbers but not those ids.
        return "QuickCastEventContext{protocol=" + protocol + ", scope=" + scope
                + ", endpointGeneration=" + identity.getEndpointGeneration()
                + ", receiver=" + presence(identity.getReceiverInstanceId())
                + ", sessionGeneration=" + identity.getSessionGeneration()
                + ", playbackGeneration=" + identity.getPlaybackGeneration()
                + ", streamGeneration=" + identity.getStreamGeneration()
                + ", transportGeneration=" + identity.getTransportGeneration()
                + ", operation=" + presence(operationId)
                + ", protocolSequence=" + (protocolSequence == null
                ? "absent" : protocolSequence.getValue())
                + ", eventSequence=" + eventSequence + '}';
    }
    /**
     * Checks run in a fixed order and stop at the first failure: protocol match, ordering stamps,
     * operation format, sequence lane, zone pairing, owner epoch, per-scope id rules, and finally
     * the DLNA resource rule.
     */
    private void validate() {
        if (protocol != identity.getProtocol()) {
            throw new IllegalArgumentException("context protocol must match identity protocol");
        }
        // The sequence must be at least 1. A builder that never calls ordering leaves it at 0 and
        // fails here.
        if (eventSequence <= 0 || eventTimeMs < 0 || elapsedRealtimeMs < 0) {
            throw new IllegalArgumentException("event ordering and timestamps are invalid");
        }
        if (operationId != null) ZoneOwnerToken.requireOperation(operationId);
        if (protocolSequence != null && protocolSequence.getLaneIdentity().isEmpty()) {
            throw new IllegalArgumentException("protocol sequence lane is required");
        }
        // Zone and epoch must be set together: zone("z", 0) throws here because the id is set but
        // the epoch is zero. A set id with a negative epoch passes this test and is judged by
        // GenerationAllocator.requirePresent below.
        if ((zoneId == null) != (ownerEpoch == 0L)) {
            throw new IllegalArgumentException("zoneId and ownerEpoch must be paired");
        }
        // Any zone output must also name a playback, so only contexts whose identity reports a
        // playback identity may carry an epoch.
        if (ownerEpoch != 0L) {
            GenerationAllocator.requirePresent(ownerEpoch, "ownerEpoch");
            if (!identity.hasPlaybackIdentity()) {
                throw new IllegalArgumentException("Zone output requires Playback identity");
            }
        }
        // Each case lists the ids its scope needs and those it must not carry. Ids a case does not
        // mention are optional. DISCOVERY is the only scope that needs a discovery run id and no
        // receiver.
        switch (scope) {
            case ENDPOINT:
                requireAbsent(identity.getReceiverInstanceId(), identity.getResourceId(),
                        identity.getSessionId(), identity.getPlaybackId(), identity.getStreamId(),
                        identity.getTransportId(), discoveryRunId, zoneId);
                break;
            case RECEIVER:
                requirePresent(identity.getReceiverInstanceId(), "receiverInstanceId");
                requireAbsent(identity.getResourceId(), identity.getSessionId(), identity.getPlaybackId(),
                        identity.getStreamId(), identity.getTransportId(), discoveryRunId, zoneId);
                break;
            case RESOURCE:
                requirePresent(identity.getReceiverInstanceId(), "receiverInstanceId");
                requirePresent(identity.getResourceId(), "resourceId");
                requireAbsent(identity.getSessionId(), identity.getPlaybackId(), identity.getStreamId(),
                        identity.getTransportId(), discoveryRunId, zoneId);
                break;
            // resourceId is not checked here, so a transport context may or may not carry one.
            case TRANSPORT:
                requirePresent(identity.getReceiverInstanceId(), "receiverInstanceId");
                requirePresent(identity.getTransportId(), "transportId");
                requireAbsent(identity.getSessionId(), identity.getPlaybackId(), identity.getStreamId(),
                        discoveryRunId, zoneId);
                break;
            // Resource and transport ids may ride along, but playback, stream and zone are
            // forbidden, which keeps isSamePlayback false for this scope.
            case SESSION:
                requirePresent(identity.getReceiverInstanceId(), "receiverInstanceId");
                requirePresent(identity.getSessionId(), "sessionId");
                requireAbsent(identity.getPlaybackId(), identity.getStreamId(), discoveryRunId, zoneId);
                break;
            // PLAYBACK and STREAM are the only scopes that let zoneId through, so they alone can
            // hold zone ownership.
            case PLAYBACK:
                requirePresent(identity.getReceiverInstanceId(), "receiverInstanceId");
                requirePresent(identity.getSessionId(), "sessionId");
                requirePresent(identity.getPlaybackId(), "playbackId");
                requireAbsent(identity.getStreamId(), discoveryRunId);
                break;
            case STREAM:
                requirePresent(identity.getReceiverInstanceId(), "receiverInstanceId");
                requirePresent(identity.getSessionId(), "sessionId");
                requirePresent(identity.getPlaybackId(), "playbackId");
                requirePresent(identity.getStreamId(), "streamId");
                requireAbsent(discoveryRunId);
                break;
            case DISCOVERY:
                requirePresent(discoveryRunId, "discoveryRunId");
                requireAbsent(identity.getReceiverInstanceId(), identity.getResourceId(),
                        identity.getSessionId(), identity.getPlaybackId(), identity.getStreamId(),
                        identity.getTransportId(), zoneId);
                break;
            // All eight enum constants have cases, so this branch is reached only if a constant is
            // added to QuickCastEventScope without a matching case.
            default: throw new IllegalArgumentException("unsupported event scope");
        }
        // For DLNA, contexts scoped to RESOURCE, SESSION, PLAYBACK or STREAM also need a
        // resourceId. For example, a DLNA PLAYBACK context with receiver, session and playback ids
        // but no resource passes the switch and throws here.
        boolean dlnaScoped = protocol == QuickCastProtocol.Value.DLNA
                && (scope == QuickCastEventScope.RESOURCE
                || scope == QuickCastEventScope.SESSION
                || scope == QuickCastEventScope.PLAYBACK
                || scope == QuickCastEventScope.STREAM);
        if (dlnaScoped && identity.getResourceId() == null) {
            throw new IllegalArgumentException("DLNA context requires Renderer identity");
        }
    }
    private static void requirePresent(String value, String name) {
        if (value == null) throw new IllegalArgumentException(name + " is required for this scope");
    }
    /**
     * Unlike requirePresent, the message does not say which value was set, since the varargs carry
     * no field names.
     */
    private static void requireAbsent(String... values) {
        for (String value : values) {
            if (value != null) throw new IllegalArgumentException("identity is not valid for this scope");
        }
    }
    private static String presence(String value) { return value == null ? "absent" : "present"; }
    /**
     * The builder works in one of two exclusive modes. In the first, component setters fill loose
     * ids that buildIdentity turns into a CastIdentity. In the second, a ready CastIdentity is
     * supplied. Each mode refuses the other's calls with IllegalStateException. Ordering must be
     * set before build, because validate rejects a zero event sequence.
     */
    public static final class Builder {
        private final QuickCastProtocol.Value protocol;
        private final QuickCastEventScope scope;
        private final String endpointInstanceId;
        private long endpointGeneration;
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
        private String discoveryRunId;
        private String operationId;
        private ProtocolSequence protocolSequence;
        private long eventSequence;
        private long eventTimeMs;
        private long elapsedRealtimeMs;
        private String zoneId;
        private long ownerEpoch;
        private QuickCastTerminalReason terminalReason;
        private CastIdentity identity;
        /**
         * Needed because endpointGeneration leaves every id null, so without this flag identity
         * could not tell that a component setter had already run.
         */
        private boolean legacyIdentityComponentSet;
        private Builder(QuickCastProtocol.Value protocol, QuickCastEventScope scope,
                        String endpointInstanceId, long endpointGeneration) {
            this.protocol = Objects.requireNonNull(protocol, "protocol");
            this.scope = Objects.requireNonNull(scope, "scope");
            this.endpointInstanceId = Objects.requireNonNull(endpointInstanceId, "endpointInstanceId");
            this.endpointGeneration = endpointGeneration;
        }
        /**
         * Storing identity here puts the builder in identity mode and lets the constructor skip
         * buildIdentity. The null check is done by the factory method before this runs.
         */
        private Builder(CastIdentity identity, QuickCastEventScope scope) {
            this.protocol = identity.getProtocol();
            this.scope = Objects.requireNonNull(scope, "scope");
            this.endpointInstanceId = identity.getEndpointInstanceId();
            this.endpointGeneration = identity.getEndpointGeneration();
            this.identity = identity;
        }
        /**
         * Checks run in order: null, already supplied, mixed with component setters, then protocol
         * and endpoint agreement. After endpointGeneration has been called this throws even if the
         * generation matches.
         */
        public Builder identity(CastIdentity value) {
            Objects.requireNonNull(value, "identity");
            if (identity != null) throw new IllegalStateException("identity already supplied");
            if (legacyIdentityComponentSet || receiverInstanceId != null || resourceId != null
                    || sessionId != null || playbackId != null || streamId != null
                    || transportId != null || discoveryRunId != null) {
                throw new IllegalStateException("identity cannot be mixed with legacy identity fields");
            }
            // The builder's own protocol and endpoint must agree with the identity, because
            // validate compares only the protocol with the identity's.
            if (protocol != value.getProtocol()
                    || !endpointInstanceId.equals(value.getEndpointInstanceId())
                    || endpointGeneration != value.getEndpointGeneration()) {
                throw new IllegalArgumentException("identity does not match builder protocol or endpoint");
            }
            identity = value;
            return this;
        }
        /**
         * Only this setter rejects a non-positive generation; the factory methods and the
         * component setters pass generations through unchecked here.
         */
        public Builder endpointGeneration(long value) {
            requireLegacyIdentityBuilder();
            if (value <= 0) throw new IllegalArgumentException("endpointGeneration must be positive");
            endpointGeneration = value;
            legacyIdentityComponentSet = true;
            return this;
        }
        /**
         * Defaults the receiver generation to 1.
         */
        public Builder receiver(String id) { return receiver(id, 1L); }
        public Builder receiver(String id, long generation) {
            requireLegacyIdentityBuilder(); receiverInstanceId = Objects.requireNonNull(id, "receiverInstanceId");
            receiverGeneration = generation;
            legacyIdentityComponentSet = true;
            return this;
        }
        public Builder resource(String id, long generation) {
            requireLegacyIdentityBuilder();
            resourceId = Objects.requireNonNull(id, "resourceId"); resourceGeneration = generation;
            legacyIdentityComponentSet = true;
            return this;
        }
        public Builder session(String id, long generation) {
            requireLegacyIdentityBuilder();
            sessionId = Objects.requireNonNull(id, "sessionId"); sessionGeneration = generation;
            legacyIdentityComponentSet = true;
            return this;
        }
        public Builder playback(String id, long generation) {
            requireLegacyIdentityBuilder();
            playbackId = Objects.requireNonNull(id, "playbackId"); playbackGeneration = generation;
            legacyIdentityComponentSet = true;
            return this;
        }
        public Builder stream(String id, long generation) {
            requireLegacyIdentityBuilder();
            streamId = Objects.requireNonNull(id, "streamId"); streamGeneration = generation;
            legacyIdentityComponentSet = true;
            return this;
        }
        public Builder transport(String id, long generation) {
            requireLegacyIdentityBuilder();
            transportId = Objects.requireNonNull(id, "transportId"); transportGeneration = generation;
            legacyIdentityComponentSet = true;
            return this;
        }
        /**
         * The run id is not part of CastIdentity: buildIdentity ignores it and the constructor
         * copies it separately. Setting it still counts as a component, so identity() is refused
         * afterwards.
         */
        public Builder discovery(String id) {
            requireLegacyIdentityBuilder();
            discoveryRunId = Objects.requireNonNull(id, "discoveryRunId");
            legacyIdentityComponentSet = true;
            return this;
        }
        public Builder operation(String id) {
            // The stored value is what ZoneOwnerToken.requireOperation returns, and validate
            // checks it again at build.
            operationId = ZoneOwnerToken.requireOperation(Objects.requireNonNull(id, "operationId"));
            return this;
        }
        public Builder protocolSequence(ProtocolSequence sequence) {
            protocolSequence = Objects.requireNonNull(sequence, "protocolSequence");
            return this;
        }
        /** DLNA compatibility request builder bound to the custom sequence lane. */
        public Builder request(String id, long sequence) {
            operation(id);
            if (protocol != QuickCastProtocol.Value.DLNA) {
                throw new IllegalArgumentException("request alias is only valid for DLNA protocol");
            }
            return protocolSequence(ProtocolSequence.of(
                    ProtocolSequence.Kind.CUSTOM, id, sequence));
        }
        /**
         * The id format is checked now, but the epoch is not; pairing and positivity are left to
         * validate at build time.
         */
        public Builder zone(String id, long epoch) {
            zoneId = ZoneOwnerToken.requireZone(id); ownerEpoch = epoch; return this;
        }
        /**
         * Null is accepted and clears any earlier reason.
         */
        public Builder terminalReason(QuickCastTerminalReason value) {
            terminalReason = value; return this;
        }
        /**
         * Must be given a positive sequence and non-negative times before build, or validate
         * throws.
         */
        public Builder ordering(long sequence, long wallTimeMs, long monotonicTimeMs) {
            eventSequence = sequence; eventTimeMs = wallTimeMs; elapsedRealtimeMs = monotonicTimeMs;
            return this;
        }
        public QuickCastEventContext build() { return new QuickCastEventContext(this); }
        private void requireLegacyIdentityBuilder() {
            if (identity != null) {
                throw new IllegalStateException("identity already supplied");
            }
        }
        /**
         * Only components with a non-null id are added, each with its stored generation. Discovery
         * run, operation, sequence and zone stay outside the identity.
         */
        private CastIdentity buildIdentity() {
            CastIdentity.Builder builder = CastIdentity.builder(
                    protocol, endpointInstanceId, endpointGeneration);
            if (receiverInstanceId != null) {
                builder.receiver(receiverInstanceId, receiverGeneration);
            }
            if (resourceId != null) builder.resource(resourceId, resourceGeneration);
            if (sessionId != null) builder.session(sessionId, sessionGeneration);
            if (playbackId != null) builder.playback(playbackId, playbackGeneration);
            if (streamId != null) builder.stream(streamId, streamGeneration);
            if (transportId != null) builder.transport(transportId, transportGeneration);
            return builder.build();
        }
    }
    /**
     * Writes a flat JSON object of string and number fields. field puts a comma before every name
     * except the first. build appends the closing brace each time it is called, so each instance
     * is built once.
     */
    private static final class DiagnosticJson {
        private final StringBuilder value = new StringBuilder("{");
        private boolean hasField;
        DiagnosticJson string(String name, String fieldValue) {
            field(name); value.append('"').append(escape(fieldValue)).append('"'); return this;
        }
        DiagnosticJson number(String name, long fieldValue) {
            field(name); value.append(fieldValue); return this;
        }
        String build() { return value.append('}').toString(); }
        private void field(String name) {
            if (hasField) value.append(',');
            value.append('"').append(escape(name)).append("\":");
            hasField = true;
        }
        /**
         * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
         * not doubled again: a"b becomes a\"b.
         */
        private static String escape(String fieldValue) {
            return fieldValue.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }
}
