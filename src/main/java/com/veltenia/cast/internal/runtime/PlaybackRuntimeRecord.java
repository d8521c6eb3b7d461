package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.events.QuickCastPlaybackState;

import java.util.Objects;

/**
 * One playback within one session. Its identity, which carries the generation, is fixed; the
 * state is read and written under the record's monitor. The registry's events carry reason and
 * error.
 */
public final class PlaybackRuntimeRecord {
    private final SessionRuntimeRecord session;
    /**
     * The CastIdentity.playbackIdentity() form (no transport, no stream); the registry's playback
     * index is keyed by it.
     */
    private final CastIdentity identity;
    private QuickCastPlaybackState state;

    PlaybackRuntimeRecord(SessionRuntimeRecord session, CastIdentity identity) {
        this.session = Objects.requireNonNull(session, "session");
        this.identity = Objects.requireNonNull(identity, "identity").playbackIdentity();
        // Starts CREATED.
        this.state = QuickCastPlaybackState.CREATED;
    }
    public synchronized QuickCastPlaybackState getState() { return state; }
    public synchronized boolean isTerminal() { return state.isTerminal(); }
    SessionRuntimeRecord getSession() { return session; }
    CastIdentity getIdentity() { return identity; }
    /** No check of order or of an earlier terminal state; the registry decides. */
    synchronized void update(QuickCastPlaybackState value) {
        state = Objects.requireNonNull(value, "value");
    }
}
