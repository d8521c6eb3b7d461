package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastDiscoveryState;
import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastTerminalReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One discovery run. The run id and protocols are fixed. The mutable fields are read and written
 * under the record's monitor, so all four values from one update are seen together.
 */
public final class DiscoveryRuntimeRecord {
    private final String discoveryRunId;
    private final List<QuickCastProtocol.Value> protocols;
    private QuickCastDiscoveryState state;
    private QuickCastTerminalReason terminalReason;
    private QuickCastError error;
    private long lastEventSequence;

    DiscoveryRuntimeRecord(String discoveryRunId, List<QuickCastProtocol.Value> protocols) {
        this.discoveryRunId = Objects.requireNonNull(discoveryRunId, "discoveryRunId");
        this.protocols = Collections.unmodifiableList(
                new ArrayList<QuickCastProtocol.Value>(Objects.requireNonNull(protocols, "protocols")));
        // A run has no state before STARTING; the registry stamps the STARTING event at once.
        this.state = QuickCastDiscoveryState.STARTING;
    }
    public String getDiscoveryRunId() { return discoveryRunId; }
    /** Unmodifiable copy of the protocols the run was begun for. */
    public List<QuickCastProtocol.Value> getProtocols() { return protocols; }
    public synchronized QuickCastDiscoveryState getState() { return state; }
    public synchronized QuickCastTerminalReason getTerminalReason() { return terminalReason; }
    public synchronized QuickCastError getError() { return error; }
    public synchronized long getLastEventSequence() { return lastEventSequence; }
    public synchronized boolean isTerminal() { return state.isTerminal(); }
    /**
     * Overwrites reason and error even with null. It does not check sequence order or whether the
     * state was already terminal.
     */
    synchronized void update(QuickCastDiscoveryState value, QuickCastTerminalReason reason, QuickCastError failure, long sequence) {
        state = Objects.requireNonNull(value, "value");
        terminalReason = reason;
        error = failure;
        lastEventSequence = sequence;
    }
}
