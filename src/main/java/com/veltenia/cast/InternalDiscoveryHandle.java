/*
 * Wraps one discovery run for callers. Reads such as the run id, snapshot and terminal state go
 * straight to the runtime record, while stop and close are sent back to the owning endpoint
 * instead of being handled here. The endpoint uses the package-level hooks to check ownership,
 * claim the one-time stop request, reach the record and adapter, and bind the handle to a single
 * runtime generation.
 */
package com.veltenia.cast;

import com.veltenia.cast.internal.runtime.DiscoveryRuntimeAdapter;
import com.veltenia.cast.internal.runtime.DiscoveryRuntimeRecord;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class InternalDiscoveryHandle implements QuickCastDiscoveryHandle {
    private final QuickCastEndpoint owner;
    private final DiscoveryRuntimeRecord record;
    private final DiscoveryRuntimeAdapter adapter;
    /**
     * Goes from false to true once, through markStopRequested; nothing here resets it.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean();
    /**
     * Zero means no generation is bound yet; the first positive generation offered is kept.
     */
    private final AtomicLong runtimeGeneration = new AtomicLong();

    InternalDiscoveryHandle(
            QuickCastEndpoint owner,
            DiscoveryRuntimeRecord record,
            DiscoveryRuntimeAdapter adapter) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.record = Objects.requireNonNull(record, "record");
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    @Override
    public String getDiscoveryRunId() {
        return record.getDiscoveryRunId();
    }

    @Override
    public QuickCastDiscoverySnapshot getSnapshot() {
        return new QuickCastDiscoverySnapshot(
                record.getDiscoveryRunId(),
                record.getProtocols(),
                record.getState(),
                record.getTerminalReason(),
                record.getError(),
                record.getLastEventSequence());
    }

    @Override
    public void stop() {
        owner.stopDiscoveryHandle(this);
    }

    @Override
    public boolean isTerminal() {
        return record.isTerminal();
    }

    @Override
    public void close() {
        stop();
    }

    boolean belongsTo(QuickCastEndpoint endpoint) {
        return owner == endpoint;
    }

    /**
     * Only the first caller gets true; every later call gets false, so work tied to the stop
     * request can run once.
     */
    boolean markStopRequested() {
        return stopRequested.compareAndSet(false, true);
    }

    DiscoveryRuntimeRecord getRecord() {
        return record;
    }

    DiscoveryRuntimeAdapter getAdapter() {
        return adapter;
    }

    /**
     * Example: on a fresh handle, 0 or -1 returns true and binds nothing, and 5 binds 5 and
     * returns true. After that, 5 returns true, while 7, 0 and -1 return false.
     */
    boolean acceptRuntimeGeneration(long generation) {
        if (generation <= 0L) {
            return runtimeGeneration.get() == 0L;
        }
        long current = runtimeGeneration.get();
        if (current == generation) {
            return true;
        }
        // The compare-and-set lets only one of two generations that arrive at the same time
        // replace zero; the other gets false.
        return current == 0L && runtimeGeneration.compareAndSet(0L, generation);
    }
}
