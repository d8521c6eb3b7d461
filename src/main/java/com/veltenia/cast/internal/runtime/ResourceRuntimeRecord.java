/*
 * Ties a resource id and generation to its owning receiver record and keeps a one-way terminal
 * flag. markTerminal only sets the flag and nothing clears it; the flag does not depend on the
 * receiver's own terminal state.
 */
package com.veltenia.cast.internal.runtime;

import java.util.Objects;

public final class ResourceRuntimeRecord {
    private final ReceiverRuntimeRecord receiver;
    private final String resourceId;
    private final long generation;
    private boolean terminal;
    ResourceRuntimeRecord(ReceiverRuntimeRecord receiver, String resourceId, long generation) {
        this.receiver = Objects.requireNonNull(receiver, "receiver");
        this.resourceId = Objects.requireNonNull(resourceId, "resourceId");
        this.generation = generation;
    }
    public ReceiverRuntimeRecord getReceiver() { return receiver; }
    public String getResourceId() { return resourceId; }
    public long getGeneration() { return generation; }
    public synchronized boolean isTerminal() { return terminal; }
    synchronized void markTerminal() { terminal = true; }
}
