/*
 * Immutable session event pairing a SESSION-scoped context with a session state and a nullable
 * terminal reason and error. The constructor rejects a null context or state and a context of any
 * other scope. It also rejects any reason-and-error combination that
 * QuickCastEventOutcome.validate refuses for the given terminal and FAILED flags.
 */
package com.veltenia.cast.events;

import java.util.Objects;

public final class QuickCastSessionEvent implements QuickCastEvent {
  private final QuickCastEventContext context;
  private final QuickCastSessionState state;
  private final QuickCastTerminalReason terminalReason;
  private final QuickCastError error;

  public QuickCastSessionEvent(
    QuickCastEventContext context,
    QuickCastSessionState state,
    QuickCastTerminalReason terminalReason,
    QuickCastError error
  ) {
    this.context = Objects.requireNonNull(context, "context");
    this.state = Objects.requireNonNull(state, "state");
    this.terminalReason = terminalReason;
    this.error = error;
    // The scope is checked only after the null checks, so getScope is never called on null.
    if (context.getScope() != QuickCastEventScope.SESSION) {
      throw new IllegalArgumentException("session event requires SESSION context");
    }
    QuickCastEventOutcome.validate(
        state.isTerminal(),
        state == QuickCastSessionState.FAILED,
        terminalReason,
        error);
  }

  @Override
  public QuickCastEventContext getContext() {
    return context;
  }

  public QuickCastSessionState getState() {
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
    if (!(value instanceof QuickCastSessionEvent)) return false;
    QuickCastSessionEvent other = (QuickCastSessionEvent) value;
    return context.equals(other.context)
      && state == other.state
      && terminalReason == other.terminalReason
      && Objects.equals(error, other.error);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal events produce equal hash codes.
    return Objects.hash(context, state, terminalReason, error);
  }

  @Override
  public String toString() {
    // Shows the context only by its event sequence, which keeps the string short.
    return "QuickCastSessionEvent{"
      + "state=" + state
      + ", terminalReason=" + terminalReason
      + ", error=" + error
      + ", eventSequence=" + context.getEventSequence()
      + "}";
  }
}
