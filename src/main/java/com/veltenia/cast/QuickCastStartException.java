/*
 * Exception carrying the protocol and error of a rejected receiver start. As an
 * IllegalStateException it is unchecked, and its message ends with the error's code.
 */
package com.veltenia.cast;

import com.veltenia.cast.events.QuickCastError;

import java.util.Objects;

/**
 * Thrown when a receiver start is rejected.
 */
public final class QuickCastStartException extends IllegalStateException {
    private final QuickCastProtocol.Value protocol;
    private final QuickCastError error;

    public QuickCastStartException(
            QuickCastProtocol.Value protocol,
            QuickCastError error) {
        // The error null check runs inside the super call, so a null error fails before the
        // protocol is checked.
        super("Receiver start rejected: " + Objects.requireNonNull(error, "error").getCode());
        this.protocol = Objects.requireNonNull(protocol, "protocol");
        this.error = error;
    }

    public QuickCastProtocol.Value getProtocol() {
        return protocol;
    }

    public QuickCastError getError() {
        return error;
    }
}
