/*
 * Session lifecycle states with a terminal flag; ENDED and FAILED are terminal, and the other four
 * are not.
 */
package com.veltenia.cast.events;

public enum QuickCastSessionState {
  NEGOTIATING(false),
  CONNECTED(false),
  STREAMING(false),
  ENDING(false),
  ENDED(true),
  FAILED(true);

  private final boolean terminal;

  QuickCastSessionState(boolean terminal) {
    this.terminal = terminal;
  }

  public boolean isTerminal() {
    return terminal;
  }
}
