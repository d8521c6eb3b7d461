package com.veltenia.cast.dlna;

import java.util.Objects;

/**
 * Renderer state projection (AVTransport and RenderingControl) stamped with a revision.
 *
 * <p>Every field is optional; {@link #getFields()} holds the
 * {@link QuickCastDlnaConstants.ProjectionField} bits of the fields actually set. Unset fields
 * read as 0, false or a null URI, and the native side ignores them.</p>
 */
public final class QuickCastDlnaProjection {

    /** Positive revision; a later projection carries a larger one. */
    private final long revision;
    /** Mask of {@link QuickCastDlnaConstants.ProjectionField} bits. */
    private final long fields;
    /** {@link QuickCastDlnaConstants.TransportState} code. */
    private final int transportState;
    private final long positionMs;
    private final long durationMs;
    /** RenderingControl volume 0..100. */
    private final int volume;
    private final boolean mute;
    /** Null while the URI field is unset. */
    private final String uri;

    /**
     * Values are copied out, so builder calls made after build() do not affect the built
     * projection.
     */
    private QuickCastDlnaProjection(Builder builder) {
        this.revision = builder.revision;
        this.fields = builder.fields;
        this.transportState = builder.transportState;
        this.positionMs = builder.positionMs;
        this.durationMs = builder.durationMs;
        this.volume = builder.volume;
        this.mute = builder.mute;
        this.uri = builder.uri;
    }

    /**
     * Creates a new {@link Builder}. The revision must be positive, so 0 or a negative value
     * throws IllegalArgumentException.
     */
    public static Builder builder(long revision) {
        return new Builder(revision);
    }

    public long getRevision() { return revision; }

    public long getFields() { return fields; }

    /** UPnP transport state code. */
    public int getTransportState() { return transportState; }

    public long getPositionMs() { return positionMs; }

    public long getDurationMs() { return durationMs; }

    public int getVolume() { return volume; }

    public boolean isMute() { return mute; }

    /** May return null when the URI field is unset. */
    public String getUri() { return uri; }

    /**
     * Mutable builder: each setter changes this builder and returns it, so calls may be chained or
     * made as plain statements.
     */
    public static final class Builder {
        private final long revision;
        private long fields;
        private int transportState;
        private long positionMs;
        private long durationMs;
        private int volume;
        private boolean mute;
        private String uri;

        private Builder(long revision) {
            if (revision <= 0L) {
                throw new IllegalArgumentException("revision must be positive");
            }
            this.revision = revision;
        }

        public Builder transportState(int value) {
            // NO_MEDIA (0) .. ERROR (5), the same range the playlist projection accepts.
            if (value < QuickCastDlnaConstants.TransportState.NO_MEDIA
                    || value > QuickCastDlnaConstants.TransportState.ERROR) {
                throw new IllegalArgumentException("invalid transport state");
            }
            this.transportState = value;
            // Setting a field again replaces its value; its bit stays set.
            this.fields |= QuickCastDlnaConstants.ProjectionField.TRANSPORT;
            return this;
        }

        public Builder positionMs(long value) {
            if (value < 0) {
                throw new IllegalArgumentException("positionMs must be non-negative");
            }
            this.positionMs = value;
            this.fields |= QuickCastDlnaConstants.ProjectionField.POSITION;
            return this;
        }

        public Builder durationMs(long value) {
            if (value < 0) {
                throw new IllegalArgumentException("durationMs must be non-negative");
            }
            this.durationMs = value;
            this.fields |= QuickCastDlnaConstants.ProjectionField.DURATION;
            return this;
        }

        public Builder volume(int value) {
            if (value < 0 || value > 100) {
                throw new IllegalArgumentException("volume must be in 0..100");
            }
            this.volume = value;
            this.fields |= QuickCastDlnaConstants.ProjectionField.VOLUME;
            return this;
        }

        public Builder mute(boolean value) {
            this.mute = value;
            this.fields |= QuickCastDlnaConstants.ProjectionField.MUTE;
            return this;
        }

        /**
         * An empty URI is accepted (it reports no media); null or an embedded NUL is rejected.
         */
        public Builder uri(String value) {
            Objects.requireNonNull(value, "uri");
            if (value.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("uri must not contain NUL");
            }
            this.uri = value;
            this.fields |= QuickCastDlnaConstants.ProjectionField.URI;
            return this;
        }

        public QuickCastDlnaProjection build() {
            // Requires at least one setter call. A volume-only (8) or mute-only (16) projection
            // builds, as the renderer-level notification needs.
            if (fields == 0L) {
                throw new IllegalStateException("projection must contain at least one field");
            }
            return new QuickCastDlnaProjection(this);
        }
    }
}
