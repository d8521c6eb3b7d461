package com.veltenia.cast.internal.runtime;

import java.util.Objects;

/**
 * One protocol-assigned sequence value on a named lane. Values are compared per (kind, lane), so
 * the same number on two lanes is unrelated.
 */
public final class ProtocolSequence {
    /**
     * IPC carries native request sequences and PLAYLIST playlist revisions, both on the registry
     * session id as lane. CUSTOM is the DLNA request alias, laned by operation id.
     */
    public enum Kind {
        IPC,
        PLAYLIST,
        CUSTOM
    }

    private final Kind kind;
    private final String laneIdentity;
    private final long value;

    private ProtocolSequence(Kind kind, String laneIdentity, long value) {
        this.kind = kind;
        this.laneIdentity = laneIdentity;
        this.value = value;
    }

    /**
     * Kind and lane must be non-null and the value positive. An empty lane is left to the event
     * context, which rejects it.
     */
    public static ProtocolSequence of(Kind kind, String laneIdentity, long value) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(laneIdentity, "laneIdentity");
        if (value <= 0L) {
            throw new IllegalArgumentException("protocol sequence must be positive");
        }
        return new ProtocolSequence(kind, laneIdentity, value);
    }

    public Kind getKind() {
        return kind;
    }

    public String getLaneIdentity() {
        return laneIdentity;
    }

    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProtocolSequence)) return false;
        ProtocolSequence other = (ProtocolSequence) obj;
        return value == other.value && kind == other.kind
                && laneIdentity.equals(other.laneIdentity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, laneIdentity, value);
    }
}
