/*
 * Playback lifecycle states, each marked terminal or not; STOPPED, COMPLETED and FAILED are the
 * terminal ones.
 */
package com.veltenia.cast.events;

public enum QuickCastPlaybackState {
  CREATED(false),
  PREPARING(false),
  PLAYING(false),
  PAUSED(false),
  STOPPED(true),
  COMPLETED(true),
  FAILED(true);

  private final boolean terminal;

  QuickCastPlaybackState(boolean terminal) {
    this.terminal = terminal;
  }

  public boolean isTerminal() {
    return terminal;
  }
}
