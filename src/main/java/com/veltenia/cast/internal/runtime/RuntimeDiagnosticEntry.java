/*
 * Immutable diagnostic record of a code, a protocol, an identity scope, an identity string and a
 * monotonic timestamp; every field except the timestamp must be non-null.
 */
package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.QuickCastProtocol;

import java.util.Objects;

/** Internal diagnostic record; toString redacts the identity. */
public final class RuntimeDiagnosticEntry {
    private final RuntimeDiagnosticCode code;
    private final QuickCastProtocol.Value protocol;
    private final RuntimeIdentityScope scope;
    private final String identity;
    private final long monotonicTimeMs;

    RuntimeDiagnosticEntry(RuntimeDiagnosticCode code, QuickCastProtocol.Value protocol,
                           RuntimeIdentityScope scope, String identity, long monotonicTimeMs) {
        this.code = Objects.requireNonNull(code, "code");
        this.protocol = Objects.requireNonNull(protocol, "protocol");
        this.scope = Objects.requireNonNull(scope, "scope");
        this.identity = Objects.requireNonNull(identity, "identity");
        this.monotonicTimeMs = monotonicTimeMs;
    }
    public RuntimeDiagnosticCode getCode() { return code; }
    public QuickCastProtocol.Value getProtocol() { return protocol; }
    public RuntimeIdentityScope getScope() { return scope; }
    public String getIdentity() { return identity; }
    public long getMonotonicTimeMs() { return monotonicTimeMs; }
    /**
     * Prints the other fields but replaces the identity with a fixed word, so logging an entry
     * does not expose it; getIdentity still returns the real value.
     */
    @Override public String toString() {
        return "RuntimeDiagnosticEntry{code=" + code + ", protocol=" + protocol + ", scope=" + scope
                + ", identity=redacted, monotonicTimeMs=" + monotonicTimeMs + "}";
    }
}
