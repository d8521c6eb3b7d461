package com.veltenia.cast.receiver;

import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastTerminalReason;

import java.util.Objects;

/**
 * Immutable view of one receiver's lifecycle. The values are taken as given and not checked
 * against each other, because the endpoint reads them from the runtime record one at a time.
 */
public final class QuickCastReceiverSnapshot {
    private final QuickCastReceiverIdentity identity;
    private final QuickCastReceiverState state;
    private final QuickCastTerminalReason terminalReason;
    private final QuickCastError error;
    private final long lastEventSequence;

    public QuickCastReceiverSnapshot(
            QuickCastReceiverIdentity identity,
            QuickCastReceiverState state,
            QuickCastTerminalReason terminalReason,
            QuickCastError error,
            long lastEventSequence) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.state = Objects.requireNonNull(state, "state");
        this.terminalReason = terminalReason;
        this.error = error;
        this.lastEventSequence = lastEventSequence;
    }

    public QuickCastReceiverIdentity getIdentity() {
        return identity;
    }

    public QuickCastReceiverState getState() {
        return state;
    }

    /** Null until the receiver reaches a terminal state. */
    public QuickCastTerminalReason getTerminalReason() {
        return terminalReason;
    }

    /** Null unless the receiver failed. */
    public QuickCastError getError() {
        return error;
    }

    /** Sequence of the last event emitted for this receiver; 0 before the first one. */
    public long getLastEventSequence() {
        return lastEventSequence;
    }

    public boolean isTerminal() {
        return state.isTerminal();
    }
}
