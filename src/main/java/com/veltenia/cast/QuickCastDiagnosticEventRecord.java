/*
 * Immutable value object for one event: the constructor takes sixteen values, the three longs plus
 * latency stored unchanged and each string passed through safe, and the getters hand them back
 * without further work, so a record cannot change once built.
 */
package com.veltenia.cast;

/**
 * One diagnostic event as kept in the diagnostics ring buffer and written to timeline.jsonl.
 * Null strings are stored as "", so every field is present in the exported JSON.
 */
public final class QuickCastDiagnosticEventRecord {
    private final long sequence;
    private final long tsWallMs;
    private final long tsMonoMs;
    private final String source;
    private final String side;
    private final String protocol;
    private final String sessionId;
    private final String traceId;
    private final String eventCode;
    private final String stage;
    private final String result;
    /**
     * Stored as passed with no range check, so the untimed marker -1 must be supplied by whoever
     * builds the record; any other negative value would be kept too.
     */
    private final long latencyMs;
    private final String peer;
    private final String severity;
    private final String message;
    /**
     * Not parsed or checked here: a string that is not a JSON object is kept as is, and only null
     * is turned into "".
     */
    private final String ext;

    public QuickCastDiagnosticEventRecord(
            long sequence,
            long tsWallMs,
            long tsMonoMs,
            String source,
            String side,
            String protocol,
            String sessionId,
            String traceId,
            String eventCode,
            String stage,
            String result,
            long latencyMs,
            String peer,
            String severity,
            String message,
            String ext) {
        // Long fields need no substitute value, so they are copied directly, while every String
        // parameter below goes through safe.
        this.sequence = sequence;
        this.tsWallMs = tsWallMs;
        this.tsMonoMs = tsMonoMs;
        this.source = safe(source);
        this.side = safe(side);
        this.protocol = safe(protocol);
        this.sessionId = safe(sessionId);
        this.traceId = safe(traceId);
        this.eventCode = safe(eventCode);
        this.stage = safe(stage);
        this.result = safe(result);
        this.latencyMs = latencyMs;
        this.peer = safe(peer);
        this.severity = safe(severity);
        this.message = safe(message);
        this.ext = safe(ext);
    }

    public long getSequence() {
        return sequence;
    }

    public long getTsWallMs() {
        return tsWallMs;
    }

    public long getTsMonoMs() {
        return tsMonoMs;
    }

    public String getSource() {
        return source;
    }

    public String getSide() {
        return side;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getStage() {
        return stage;
    }

    public String getResult() {
        return result;
    }

    /**
     * -1 when the event is not timed.
     */
    public long getLatencyMs() {
        return latencyMs;
    }

    public String getPeer() {
        return peer;
    }

    public String getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A JSON object string with extra fields, or "".
     */
    public String getExt() {
        return ext;
    }

    /**
     * Returns a non-null value unchanged, so a null and an empty argument both end as "", and
     * after construction the two cases can no longer be told apart.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
