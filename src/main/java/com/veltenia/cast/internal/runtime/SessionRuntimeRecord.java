package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.events.QuickCastSessionState;

import java.util.Objects;

/**
 * One session on one resource. Identity and generation are fixed; the state is read and written
 * under the record's monitor. The registry's events carry reason and error.
 */
public final class SessionRuntimeRecord {
    private final ResourceRuntimeRecord resource;
    private final String sessionId;
    private final long generation;
    private QuickCastSessionState state;

    SessionRuntimeRecord(ResourceRuntimeRecord resource, String sessionId, long generation) {
        this.resource = Objects.requireNonNull(resource, "resource");
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.generation = generation;
        // There is no CREATED session state, so a session starts NEGOTIATING.
        this.state = QuickCastSessionState.NEGOTIATING;
    }
    /** The registry's own id; it is also the session's protocol-sequence lane. */
    public String getSessionId() { return sessionId; }
    public synchronized QuickCastSessionState getState() { return state; }
    public synchronized boolean isTerminal() { return state.isTerminal(); }
    ResourceRuntimeRecord getResource() { return resource; }
    long getGeneration() { return generation; }
    /** No check of order or of an earlier terminal state; the registry decides. */
    synchronized void update(QuickCastSessionState value) {
        state = Objects.requireNonNull(value, "value");
    }
}
