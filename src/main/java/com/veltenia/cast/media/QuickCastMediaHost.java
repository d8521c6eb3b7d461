/*
 * Defines the contract between callers and a media host: a caller wraps an Identity, a Command and
 * its parameters in a Request, passes it to handle, and gets back a Result through Completion.
 * That Result holds either a Snapshot of playback or an Error. getSnapshot reads the current state
 * for one Identity. Identity ties a protocol session to a playback generation and, when it holds a
 * CastIdentity and a ZoneOwnerToken, routes output checks through a ZoneOwnershipCoordinator. All
 * nested classes are final with final fields, and they check or clamp their inputs when
 * constructed, so host code can read values without checking them again.
 */
package com.veltenia.cast.media;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.internal.runtime.Acceptance;
import com.veltenia.cast.internal.runtime.CastIdentity;
import com.veltenia.cast.internal.runtime.ZoneOwnerToken;
import com.veltenia.cast.internal.runtime.ZoneOwnershipCoordinator;

import java.util.Objects;

/**
 * Protocol-neutral media host contract.
 *
 * <p>The host receives immutable identities and contract-versioned commands only.
 */
public interface QuickCastMediaHost {
    /**
     * Interface fields are implicitly public static final, so implementations and callers share
     * this one constant.
     */
    int CONTRACT_VERSION = 1;

    /** Submits a protocol-neutral request. */
    void handle(Request request, Completion completion);

    /** Returns the latest snapshot for one playback identity. */
    Snapshot getSnapshot(Identity identity);

    /**
     * Callback through which handle reports its outcome, holding either an accepted Snapshot or a
     * rejected Error.
     */
    interface Completion {
        /** Delivers the result of a handled request. */
        void complete(Result result);
    }

    /**
     * Each constant carries an explicit integer code, so reordering constants does not change
     * getCode, unlike ordinal().
     */
    enum Command {
        OPEN(1),
        PLAY(2),
        PAUSE(3),
        SEEK(4),
        STOP(5),
        SET_VOLUME(6),
        SET_MUTED(7);

