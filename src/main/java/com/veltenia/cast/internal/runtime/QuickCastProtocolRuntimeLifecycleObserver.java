/*
 * Ingress for protocol adapters toward the runtime: binding a receiver runtime generation,
 * reporting session and playback state changes, and querying for event contexts, output
 * capabilities, session snapshots and whether a Playback is current. Binding and the two state
 * callbacks must be implemented. Each query has a default that returns null, or true for
 * isPlaybackCurrent, so an implementation without overrides offers nothing and treats every
 * Playback as current.
 */
package com.veltenia.cast.internal.runtime;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastError;
import com.veltenia.cast.events.QuickCastEventContext;
import com.veltenia.cast.events.QuickCastPlaybackState;
import com.veltenia.cast.events.QuickCastSessionState;
import com.veltenia.cast.events.QuickCastTerminalReason;
import com.veltenia.cast.receiver.QuickCastPlaybackSnapshot;
import com.veltenia.cast.receiver.QuickCastSessionSnapshot;

/** Internal ingress from protocol adapters into the runtime. */
public interface QuickCastProtocolRuntimeLifecycleObserver {
    void onReceiverRuntimeBound(QuickCastProtocol.Value protocol, long receiverRuntimeGeneration);

    /**
     * The default yields no context, so callers get null unless an implementation overrides this.
     */
    default QuickCastEventContext newProtocolEventContext(
            QuickCastProtocol.Value protocol, long receiverRuntimeGeneration, long sessionRuntimeGeneration, long playbackRuntimeGeneration) {
        return null;
    }

    /** Returns a Playback-bound output handle, or null when none is available. */
    default QuickCastOutputCapability claimOutputCapability(
            QuickCastProtocol.Value protocol, long receiverRuntimeGeneration, long sessionRuntimeGeneration, long playbackRuntimeGeneration, String zoneId) {
        return null;
    }

    default QuickCastSessionSnapshot getActiveSessionSnapshot(
            QuickCastProtocol.Value protocol, long receiverRuntimeGeneration, long sessionRuntimeGeneration) {
        return null;
    }

    /** Tells whether the given Playback generation is still current. */
    default boolean isPlaybackCurrent(
            QuickCastProtocol.Value protocol, long receiverRuntimeGeneration,
            RuntimePlaybackSource source, long playbackRuntimeGeneration) {
        // The default answers true, so without an override no playback generation is ever reported
        // as stale.
        return true;
    }

    void onSessionStateChanged(
            QuickCastProtocol.Value protocol,
            long receiverRuntimeGeneration,
            long protocolSessionGeneration,
            QuickCastSessionState state,
            QuickCastTerminalReason terminalReason,
            QuickCastError error);

    /**
     * Unlike the session callback, this returns a playback snapshot to the adapter, which is null
     * where an implementation has none to give.
     */
    QuickCastPlaybackSnapshot onPlaybackStateChanged(
            QuickCastProtocol.Value protocol,
            long receiverRuntimeGeneration,
            long protocolSessionGeneration,
            RuntimePlaybackSource playbackSource,
            long protocolPlaybackGeneration,
            QuickCastPlaybackState state,
            QuickCastTerminalReason terminalReason,
            QuickCastError error);
}
