package com.veltenia.cast;

import com.veltenia.cast.events.QuickCastDiscoveryState;
import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastTerminalReason;

import java.util.List;

/**
 * Immutable view of one discovery run. The values are taken as given and not checked against each
 * other, because the handle reads them from the runtime record one at a time; the record hands out
 * its protocols as a read-only list.
 */
public final class QuickCastDiscoverySnapshot {
    private final String discoveryRunId;
    private final List<QuickCastProtocol.Value> protocols;
    private final QuickCastDiscoveryState state;
    private final QuickCastTerminalReason terminalReason;
    private final QuickCastError error;
    private final long lastEventSequence;

    QuickCastDiscoverySnapshot(
            String discoveryRunId,
            List<QuickCastProtocol.Value> protocols,
            QuickCastDiscoveryState state,
            QuickCastTerminalReason terminalReason,
            QuickCastError error,
            long lastEventSequence) {
        this.discoveryRunId = discoveryRunId;
        this.protocols = protocols;
        this.state = state;
        this.terminalReason = terminalReason;
        this.error = error;
        this.lastEventSequence = lastEventSequence;
    }

    public String getDiscoveryRunId() {
        return discoveryRunId;
    }

    /** The protocols the run discovers; an unmodifiable list. */
    public List<QuickCastProtocol.Value> getProtocols() {
        return protocols;
    }

    public QuickCastDiscoveryState getState() {
        return state;
    }

    /** Null until the run reaches a terminal state. */
    public QuickCastTerminalReason getTerminalReason() {
        return terminalReason;
    }

    /** Null unless the run failed. */
    public QuickCastError getError() {
        return error;
    }

    /** Sequence of the last event emitted for this run. */
    public long getLastEventSequence() {
        return lastEventSequence;
    }
}
