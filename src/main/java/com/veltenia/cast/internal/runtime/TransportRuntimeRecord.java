package com.veltenia.cast.internal.runtime;

import java.util.Objects;

/**
 * One transport incarnation of a resource, for example "renderer-control" or "playlist-7". Its id
 * and generation reach event contexts; the bound session and the terminal flag are guarded by the
 * record's monitor.
 */
public final class TransportRuntimeRecord {
    private final ResourceRuntimeRecord resource;
    private final String transportId;
    private final long generation;
    private SessionRuntimeRecord boundSession;
    private boolean terminal;

    TransportRuntimeRecord(ResourceRuntimeRecord resource, String transportId, long generation) {
        this.resource = Objects.requireNonNull(resource, "resource");
        this.transportId = Objects.requireNonNull(transportId, "transportId");
        this.generation = generation;
    }
    public synchronized boolean isTerminal() { return terminal; }
    /** Null until the registry binds a session. */
    public synchronized SessionRuntimeRecord getBoundSession() { return boundSession; }
    ResourceRuntimeRecord getResource() { return resource; }
    String getTransportId() { return transportId; }
    long getGeneration() { return generation; }
    synchronized void bind(SessionRuntimeRecord session) { boundSession = session; }
    /**
     * Terminal only ever goes from false to true, so marking twice has no further effect.
     */
    synchronized void markTerminal() { terminal = true; }
}
