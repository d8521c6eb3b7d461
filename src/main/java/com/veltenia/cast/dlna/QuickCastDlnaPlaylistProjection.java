/*
 * Optional set of playback-state values, assembled through Builder. Each setter checks the range
 * of its value, stores it and ORs the matching ProjectionField bit into the mask. build refuses an
 * empty mask. Values that were never set keep their defaults, which is 0 for everything except
 * speed (1000), so a reader should check getFields before trusting a value.
 */
package com.veltenia.cast.dlna;

/**
 * 本地提供的 DLNA 播放状态投影。
 *
 * <p>字段为可选；{@link #getFields()} 标记实际设置了哪些字段。</p>
 */
public final class QuickCastDlnaPlaylistProjection {

    /** 投影字段集。 */
    private final long fields;
    /** UPnP 传输状态（本地播放状态）。 */
    private final int transportState;
    /** 本地播放位置，毫秒。 */
    private final long positionMs;
    /** 本地播放时长，毫秒。 */
    private final long durationMs;
    /** 播放倍率，千分位（1000 = 1 倍速）。 */
    private final int speedMilli;
    /** 播放音量百分比 0..100。 */
    private final int volumePercent;

    private QuickCastDlnaPlaylistProjection(Builder builder) {
        this.fields = builder.fields;
        this.transportState = builder.transportState;
        this.positionMs = builder.positionMs;
        this.durationMs = builder.durationMs;
        this.speedMilli = builder.speedMilli;
        this.volumePercent = builder.volumePercent;
    }

    /** 创建新的 {@link Builder}。 */
    public static Builder builder() { return new Builder(); }

    /**
     * Bit mask of ProjectionField flags; a value whose bit is clear only holds its default.
     */
    public long getFields() { return fields; }

    /** UPnP 传输状态。 */
    public int getTransportState() { return transportState; }

    public long getPositionMs() { return positionMs; }

    public long getDurationMs() { return durationMs; }

    /** 播放倍率，表示为 <em>1000 的乘数</em>（典型：1000 = 1.0×）。 */
    public int getSpeedMilli() { return speedMilli; }

    public int getVolumePercent() { return volumePercent; }

    /** {@link QuickCastDlnaPlaylistProjection} 的流式构造器。 */
    public static final class Builder {
        private long fields;
        private int transportState;
        private long positionMs;
        private long durationMs;
        /**
         * Defaults to 1000, so an unset speed reads as 1.0× while the SPEED bit stays clear.
         */
        private int speedMilli = 1000;
        private int volumePercent;

        private Builder() {
        }

        public Builder transportState(int value) {
            // The accepted range 0..5 is the same one the snapshot parser applies to its transport
            // value.
            if (value < 0 || value > 5) {
                throw new IllegalArgumentException("invalid transport state");
            }
            this.transportState = value;
            // Calling a setter again overwrites the stored value, and the bit, once set, stays
            // set.
            this.fields |= QuickCastDlnaPlaylistConstants.ProjectionField.TRANSPORT;
            return this;
        }

        public Builder positionMs(long value) {
            if (value < 0) {
                throw new IllegalArgumentException("positionMs must be non-negative");
            }
            this.positionMs = value;
            this.fields |= QuickCastDlnaPlaylistConstants.ProjectionField.POSITION;
            return this;
        }

        public Builder durationMs(long value) {
            if (value < 0) {
                throw new IllegalArgumentException("durationMs must be non-negative");
            }
            this.durationMs = value;
            this.fields |= QuickCastDlnaPlaylistConstants.ProjectionField.DURATION;
            return this;
        }

        public Builder speedMilli(int value) {
            // A value of 1500 means 1.5×; values below 100 (0.1×) or above 8000 (8×) are rejected.
            if (value < 100 || value > 8000) {
                throw new IllegalArgumentException("speedMilli must be in 100..8000");
            }
            this.speedMilli = value;
            this.fields |= QuickCastDlnaPlaylistConstants.ProjectionField.SPEED;
            return this;
        }

        public Builder volumePercent(int value) {
            if (value < 0 || value > 100) {
                throw new IllegalArgumentException("volumePercent must be in 0..100");
            }
            this.volumePercent = value;
            this.fields |= QuickCastDlnaPlaylistConstants.ProjectionField.VOLUME;
            return this;
        }

        public QuickCastDlnaPlaylistProjection build() {
            // Fails if no setter was called, because a projection with no fields would carry
            // nothing.
            if (fields == 0L) {
                throw new IllegalStateException("playlist projection must contain at least one field");
            }
            return new QuickCastDlnaPlaylistProjection(this);
        }
    }
}
