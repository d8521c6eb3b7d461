/*
 * Reports a failed operation as an unchecked exception whose message names the operation and its
 * status code, with a readable label for four Status codes.
 */
package com.veltenia.cast.dlna;

/** Exception carrying a DLNA status code. */
public final class QuickCastDlnaException extends IllegalStateException {
    private final int status;

    QuickCastDlnaException(int status, String operation) {
        super(operation + " failed with DLNA status " + status + statusLabel(status));
        this.status = status;
    }

    /**
     * e.g. status 7 and operation "bind" give "bind failed with DLNA status 7 (BIND_CONFLICT)";
     * any other code gets no label.
     */
    private static String statusLabel(int status) {
        if (status == QuickCastDlnaConstants.Status.FEATURE_NOT_COMPILED) return " (FEATURE_NOT_COMPILED)";
        if (status == QuickCastDlnaConstants.Status.PROTOCOL_NOT_COMPILED) return " (PROTOCOL_NOT_COMPILED)";
        if (status == QuickCastDlnaConstants.Status.BIND_CONFLICT) return " (BIND_CONFLICT)";
        if (status == QuickCastDlnaConstants.Status.CONFLICT) return " (CONFLICT)";
        return "";
    }

    public int getStatus() {
        return status;
    }
}
