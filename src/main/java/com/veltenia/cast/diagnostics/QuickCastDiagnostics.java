/*
 * Keeps an in-memory diagnostic event log for casting and writes it out as a zip file. Every
 * public record or note method funnels into record, which stamps the event with a sequence number,
 * wall-clock time and monotonic time. It then appends the event to a bounded deque shared under
 * LOCK, dropping the oldest entry when the deque is full. Side and protocol strings are normalized
 * to a small fixed set before storage. export takes a snapshot of the deque and writes
 * manifest.json plus timeline.jsonl into a zip under the cache directory. initialize and clear set
 * the timestamps that the manifest reports.
 */
package com.veltenia.cast.diagnostics;

import android.content.Context;
import android.os.SystemClock;

import com.veltenia.cast.QuickCast;
import com.veltenia.cast.QuickCastCapabilities;
import com.veltenia.cast.QuickCastCapabilityStatus;
import com.veltenia.cast.QuickCastCompiledCapabilities;
import com.veltenia.cast.QuickCastDiagnosticEventRecord;
import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastRuntimeStatusCode;
import com.veltenia.cast.internal.QuickCastCharsets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuickCastDiagnostics {
    /**
     * Source tags stored on each event: recordSdkEvent always uses SOURCE_SDK, recordNativeEvent
     * SOURCE_NATIVE and recordAppEvent SOURCE_APP.
     */
    public static final String SOURCE_SDK = "sdk";
    public static final String SOURCE_NATIVE = "native";
    public static final String SOURCE_APP = "app";

    /**
     * Accepted side values; normalizeSide maps any other input, including null, to SIDE_UNKNOWN.
     */
    public static final String SIDE_SENDER = "sender";
    public static final String SIDE_RECEIVER = "receiver";
    public static final String SIDE_APP = "app";
    public static final String SIDE_UNKNOWN = "unknown";

    /**
     * Capacity of the ring buffer; once it holds this many events, each new one evicts the oldest.
     */
    private static final int MAX_EVENTS = 1024;
    /**
     * Guards EVENTS, nextSequence, the initialization timestamps and diagnosticsContext.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<QuickCastDiagnosticEventRecord> EVENTS =
            new ArrayDeque<>(MAX_EVENTS);

    /**
     * Set once by the first initialize call and never cleared, so later calls keep the first
     * timestamps; clear still resets those timestamps.
     */
    private static boolean initialized;
    /**
     * Next sequence number to hand out; starts at 1 and clear sets it back to 1, so numbers are
     * unique only within one clear-to-clear span.
     */
    private static long nextSequence = 1L;
    /**
     * Both timestamps are reported in the manifest; the wall value uses System.currentTimeMillis
     * and the mono value uses SystemClock.elapsedRealtime, which keeps counting across deep sleep.
     */
    private static long initializedAtWallMs;
    private static long initializedAtMonoMs;
    /**
     * Held only to supply the package name for the manifest; it stays null, and the name stays
     * empty, until initialize, updateContext or export supplies a context.
     */
    private static Context diagnosticsContext;

    private QuickCastDiagnostics() {
    }

    /**
     * Can be called repeatedly: timestamps are set only on the first call, a non-null context
     * replaces the stored one on every call, and a diagnostics_init event is recorded on every
     * call, not just the first.
     */
    public static void initialize(Context context) {
        synchronized (LOCK) {
            if (!initialized) {
                initialized = true;
                initializedAtWallMs = System.currentTimeMillis();
                initializedAtMonoMs = SystemClock.elapsedRealtime();
            }
            if (context != null) {
                diagnosticsContext = normalizeContext(context);
            }
        }
        recordSdkEvent(
                SIDE_APP,
                "runtime",
                "",
                "diagnostics_init",
                "sdk.initialize",
                "ok",
                0L,
                "",
                "info",
                "diagnostics initialized",
                buildExt(
                        "sdk_version", QuickCast.getSdkDisplayVersion(),
                        "sdk_build_label", "1.0.0-20261111T125511Z-d9c8fc420674-dirty",
                        "sdk_build_time_utc", "20261111T125511Z",
                        "sdk_build_git_sha", "d9c8fc420674",
                        "sdk_build_dirty", String.valueOf(true)
                )
        );
    }

    /**
     * Records a receiver session_started event; a negative startMs is clamped, so -5 is stored as
     * "0" in the ext JSON.
     */
    public static void noteReceiverSessionStarted(int protocol, String sessionId, long startMs) {
        recordSdkEvent(
                SIDE_RECEIVER,
                protocolId(protocol),
                sessionId,
                "session_started",
                "receiver.session.start",
                "ok",
                0L,
                "",
                "info",
                "receiver session started",
                buildExt(
                        "started_at_wall_ms", String.valueOf(Math.max(0L, startMs))
                )
        );
    }

    /**
     * Same event shape as a session start but with code session_identity, for when an already
     * running session's id or start time is reported again.
     */
    public static void noteReceiverSessionIdentity(int protocol, String sessionId, long startMs) {
        recordSdkEvent(
                SIDE_RECEIVER,
                protocolId(protocol),
                sessionId,
                "session_identity",
                "receiver.session.identity",
                "ok",
                0L,
                "",
                "info",
                "receiver session identity updated",
                buildExt(
                        "started_at_wall_ms", String.valueOf(Math.max(0L, startMs))
                )
        );
    }

    /**
     * Passes an empty session id, so record leaves this event's trace id empty; latency -1L
     * matches the other non-timed events here.
     */
    public static void noteReceiverSessionStopped(int protocol) {
        recordSdkEvent(
                SIDE_RECEIVER,
                protocolId(protocol),
                "",
                "session_stopped",
                "receiver.session.stop",
                "ok",
                -1L,
                "",
                "info",
                "receiver session stopped",
                ""
        );
    }

    public static void noteDiscoverySessionStarted(String sessionId, long startMs) {
        recordSdkEvent(
                SIDE_SENDER,
                "discovery",
                sessionId,
                "session_started",
                "discovery.session.start",
                "ok",
                0L,
                "",
                "info",
                "discovery session started",
                buildExt(
                        "started_at_wall_ms", String.valueOf(Math.max(0L, startMs))
                )
        );
    }

    public static void noteDiscoverySessionStopped() {
        recordSdkEvent(
                SIDE_SENDER,
                "discovery",
                "",
                "session_stopped",
                "discovery.session.stop",
                "ok",
                -1L,
                "",
                "info",
                "discovery session stopped",
                ""
        );
    }

    /**
     * Result comes from the running flag, and severity becomes warning for any nonzero code; for
     * example, running=false with code 3 gives result "stopped" and severity "warning".
     */
    public static void recordReceiverState(
            int protocol,
            boolean running,
            int code,
            String sessionId,
            long elapsedMs,
            String message
    ) {
        recordSdkEvent(
                SIDE_RECEIVER,
                protocolId(protocol),
                sessionId,
                "receiver_state",
                "receiver.state",
                running ? "running" : "stopped",
                elapsedMs,
                "",
                code == QuickCastRuntimeStatusCode.CODE_OK ? "info" : "warning",
                safe(message),
                buildExt("code", String.valueOf(code))
        );
    }

    /**
     * Mirrors recordReceiverState for the sender side, with the protocol fixed to discovery rather
     * than derived from a protocol number.
     */
    public static void recordDiscoveryState(
            boolean running,
            int code,
            String sessionId,
            long elapsedMs,
            String message
    ) {
        recordSdkEvent(
                SIDE_SENDER,
                "discovery",
                sessionId,
                "discovery_state",
                "discovery.state",
                running ? "running" : "stopped",
                elapsedMs,
                "",
                code == QuickCastRuntimeStatusCode.CODE_OK ? "info" : "warning",
                safe(message),
                buildExt("code", String.valueOf(code))
        );
    }

    public static void recordDiscoveryDeviceFound(
            int protocol,
            String name,
            String host,
            int port,
            String source,
            String meta
    ) {
        // Port is appended only when positive: host h with port 8080 gives "h:8080", port 0 gives
        // "h", and a null host with port 80 gives ":80".
        String peer = safe(host) + (port > 0 ? ":" + port : "");
        // The protocol name from protocolId is later normalized inside recordSdkEvent, so any name
        // other than dlna, discovery or runtime is stored as "unknown".
        recordSdkEvent(
                SIDE_SENDER,
                protocolId(protocol),
                "",
                "device_found",
                "discovery.device",
                "ok",
                -1L,
                peer,
                "info",
                safe(name),
                buildExt(
                        "source", safe(source),
                        "meta", safe(meta)
                )
        );
    }

    /**
     * Native events are always tagged as receiver side with result ok; the integer severity is
     * bucketed by severityFromCode, and ext stays empty.
     */
    public static void recordNativeEvent(
            int severity,
            String protocol,
            String stage,
            String sessionId,
            String message
    ) {
        record(
                SOURCE_NATIVE,
                SIDE_RECEIVER,
                normalizeProtocol(protocol),
                sessionId,
                "native_event",
                safe(stage),
                "ok",
                -1L,
                "",
                severityFromCode(severity),
                safe(message),
                ""
        );
    }

    /**
     * Public entry for SDK events; it normalizes side and protocol, turns null strings into empty
     * ones, and defaults an empty result to "ok" and an empty severity to "info". Any other
     * non-empty severity text is stored unchanged.
     */
    public static void recordSdkEvent(
            String side,
            String protocol,
            String sessionId,
            String eventCode,
            String stage,
            String result,
            long latencyMs,
            String peer,
            String severity,
            String message,
            String ext
    ) {
        record(
                SOURCE_SDK,
                normalizeSide(side),
                normalizeProtocol(protocol),
                sessionId,
                safe(eventCode),
                safe(stage),
                safeOrDefault(result, "ok"),
                latencyMs,
                safe(peer),
                safeOrDefault(severity, "info"),
                safe(message),
                safe(ext)
        );
    }

    /**
     * App events get no latency (-1L) and no peer, and severity is always "info" regardless of the
     * result.
     */
    public static void recordAppEvent(
            String side,
            String protocol,
            String sessionId,
            String eventCode,
            String stage,
            String result,
            String message,
            String ext
    ) {
        record(
                SOURCE_APP,
                normalizeSide(side),
                normalizeProtocol(protocol),
                sessionId,
                safe(eventCode),
                safe(stage),
                safeOrDefault(result, "ok"),
                -1L,
                "",
                "info",
                safe(message),
                safe(ext)
        );
    }

    /**
     * Convenience overload that records the event with an empty session id, so it never gets a
     * trace id.
     */
    public static void recordAppEvent(
            String side,
            String protocol,
            String eventCode,
            String stage,
            String result,
            String message,
            String ext
    ) {
        recordAppEvent(side, protocol, "", eventCode, stage, result, message, ext);
    }

    /**
     * Builds the trace id from the raw protocolId name without normalizeProtocol, and returns an
     * empty string when the session id is null or empty; protocol name p with session "abc" gives
     * "p-abc".
     */
    public static String getReceiverTraceId(int protocol, String sessionId) {
        String normalizedSessionId = safe(sessionId);
        return normalizedSessionId.isEmpty()
                ? ""
                : protocolId(protocol) + "-" + normalizedSessionId;
    }

    /**
     * Never exceeds MAX_EVENTS, because record evicts before adding.
     */
    public static int getBufferedEventCount() {
        synchronized (LOCK) {
            return EVENTS.size();
        }
    }

    public static int getBufferedEventCapacity() {
        return MAX_EVENTS;
    }

    /**
     * Copies the deque into a new list while holding LOCK, so events recorded later do not appear
     * in the returned list, and the list cannot be modified.
     */
    public static List<QuickCastDiagnosticEventRecord> getBufferedEventSnapshot() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(EVENTS));
        }
    }

    /**
     * Resets the buffer, sequence numbering and manifest timestamps, but leaves initialized and
     * the stored context untouched.
     */
    public static void clear() {
        synchronized (LOCK) {
            EVENTS.clear();
            nextSequence = 1L;
            initializedAtWallMs = System.currentTimeMillis();
            initializedAtMonoMs = SystemClock.elapsedRealtime();
        }
    }

    public static void updateContext(Context context) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            diagnosticsContext = normalizeContext(context);
        }
    }

    /**
     * Writes the zip into cacheDir/cast-diagnostics and returns it; context must be non-null,
     * since normalizeContext calls a method on it. Throws IOException if the directory cannot be
     * created or writing fails.
     */
    public static File export(Context context, String label) throws IOException {
        Context target = normalizeContext(context);
        updateContext(target);
        // The snapshot is taken before any file work, so events recorded during the export,
        // including its own diagnostics_exported event, land only in later exports.
        List<QuickCastDiagnosticEventRecord> snapshot = getBufferedEventSnapshot();
        File outputDir = new File(target.getCacheDir(), "cast-diagnostics");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IOException("failed to create diagnostics dir: " + outputDir.getAbsolutePath());
        }

        String safeLabel = safeFileSegment(label);
        // Example: label " run 1 " trims to "run 1" and becomes
        // "quickcast-diagnostics-<millis>-run_1.zip"; an empty or null label omits the suffix.
        String fileName = "quickcast-diagnostics-"
                + System.currentTimeMillis()
                + (safeLabel.isEmpty() ? "" : "-" + safeLabel)
                + ".zip";
        File output = new File(outputDir, fileName);

        // try-with-resources finishes and closes the zip stream and the file stream, even when an
        // entry write throws.
        try (ZipOutputStream zip = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(output)))) {
            writeZipEntry(zip, "manifest.json", buildManifestJson(snapshot).toString());
            writeZipEntry(
                    zip,
                    "timeline.jsonl",
                    buildTimelineJsonl(snapshot)
            );
        }

        // Recorded only after the zip is closed, so a failed export records nothing; the peer
        // field carries the absolute file path.
        recordSdkEvent(
                SIDE_APP,
                "runtime",
                "",
                "diagnostics_exported",
                "diagnostics.export",
                "ok",
                0L,
                output.getAbsolutePath(),
                "info",
                "diagnostics exported",
                buildExt("file", output.getName())
        );
        return output;
    }

    /**
     * The timestamps are taken before LOCK is acquired. The sequence number is taken under the same
     * hold of LOCK as the insert, so the buffer stays in sequence order and a clear drops every
     * event numbered before it. The insert evicts the head when the deque is at MAX_EVENTS, so the
     * buffer always holds the newest events.
     */
    private static void record(
            String source,
            String side,
            String protocol,
            String sessionId,
            String eventCode,
            String stage,
            String result,
            long latencyMs,
            String peer,
            String severity,
            String message,
            String ext
    ) {
        long nowWall = System.currentTimeMillis();
        long nowMono = SystemClock.elapsedRealtime();
        synchronized (LOCK) {
            QuickCastDiagnosticEventRecord event = new QuickCastDiagnosticEventRecord(
                    nextSequenceValue(),
                    nowWall,
                    nowMono,
                    source,
                    side,
                    protocol,
                    sessionId,
                    traceId(protocol, sessionId),
                    eventCode,
                    stage,
                    result,
                    latencyMs,
                    peer,
                    severity,
                    message,
                    ext
            );
            ArrayDeque<QuickCastDiagnosticEventRecord> deque = EVENTS;
            // Example: with no clear in between, adding the 1025th event removes the event with
            // sequence 1.
            if (deque.size() >= MAX_EVENTS) {
                deque.removeFirst();
            }
            deque.addLast(event);
        }
    }

    /**
     * Post-increment returns the current value and then advances, so the first call after clear
     * returns 1.
     */
    private static long nextSequenceValue() {
        synchronized (LOCK) {
            return nextSequence++;
        }
    }

    /**
     * Prefers the application context and falls back to the given context when
     * getApplicationContext returns null.
     */
    private static Context normalizeContext(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    private static String protocolId(int protocol) {
        return QuickCastProtocol.toName(protocol);
    }

    /**
     * Trims and lowercases before matching: " DLNA " becomes "dlna", null or blank gives "", and
     * any other value such as "foo" becomes "unknown".
     */
    private static String normalizeProtocol(String protocol) {
        String normalized = safe(protocol).trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) {
            return "";
        }
        if ("dlna".equals(normalized)
                || "discovery".equals(normalized)
                || "runtime".equals(normalized)) {
            return normalized;
        }
        return "unknown";
    }

    /**
     * Example: " Sender" becomes "sender", while null or "peer" becomes "unknown".
     */
    private static String normalizeSide(String side) {
        String normalized = safe(side).trim().toLowerCase(Locale.US);
        if (SIDE_RECEIVER.equals(normalized)
                || SIDE_SENDER.equals(normalized)
                || SIDE_APP.equals(normalized)) {
            return normalized;
        }
        return SIDE_UNKNOWN;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Treats null and empty the same: both give the fallback, while a blank string such as " " is
     * kept.
     */
    private static String safeOrDefault(String value, String fallback) {
        String normalized = safe(value);
        return normalized.isEmpty() ? fallback : normalized;
    }

    /**
     * Buckets the numeric level: 5 and above give error, 3 or 4 give warning, and everything
     * lower, including negatives, gives info.
     */
    private static String severityFromCode(int severity) {
        if (severity >= 5) {
            return "error";
        }
        if (severity >= 3) {
            return "warning";
        }
        return "info";
    }

    /**
     * Requires both an already normalized protocol and a session id; protocol "dlna" with session
     * "abc" gives "dlna-abc", and either part empty gives "".
     */
    private static String traceId(String protocol, String sessionId) {
        String normalizedSessionId = safe(sessionId);
        return protocol.isEmpty() || normalizedSessionId.isEmpty()
                ? ""
                : protocol + "-" + normalizedSessionId;
    }

    /**
     * Every exception is swallowed, so a failing put leaves the manifest with only the keys
     * written before it.
     */
    private static JSONObject buildManifestJson(List<QuickCastDiagnosticEventRecord> snapshot) {
        JSONObject object = new JSONObject();
        long wallMs;
        long monoMs;
        Context context;
        synchronized (LOCK) {
            wallMs = initializedAtWallMs;
            monoMs = initializedAtMonoMs;
            context = diagnosticsContext;
        }
        try {
            object.put("sdk_version", QuickCast.getSdkDisplayVersion());
            object.put("event_count", snapshot.size());
            object.put("initialized_at_wall_ms", wallMs);
            object.put("initialized_at_mono_ms", monoMs);
            object.put("package_name", context != null ? context.getPackageName() : "");
            object.put("compiled_capabilities", buildCompiledCapabilitiesJson());
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Builds the capability section from QuickCastCapabilities.getCompiled(); as in the manifest,
     * an exception stops filling at that point and the partial object is still returned.
     */
    private static JSONObject buildCompiledCapabilitiesJson() {
        QuickCastCompiledCapabilities snapshot = QuickCastCapabilities.getCompiled();
        JSONObject object = new JSONObject();
        JSONObject shared = new JSONObject();
        JSONObject protocolStatuses = new JSONObject();
        JSONObject featureStatuses = new JSONObject();
        try {
            object.put("schema_version", snapshot.getSchemaVersion());
            object.put("defaults_version", snapshot.getDefaultsVersion());
            object.put("config_id", snapshot.getConfigId());
            object.put("profile", snapshot.getProfile());
            object.put("api_contract", snapshot.getApiContract());
            object.put("config_fingerprint", snapshot.getConfigFingerprint());
            object.put("compiled_protocols", new JSONArray(snapshot.getCompiledProtocols()));
            object.put("compiled_features", new JSONArray(snapshot.getCompiledFeatures()));
            object.put("min_sdk", snapshot.getMinSdk());
            object.put("host_only", snapshot.isHostOnly());

            shared.put("playback_backend", snapshot.getSharedRuntime().getPlaybackBackend());
            shared.put("renderer_backend", snapshot.getSharedRuntime().getRendererBackend());
            shared.put("android_mdns_backend", snapshot.getSharedRuntime().getAndroidMdnsBackend());
            shared.put("gstreamer_compiled", snapshot.getSharedRuntime().isGstreamerCompiled());
            shared.put("abis", new JSONArray(snapshot.getSharedRuntime().getAbis()));
            object.put("shared_runtime", shared);

            // One status object per known protocol id and feature id, each keyed by that id.
            for (String protocol : snapshot.getKnownProtocolIds()) {
                protocolStatuses.put(protocol, buildCapabilityStatusJson(snapshot.getProtocolStatus(protocol)));
            }
            for (String feature : snapshot.getKnownFeatureIds()) {
                featureStatuses.put(feature, buildCapabilityStatusJson(snapshot.getFeatureStatus(feature)));
            }
            object.put("protocol_statuses", protocolStatuses);
            object.put("feature_statuses", featureStatuses);
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Exceptions propagate to the caller, so one failing status ends the whole try block in
     * buildCompiledCapabilitiesJson.
     */
    private static JSONObject buildCapabilityStatusJson(QuickCastCapabilityStatus status) throws Exception {
        return new JSONObject()
                .put("code", status.getCode().getId())
                .put("reason", status.getReason())
                .put("available", status.isAvailable());
    }

    /**
     * Produces JSON Lines output: one object per event in snapshot order, each followed by a
     * newline. An object whose put fails is still written with the fields added before the
     * failure.
     */
    private static String buildTimelineJsonl(List<QuickCastDiagnosticEventRecord> snapshot) {
        StringBuilder builder = new StringBuilder();
        for (QuickCastDiagnosticEventRecord event : snapshot) {
            JSONObject object = new JSONObject();
            try {
                object.put("sequence", event.getSequence());
                object.put("ts_wall_ms", event.getTsWallMs());
                object.put("ts_mono_ms", event.getTsMonoMs());
                object.put("source", event.getSource());
                object.put("side", event.getSide());
                object.put("protocol", event.getProtocol());
                object.put("session_id", event.getSessionId());
                object.put("trace_id", event.getTraceId());
                object.put("event_code", event.getEventCode());
                object.put("stage", event.getStage());
                object.put("result", event.getResult());
                object.put("latency_ms", event.getLatencyMs());
                object.put("peer", event.getPeer());
                object.put("severity", event.getSeverity());
                object.put("message", event.getMessage());
                object.put("ext", event.getExt());
            } catch (Exception ignored) {
            }
            builder.append(object).append('\n');
        }
        return builder.toString();
    }

    /**
     * Each entry is written as UTF-8 and closed before the next putNextEntry.
     */
    private static void writeZipEntry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(QuickCastCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Turns alternating key and value arguments into a JSON object string: ("a","1","b") gives
     * {"a":"1"}, because a trailing key without a value is dropped. Nulls become "", and a
     * repeated key keeps its last value.
     */
    private static String buildExt(String... kvPairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < kvPairs.length; i += 2) {
            try {
                object.put(safe(kvPairs[i]), safe(kvPairs[i + 1]));
            } catch (Exception ignored) {
            }
        }
        return object.toString();
    }

    /**
     * Trims, then replaces every character outside letters, digits, dot, underscore and hyphen:
     * "my label/1" becomes "my_label_1".
     */
    private static String safeFileSegment(String value) {
        String normalized = safe(value).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        return normalized.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
