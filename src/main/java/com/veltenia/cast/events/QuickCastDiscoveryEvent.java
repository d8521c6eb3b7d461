package com.veltenia.cast.events;

import java.util.Objects;

/**
 * Immutable discovery-scope state event. Like receiver events, no extra rule ties a particular
 * state to a particular terminal reason.
 */
public final class QuickCastDiscoveryEvent implements QuickCastEvent {
    private final QuickCastEventContext context;
    private final QuickCastDiscoveryState state;
    private final QuickCastTerminalReason terminalReason;
    private final QuickCastError error;

    public QuickCastDiscoveryEvent(
            QuickCastEventContext context,
            QuickCastDiscoveryState state,
            QuickCastTerminalReason terminalReason,
            QuickCastError error) {
        this.context = Objects.requireNonNull(context, "context");
        this.state = Objects.requireNonNull(state, "state");
        this.terminalReason = terminalReason;
        this.error = error;
        if (context.getScope() != QuickCastEventScope.DISCOVERY) {
            throw new IllegalArgumentException("discovery event requires DISCOVERY context");
        }
        QuickCastEventOutcome.validate(
                state.isTerminal(),
                state == QuickCastDiscoveryState.FAILED,
                terminalReason,
                error);
    }

    @Override
    public QuickCastEventContext getContext() {
        return context;
    }

    public QuickCastDiscoveryState getState() {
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
        if (!(value instanceof QuickCastDiscoveryEvent)) return false;
        QuickCastDiscoveryEvent other = (QuickCastDiscoveryEvent) value;
        // error may be null, hence Objects.equals. The enums compare by identity.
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
        // Only the context's event sequence is printed, not the whole context.
        return "QuickCastDiscoveryEvent{"
                + "state=" + state
                + ", terminalReason=" + terminalReason
                + ", error=" + error
                + ", eventSequence=" + context.getEventSequence()
                + "}";
    }
}
