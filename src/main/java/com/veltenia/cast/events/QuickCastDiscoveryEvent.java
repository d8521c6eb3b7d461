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
}
