package com.veltenia.cast.receiver;

import com.veltenia.cast.events.QuickCastPlaybackEvent;

/**
 * Receives playback events of an endpoint. Callbacks are serialized by the endpoint's dispatcher;
 * an exception thrown here is swallowed and does not stop later listeners or events.
 */
public interface QuickCastPlaybackListener {
    void onPlaybackEvent(QuickCastPlaybackEvent event);
}
