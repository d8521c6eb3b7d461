/*
 * Checks that an event's terminal flag, failed flag, terminal reason and error agree: a reason
 * exactly when terminal, an error exactly when failed, and FAILURE as the reason exactly when
 * failed.
 */
package com.veltenia.cast.events;

final class QuickCastEventOutcome {
    private QuickCastEventOutcome() {}
    /**
     * A failed event must also be terminal. With terminal false the reason must be null, and a
     * null reason then fails the FAILURE check.
     */
    static void validate(boolean terminal, boolean failed,
                         QuickCastTerminalReason reason, QuickCastError error) {
        if (terminal != (reason != null)) {
            throw new IllegalArgumentException("terminal events require one reason and non-terminal events forbid it");
        }
        if (failed != (error != null)) {
            throw new IllegalArgumentException("failed events require one typed error and other states forbid it");
        }
        if (failed && reason != QuickCastTerminalReason.FAILURE) {
            throw new IllegalArgumentException("failed events require FAILURE terminal reason");
        }
        if (!failed && reason == QuickCastTerminalReason.FAILURE) {
            throw new IllegalArgumentException("FAILURE terminal reason requires a failed state");
        }
    }
}
