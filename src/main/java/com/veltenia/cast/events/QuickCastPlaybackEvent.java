/*
 * Immutable playback event that pairs an event context with a playback state and a nullable
 * terminal reason and error, and checks the combination once in the constructor so readers can
 * rely on it. The context must carry the PLAYBACK scope. Whether a reason or error may be present
 * is left to QuickCastEventOutcome.validate, which is given whether the state is terminal and
 * whether it is FAILED.
 */
package com.veltenia.cast.events;

import java.util.Objects;

public final class QuickCastPlaybackEvent implements QuickCastEvent {
  private final QuickCastEventContext context;
  private final QuickCastPlaybackState state;
  private final QuickCastTerminalReason terminalReason;
  private final QuickCastError error;

  public QuickCastPlaybackEvent(
    QuickCastEventContext context,
    QuickCastPlaybackState state,
    QuickCastTerminalReason terminalReason,
    QuickCastError error
  ) {
    this.context = Objects.requireNonNull(context, "context");
    this.state = Objects.requireNonNull(state, "state");
    this.terminalReason = terminalReason;
    this.error = error;
    if (context.getScope() != QuickCastEventScope.PLAYBACK) {
      throw new IllegalArgumentException("playback event requires PLAYBACK context");
    }
    QuickCastEventOutcome.validate(
        state.isTerminal(),
        state == QuickCastPlaybackState.FAILED,
        terminalReason,
        error);
    // This rule applies only to playback and sits on top of the shared check: COMPLETED must be
    // reported with the COMPLETED reason, so COMPLETED paired with STOP_REQUESTED or with a null
    // reason throws.
    if (state == QuickCastPlaybackState.COMPLETED
        && terminalReason != QuickCastTerminalReason.COMPLETED) {
      throw new IllegalArgumentException("COMPLETED state requires COMPLETED terminal reason");
    }
  }

  @Override
  public QuickCastEventContext getContext() {
    return context;
  }

  public QuickCastPlaybackState getState() {
    return state;
  }

  public QuickCastTerminalReason getTerminalReason() {
    return terminalReason;
  }

  public QuickCastError getError() {
    return error;
  }

  @Override
  public boolean equals(Object value) {
    if (this == value) return true;
    if (!(value instanceof QuickCastPlaybackEvent)) return false;
    QuickCastPlaybackEvent other = (QuickCastPlaybackEvent) value;
    // Enums compare by identity, while error may be null and so goes through Objects.equals.
    return context.equals(other.context)
      && state == other.state
      && terminalReason == other.terminalReason
      && Objects.equals(error, other.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(context, state, terminalReason, error);
  }

  @Override
  public String toString() {
    // Only the event sequence is taken from the context, not the whole context.
    return "QuickCastPlaybackEvent{"
      + "state=" + state
      + ", terminalReason=" + terminalReason
      + ", error=" + error
      + ", eventSequence=" + context.getEventSequence()
      + "}";
  }
}
