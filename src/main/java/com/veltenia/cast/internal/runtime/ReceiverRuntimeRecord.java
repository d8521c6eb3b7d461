/*
 * Holds a receiver's fixed identity and generation together with its mutable state, terminal
 * reason, error and last event sequence. A new record starts in CREATED with no reason, no error
 * and sequence 0. update replaces all four mutable values together under the record's lock, and
 * each getter reads under that same lock.
 */
package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastReceiverState;
import com.veltenia.cast.events.QuickCastTerminalReason;
import com.veltenia.cast.receiver.QuickCastReceiverIdentity;

import java.util.Objects;

public final class ReceiverRuntimeRecord {
    private final QuickCastReceiverIdentity identity;
    private final long generation;
    private QuickCastReceiverState state;
    private QuickCastTerminalReason terminalReason;
    private QuickCastError error;
    private long lastEventSequence;

    ReceiverRuntimeRecord(QuickCastReceiverIdentity identity, long generation) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.generation = generation;
        this.state = QuickCastReceiverState.CREATED;
    }
    public QuickCastReceiverIdentity getIdentity() { return identity; }
    public long getGeneration() { return generation; }
    public synchronized QuickCastReceiverState getState() { return state; }
    public synchronized QuickCastTerminalReason getTerminalReason() { return terminalReason; }
    public synchronized QuickCastError getError() { return error; }
    public synchronized long getLastEventSequence() { return lastEventSequence; }
    public synchronized boolean isTerminal() { return state.isTerminal(); }
    /**
     * Stores reason and error as given, nulls included, and does not compare the sequence with the
     * previous one.
     */
    synchronized void update(QuickCastReceiverState value, QuickCastTerminalReason reason, QuickCastError failure, long sequence) {
        state = Objects.requireNonNull(value, "value");
        terminalReason = reason;
        error = failure;
        lastEventSequence = sequence;
    }
}
