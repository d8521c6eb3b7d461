/*
 * Receiver lifecycle states with a terminal flag; only STOPPED and FAILED end the receiver's
 * lifecycle.
 */
package com.veltenia.cast.events;

public enum QuickCastReceiverState {
  CREATED(false),
  STARTING(false),
  LISTENING(false),
  STOPPING(false),
  STOPPED(true),
  FAILED(true);

  private final boolean terminal;

  QuickCastReceiverState(boolean terminal) {
    this.terminal = terminal;
  }

  public boolean isTerminal() {
    return terminal;
  }
}
