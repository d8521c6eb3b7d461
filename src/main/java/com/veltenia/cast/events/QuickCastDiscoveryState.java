package com.veltenia.cast.events;

/**
 * A discovery run begins STARTING, becomes RUNNING, and passes through STOPPING on a stop
 * request. Only STOPPED and FAILED are terminal; a failure can end the run from any live state.
 */
public enum QuickCastDiscoveryState {
    STARTING(false),
    RUNNING(false),
    STOPPING(false),
    STOPPED(true),
    FAILED(true);

    private final boolean terminal;

    QuickCastDiscoveryState(boolean terminal) {
        this.terminal = terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }
}
