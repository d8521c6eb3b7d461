/*
 * Areas a diagnostics summary can blame; summaries start at NONE and store UNKNOWN for null.
 */
package com.veltenia.cast.diagnostics;

public enum QuickCastCommonDiagnosticsSuspectArea {
    NONE,
    NETWORK,
    DISCOVERY,
    CONTROL,
    TRANSPORT,
    MEDIA_STREAM,
    PERMISSION,
    SYSTEM,
    UNKNOWN;
}
