/*
 * Status values a diagnostics snapshot reports; snapshots start IDLE and store UNKNOWN for null.
 */
package com.veltenia.cast.diagnostics;

public enum QuickCastCommonDiagnosticsStatus {
    UNKNOWN,
    IDLE,
    READY,
    RUNNING,
    DEGRADED,
    RECOVERING,
    BLOCKED,
    ERROR,
    STOPPED,
    DISABLED;
}