        private final int code;
        Command(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    enum MediaKind {
        NONE(0),
        IMAGE(1),
        AUDIO(2),
        VIDEO(3);

        private final int code;
        MediaKind(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    /** Identity of one protocol session and one playback generation. */
    final class Identity {
        private final int protocol;
        private final String receiverInstanceId;
        private final String sessionId;
        private final long sessionGeneration;
        private final String playbackId;
        private final long playbackGeneration;
        private final String correlationId;
        /**
         * Null when the identity was built only from the plain fields; otherwise the constructor
         * has checked that it agrees with those fields.
         */
        private final CastIdentity castIdentity;
        /**
         * When non-null, the constructor guarantees castIdentity is also non-null and refers to
         * the same playback as this token.
         */
        private final ZoneOwnerToken ownerToken;

        public Identity(int protocol, String receiverInstanceId, String sessionId,
                        long sessionGeneration, String playbackId,
                        long playbackGeneration, String correlationId) {
            // Builds an identity with neither a CastIdentity nor a token, so the output methods
            // later reject it with UNKNOWN_IDENTITY.
            this(protocol, receiverInstanceId, sessionId, sessionGeneration, playbackId,
                    playbackGeneration, correlationId, null, null);
        }

        public Identity(CastIdentity castIdentity, ZoneOwnerToken ownerToken, String correlationId) {
            // Copies each field out of the CastIdentity. A null castIdentity fails with
            // NullPointerException on the first call. A null receiver, session or playback id
            // fails with IllegalArgumentException before the main constructor runs. Because the
            // fields come from the same object, the match check below always passes for this path.
            this(requireCastIdentity(castIdentity).getProtocol().getCode(),
                    requireCastField(requireCastIdentity(castIdentity).getReceiverInstanceId(), "receiverInstanceId"),
                    requireCastField(requireCastIdentity(castIdentity).getSessionId(), "sessionId"),
                    requireCastIdentity(castIdentity).getSessionGeneration(),
                    requireCastField(requireCastIdentity(castIdentity).getPlaybackId(), "playbackId"),
                    requireCastIdentity(castIdentity).getPlaybackGeneration(),
                    correlationId, castIdentity, ownerToken);
        }

        public Identity(CastIdentity castIdentity, String correlationId) {
            // Passes a null token, so output admission stays rejected until withOwnerToken
            // supplies one.
            this(castIdentity, null, correlationId);
        }

        public Identity(int protocol, String receiverInstanceId, String sessionId,
                        long sessionGeneration, String playbackId,
                        long playbackGeneration, String correlationId, CastIdentity castIdentity,
                        ZoneOwnerToken ownerToken) {
            // Generations must be at least 1; for example, a sessionGeneration of 0 or -1 throws
            // before any field is assigned. Protocol acceptance rests on
            // QuickCastProtocol.isValid.
            if (!QuickCastProtocol.isValid(protocol)
                    || sessionGeneration <= 0L || playbackGeneration <= 0L) {
                throw new IllegalArgumentException(
                        "protocol must be a known QuickCast protocol and generations must be positive");
            }
            this.protocol = protocol;
            // Each text field must be non-null, non-empty and free of leading or trailing
            // whitespace; correlationId is held to the same rule.
            this.receiverInstanceId = requireText(receiverInstanceId, "receiverInstanceId");
            this.sessionId = requireText(sessionId, "sessionId");
            this.sessionGeneration = sessionGeneration;
            this.playbackId = requireText(playbackId, "playbackId");
            this.playbackGeneration = playbackGeneration;
            this.correlationId = requireText(correlationId, "correlationId");
            this.castIdentity = castIdentity;
            this.ownerToken = ownerToken;
            // This runs after the fields are assigned, so matchesCastIdentity compares against the
            // already checked values. Protocol is compared by code, and ids by Objects.equals.
            if (castIdentity != null && (castIdentity.getProtocol().getCode() != protocol
                    || !matchesCastIdentity(castIdentity))) {
                throw new IllegalArgumentException("castIdentity does not match legacy playback fields");
            }
            // A token without a CastIdentity is refused, so a legacy-only identity can never carry
            // an owner token.
            if (ownerToken != null && (castIdentity == null
                    || !ownerToken.getPlaybackIdentity().isSamePlayback(castIdentity))) {
                throw new IllegalArgumentException("ownerToken does not match MediaHost playback identity");
            }
        }

        public int getProtocol() {
            return protocol;
        }

        public String getReceiverInstanceId() {
            return receiverInstanceId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public long getSessionGeneration() {
            return sessionGeneration;
        }

        public String getPlaybackId() {
            return playbackId;
        }

        public long getPlaybackGeneration() {
            return playbackGeneration;
        }

        public String getCorrelationId() {
            return correlationId;
        }

        /** Null for identities built from the legacy fields only. */
        public CastIdentity getCastIdentity() {
            return castIdentity;
        }

        /** Null unless this identity carries an owner token. */
        public ZoneOwnerToken getOwnerToken() {
            return ownerToken;
        }

        /**
         * The endpoint, resource, transport and stream getters come only from CastIdentity; legacy
         * identities report null ids and generation 0.
         */
        public String getEndpointInstanceId() {
            return castIdentity == null ? null : castIdentity.getEndpointInstanceId();
        }

        public long getEndpointGeneration() {
            return castIdentity == null ? 0L : castIdentity.getEndpointGeneration();
        }

        public String getResourceId() {
            return castIdentity == null ? null : castIdentity.getResourceId();
        }

        public long getResourceGeneration() {
            return castIdentity == null ? 0L : castIdentity.getResourceGeneration();
        }

        public String getTransportId() {
            return castIdentity == null ? null : castIdentity.getTransportId();
        }

        public long getTransportGeneration() {
            return castIdentity == null ? 0L : castIdentity.getTransportGeneration();
        }

        public String getStreamId() {
            return castIdentity == null ? null : castIdentity.getStreamId();
        }

        public long getStreamGeneration() {
            return castIdentity == null ? 0L : castIdentity.getStreamGeneration();
        }

        /**
         * Callers that need core identity features use this to fail fast with
         * IllegalStateException instead of handling null.
         */
        public CastIdentity requireCastIdentity() {
            if (castIdentity == null) {
                throw new IllegalStateException("MediaHost identity has no core CastIdentity");
            }
            return castIdentity;
        }

        /** True when this identity carries the given token and it matches the playback. */
        public boolean isOwnedOutputBy(ZoneOwnerToken token) {
            Objects.requireNonNull(token, "token");
            // Both conditions must hold: the stored token equals the given one, and that token
            // still refers to this playback. A legacy identity always yields false.
            return ownerToken != null && ownerToken.equals(token)
                    && castIdentity != null && token.getPlaybackIdentity().isSamePlayback(castIdentity);
        }

        /** Asks the coordinator to admit output for this identity and its owner token. */
        public Acceptance admitOutput(ZoneOwnershipCoordinator coordinator) {
            Objects.requireNonNull(coordinator, "coordinator");
            // Rejects locally with UNKNOWN_IDENTITY, without calling the coordinator, when either
            // the CastIdentity or the token is missing; otherwise the coordinator decides.
            return castIdentity == null || ownerToken == null
                    ? Acceptance.rejected(
                    Acceptance.Code.UNKNOWN_IDENTITY, "MediaHost identity has no output token")
                    : coordinator.acceptOutput(castIdentity, ownerToken);
        }

        /** Lets the coordinator check ownership and run one side effect. */
        public Acceptance executeOutput(ZoneOwnershipCoordinator coordinator, Runnable sideEffect) {
            Objects.requireNonNull(coordinator, "coordinator");
            Objects.requireNonNull(sideEffect, "sideEffect");
            // Same gate as admitOutput. When the identity is incomplete, sideEffect is never
            // handed to the coordinator, so it does not run.
            return castIdentity == null || ownerToken == null
                    ? Acceptance.rejected(
                    Acceptance.Code.UNKNOWN_IDENTITY, "MediaHost identity has no output token")
                    : coordinator.executeOutput(castIdentity, ownerToken, sideEffect);
        }

        /**
         * Returns a new Identity with every field copied and the token replaced; this instance
         * keeps its old token.
         */
        public Identity withOwnerToken(ZoneOwnerToken token) {
            Objects.requireNonNull(token, "token");
            // Legacy identities throw here, as do tokens issued for a different playback.
            if (castIdentity == null || !token.getPlaybackIdentity().isSamePlayback(castIdentity)) {
                throw new IllegalArgumentException("ownerToken does not match MediaHost playback identity");
            }
            return new Identity(protocol, receiverInstanceId, sessionId, sessionGeneration,
                    playbackId, playbackGeneration, correlationId, castIdentity, token);
        }

        private boolean matchesCastIdentity(CastIdentity value) {
            // The protocol is not compared here, because the constructor checks it separately by
            // code.
            return Objects.equals(value.getReceiverInstanceId(), receiverInstanceId)
                    && Objects.equals(value.getSessionId(), sessionId)
                    && value.getSessionGeneration() == sessionGeneration
                    && Objects.equals(value.getPlaybackId(), playbackId)
                    && value.getPlaybackGeneration() == playbackGeneration;
        }

        /**
         * The correlationId and owner token are ignored, so two requests for the same playback
         * match even when their correlation ids differ.
         */
        public boolean isSamePlayback(Identity other) {
            if (other == null) return false;
            // When only one side has a CastIdentity, the result is false, even if the plain fields
            // agree. Example: a legacy identity and one built from a CastIdentity with identical
            // ids and generations compare as different.
            if (castIdentity != null || other.castIdentity != null) {
                return castIdentity != null && other.castIdentity != null
                        && castIdentity.isSamePlayback(other.castIdentity);
            }
            // Both identities are legacy, so the five plain fields and the protocol are compared
            // directly; the string fields are non-null, so equals is safe to call.
            return protocol == other.protocol && receiverInstanceId.equals(other.receiverInstanceId)
                    && sessionId.equals(other.sessionId)
                    && sessionGeneration == other.sessionGeneration
                    && playbackId.equals(other.playbackId)
                    && playbackGeneration == other.playbackGeneration;
        }

        private static String requireText(String value, String name) {
            Objects.requireNonNull(value, name);
            // Example: "s1" passes, while "" and " s1" throw, because trimming " s1" gives a
            // different string.
            if (value.isEmpty() || !value.equals(value.trim())) {
                throw new IllegalArgumentException(
                        name + " must be non-empty and have no surrounding whitespace");
            }
            return value;
        }

        private static String requireCastField(String value, String name) {
            // Throws IllegalArgumentException rather than NullPointerException; empty or padded
            // values are caught later by requireText.
            if (value == null) {
                throw new IllegalArgumentException(name + " is required for MediaHost");
            }
            return value;
        }

        private static CastIdentity requireCastIdentity(CastIdentity value) {
            return Objects.requireNonNull(value, "castIdentity");
        }

        private static Identity toLegacyIdentity(CastIdentity value) {
            return new Identity(value.getProtocol().getCode(),
                    requireCastField(value.getReceiverInstanceId(), "receiverInstanceId"),
                    requireCastField(value.getSessionId(), "sessionId"),
                    value.getSessionGeneration(),
                    requireCastField(value.getPlaybackId(), "playbackId"),
                    value.getPlaybackGeneration(), "core-identity");
        }
    }

    final class Request {
        private final Identity identity;
        private final Command command;
        private final MediaKind mediaKind;
        private final String absoluteMediaUrl;
        private final String metadata;
        private final long positionMs;
        private final int volumePercent;
        private final boolean muted;

        public Request(Identity identity, Command command, MediaKind mediaKind,
                       String absoluteMediaUrl, String metadata, long positionMs,
                       int volumePercent, boolean muted) {
            // Identity, command and mediaKind are required; the text and number fields are
            // normalized instead of rejected.
            this.identity = Objects.requireNonNull(identity, "identity");
            this.command = Objects.requireNonNull(command, "command");
            this.mediaKind = Objects.requireNonNull(mediaKind, "mediaKind");
            // A null URL or metadata becomes "", so getters never return null.
            this.absoluteMediaUrl = absoluteMediaUrl == null ? "" : absoluteMediaUrl;
            this.metadata = metadata == null ? "" : metadata;
            // A negative position becomes 0; for example, -500 is stored as 0.
            this.positionMs = Math.max(0L, positionMs);
            // Volume is clamped into 0..100; for example, 150 becomes 100 and -3 becomes 0.
            this.volumePercent = Math.max(0, Math.min(100, volumePercent));
            this.muted = muted;
            // This tests the normalized field, so a null URL with OPEN throws
            // IllegalArgumentException. The check rejects only empty or whitespace-only URLs; it
            // does not parse the URL.
            if (command == Command.OPEN && this.absoluteMediaUrl.trim().isEmpty()) {
                throw new IllegalArgumentException("OPEN requires an absolute media URL");
            }
        }

        public Identity getIdentity() { return identity; }
        public Command getCommand() { return command; }
        public MediaKind getMediaKind() { return mediaKind; }
        public String getAbsoluteMediaUrl() { return absoluteMediaUrl; }
        public String getMetadata() { return metadata; }
        public long getPositionMs() { return positionMs; }
        public int getVolumePercent() { return volumePercent; }
        public boolean isMuted() { return muted; }
    }

    /**
     * Point-in-time playback report: durations, position and dimensions are clamped to
     * non-negative, and the rate is kept finite.
     */
    final class Snapshot {
        private final Identity identity;
        private final PlaybackState state;
        private final TerminalOutcome terminalOutcome;
        private final long durationMs;
        private final long positionMs;
        private final float rate;
        private final boolean buffering;
        private final int videoWidth;
        private final int videoHeight;
        private final Error error;

        public Snapshot(Identity identity, PlaybackState state, TerminalOutcome terminalOutcome,
                        long durationMs, long positionMs, float rate,
                        boolean buffering, int videoWidth, int videoHeight, Error error) {
            this.identity = Objects.requireNonNull(identity, "identity");
            this.state = Objects.requireNonNull(state, "state");
            this.terminalOutcome = Objects.requireNonNull(terminalOutcome, "terminalOutcome");
            this.durationMs = Math.max(0L, durationMs);
            this.positionMs = Math.max(0L, positionMs);
            // NaN or an infinite rate is stored as 0, so consumers never do arithmetic with
            // non-finite values.
            this.rate = Float.isNaN(rate) || Float.isInfinite(rate) ? 0f : rate;
            this.buffering = buffering;
            this.videoWidth = Math.max(0, videoWidth);
            this.videoHeight = Math.max(0, videoHeight);
            this.error = error;
            // Only the FAILED terminal outcome demands an error. A FAILED PlaybackState with
            // terminal outcome NONE is accepted with a null error, and any outcome may still carry
            // one.
            if (terminalOutcome == TerminalOutcome.FAILED && error == null) {
                throw new IllegalArgumentException("FAILED terminal outcome requires an error");
            }
        }

        public Identity getIdentity() { return identity; }
        public PlaybackState getState() { return state; }
        public TerminalOutcome getTerminalOutcome() { return terminalOutcome; }
        public long getDurationMs() { return durationMs; }
        public long getPositionMs() { return positionMs; }
        public float getRate() { return rate; }
        public boolean isBuffering() { return buffering; }
        public int getVideoWidth() { return videoWidth; }
        public int getVideoHeight() { return videoHeight; }
        public Error getError() { return error; }
    }

    /**
     * Explicit codes 0 to 9 describe the current lifecycle stage, while TerminalOutcome records
     * how the playback ended.
     */
    enum PlaybackState {
        IDLE(0), WAITING_FOR_SURFACE(1), PREPARING(2), READY(3),
        PLAYING(4), PAUSED(5), STOPPED(6), COMPLETED(7), FAILED(8), RELEASED(9);

        private final int code;
        PlaybackState(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    /**
     * NONE means playback has not ended; FAILED is the only outcome the Snapshot constructor ties
     * to a non-null Error.
     */
    enum TerminalOutcome {
        NONE(0), COMPLETED(1), STOPPED(2), REPLACED(3), FAILED(4);

        private final int code;
        TerminalOutcome(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    final class Error {
        private final ErrorCode code;
        private final String message;
        private final boolean recoverable;

        public Error(ErrorCode code, String message, boolean recoverable) {
            this.code = Objects.requireNonNull(code, "code");
            // A null message is stored as "", while the code stays required.
            this.message = message == null ? "" : message;
            this.recoverable = recoverable;
        }

        public ErrorCode getCode() { return code; }
        public String getMessage() { return message; }
        public boolean isRecoverable() { return recoverable; }
    }

    /**
     * Codes 0 to 7 are explicit integers, independent of declaration order.
     */
    enum ErrorCode {
        NONE(0), INVALID_REQUEST(1), UNSUPPORTED_MEDIA(2), SURFACE_UNAVAILABLE(3),
        PLAYER_UNAVAILABLE(4), PLAYBACK_FAILED(5), STALE_GENERATION(6), INTERNAL(7);

        private final int code;
        ErrorCode(int code) { this.code = code; }
        public int getCode() { return code; }
    }

    final class Result {
        private final boolean accepted;
        private final Snapshot snapshot;
        private final Error error;

        /**
         * Private so that only the two factories create instances; this keeps exactly one of
         * snapshot and error non-null.
         */
        private Result(boolean accepted, Snapshot snapshot, Error error) {
            this.accepted = accepted;
            this.snapshot = snapshot;
            this.error = error;
        }

        /**
         * An accepted result requires a snapshot and always has a null error.
         */
        public static Result accepted(Snapshot snapshot) {
            return new Result(true, Objects.requireNonNull(snapshot, "snapshot"), null);
        }

        public static Result rejected(Error error) {
            // A rejected result requires an error and always has a null snapshot, so callers
            // should branch on isAccepted before reading either.
            return new Result(false, null, Objects.requireNonNull(error, "error"));
        }

        public boolean isAccepted() { return accepted; }
        public Snapshot getSnapshot() { return snapshot; }
        public Error getError() { return error; }
    }
}
