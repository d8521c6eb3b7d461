package com.veltenia.cast;

import com.veltenia.cast.events.QuickCastError;

/**
 * Thrown when a discovery start is rejected.
 */
public final class QuickCastDiscoveryStartException extends IllegalStateException {
    private final QuickCastError error;

    /**
     * The error is null when the run's record holds none: a concurrent stop ended the run before
     * the start could record its failure.
     */
    public QuickCastDiscoveryStartException(QuickCastError error) {
        super("Discovery start rejected: " + (error == null ? "stopped" : error.getCode()));
        this.error = error;
    }

    /** The run's error, or null when a concurrent stop ended the run first. */
    public QuickCastError getError() {
        return error;
    }
}
