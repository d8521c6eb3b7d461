/*
 * Immutable receiver event holding a RECEIVER-scoped context, a receiver state and a nullable
 * terminal reason and error, all checked in the constructor. QuickCastEventOutcome.validate
 * decides whether the reason and error fit, based on the state's terminal flag and on whether it
 * is FAILED. Unlike playback events, there is no extra rule tied to a particular reason.
 */
package com.veltenia.cast.events;

import java.util.Objects;

public final class QuickCastReceiverEvent implements QuickCastEvent {
  private final QuickCastEventContext context;
  private final QuickCastReceiverState state;
  private final QuickCastTerminalReason terminalReason;
  private final QuickCastError error;

  public QuickCastReceiverEvent(
    QuickCastEventContext context,
    QuickCastReceiverState state,
    QuickCastTerminalReason terminalReason,
    QuickCastError error
  ) {
    this.context = Objects.requireNonNull(context, "context");
    this.state = Objects.requireNonNull(state, "state");
    this.terminalReason = terminalReason;
    this.error = error;
    // A context from another scope, such as PLAYBACK, throws IllegalArgumentException before the
    // outcome check runs.
    if (context.getScope() != QuickCastEventScope.RECEIVER) {
      throw new IllegalArgumentException("receiver event requires RECEIVER context");
    }
    QuickCastEventOutcome.validate(
        state.isTerminal(),
        state == QuickCastReceiverState.FAILED,
        terminalReason,
        error);
  }

  @Override
  public QuickCastEventContext getContext() {
    return context;
  }

  public QuickCastReceiverState getState() {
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
    if (!(value instanceof QuickCastReceiverEvent)) return false;
    QuickCastReceiverEvent other = (QuickCastReceiverEvent) value;
    // Equality covers every field, including the full context; error may be null, so it goes
    // through Objects.equals while enums compare by identity.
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
    return "QuickCastReceiverEvent{"
      + "state=" + state
      + ", terminalReason=" + terminalReason
      + ", error=" + error
      + ", eventSequence=" + context.getEventSequence()
      + "}";
  }
}
