/*
 * Runs repeated DLNA discovery on a background thread and sends each newly found endpoint, plus
 * status text, to one callback. start checks the requested config against the build flag, bumps a
 * generation counter, clears the dedupe map and schedules probeDlna. Each probe calls the native
 * prober, parses the JSON array it returns and passes every endpoint to emitEndpoint, which drops
 * results from an old generation and duplicates. stop shuts the executor down and bumps the
 * generation again, so a probe still in flight stops emitting. Diagnostics events are recorded for
 * start, stop, every probe outcome and parse failures.
 */
package com.veltenia.cast.discovery;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.veltenia.cast.QuickCast;
import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.diagnostics.QuickCastDiagnostics;
import com.veltenia.cast.internal.QuickCastBuildFlags;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuickCastDiscoveryEngine {

    private static final String TAG = "QuickCastDiscovery";

    private static final int DLNA_SOCKET_TIMEOUT_MS = 1_500;
    /**
     * Kept as a long for the diagnostics text but narrowed to int when passed to the native
     * prober.
     */
    private static final long DLNA_RECEIVE_WINDOW_MS = 1_800;
    private static final long DLNA_PROBE_INTERVAL_SEC = 8;

    /**
     * Every call carries the generation it belongs to, so a receiver can compare it with
     * getGeneration() and ignore events from an earlier run. onStatus is called on the thread that
     * calls start or stop, and onEndpoint on the probe thread.
     */
    public interface Callback {
        void onEndpoint(int generation, DiscoveredEndpoint endpoint);

        void onStatus(int generation, String message);
    }

    /**
     * Immutable snapshot of one endpoint parsed from the native payload; an empty id makes
     * emitEndpoint build its dedupe key from protocol, source, host, port and meta instead.
     */
    public static final class DiscoveredEndpoint {
        public final String id;
        public final int protocol;
        public final String name;
        public final String host;
        public final int port;
        public final String meta;
        public final String source;
        /**
         * Taken from the payload, or the wall-clock time at parse when the payload has none.
         */
        public final long timestampMs;

        DiscoveredEndpoint(
                String id,
                int protocol,
                String name,
                String host,
                int port,
                String meta,
                String source,
                long timestampMs
        ) {
            this.id = id;
            this.protocol = protocol;
            this.name = name;
            this.host = host;
            this.port = port;
            this.meta = meta;
            this.source = source;
            this.timestampMs = timestampMs;
        }
    }

    /**
     * dlnaEnabled and allEnabled both follow the build flag, so DLNA is the only switch here;
     * start applies the flag again even when a caller passes new Config(true).
     */
    public static final class Config {
        public final boolean enableDlna;

        public Config(boolean enableDlna) {
            this.enableDlna = enableDlna;
        }

        public static Config dlnaEnabled() {
            return new Config(QuickCastBuildFlags.isDlnaControlPointCompiled());
        }

        public static Config allEnabled() {
            return dlnaEnabled();
        }

        public boolean hasAnyEnabled() {
            return enableDlna;
        }

        public String summary() {
            return enableDlna ? "DLNA" : "none";
        }
    }

    private final Callback callback;
    /**
     * True between a successful start and the matching stop; compareAndSet on it lets start and
     * stop each take effect only once when they race.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Incremented by every start that gets past the running check and by every stop; e.g. start
     * uses 1, stop reports 1 and then moves to 2, and the next start uses 3.
     */
    private final AtomicInteger generation = new AtomicInteger(0);
    /**
     * Maps a dedupe key to the timestamp of its first report; it is cleared only at start, so an
     * endpoint found on every 8-second probe is reported once per run.
     */
    private final ConcurrentHashMap<String, Long> seen = new ConcurrentHashMap<>();

    /**
     * Set only while running; stop sets it back to null after shutdownNow.
     */
    private ScheduledExecutorService dlnaExecutor;

    public QuickCastDiscoveryEngine(Context context, Callback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getGeneration() {
        return generation.get();
    }

    public void start() {
        start(Config.allEnabled());
    }

    public void start(Config config) {
        // Already running: return without touching the generation.
        if (running.get()) {
            return;
        }
        // Bumped before the feature check, so a start with DLNA disabled still uses up a
        // generation number, and its status message carries that number.
        int gen = generation.incrementAndGet();
        Config requestedConfig = config != null ? config : Config.allEnabled();
        // A null config falls back to allEnabled; DLNA is forced off when the control point is not
        // compiled in, whatever the caller asked for.
        Config normalizedConfig = new Config(requestedConfig.enableDlna && QuickCastBuildFlags.isDlnaControlPointCompiled());
        if (!normalizedConfig.hasAnyEnabled()) {
            callback.onStatus(gen, "Discovery disabled by feature flags");
            return;
        }
        // A second start that raced past the first check loses here and returns, so only one
        // executor is created.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // Cleared before scheduling so the first probe of this run can report again endpoints
        // found in earlier runs.
        seen.clear();
        QuickCastDiagnostics.recordSdkEvent(
            "sender",
            "dlna",
            "",
            "discovery_start",
            "discovery.start",
            "ok",
            -1,
            "",
            "info",
            "discovery engine started",
            buildDiagnosticExt(
                "generation", String.valueOf(gen),
                "summary", normalizedConfig.summary()
            )
        );
        callback.onStatus(gen, "Discovery running: " + normalizedConfig.summary());

        startDlna(gen);
    }

    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // Read before the increment at the end so the stop status carries the number of the run
        // that is ending.
        int gen = generation.get();

        if (dlnaExecutor != null) {
            // Cancels future probes and interrupts a running one; any probe result that still
            // arrives is dropped by isGenerationActive.
            dlnaExecutor.shutdownNow();
            dlnaExecutor = null;
        }
        QuickCastDiagnostics.recordSdkEvent(
            "sender",
            "dlna",
            "",
            "discovery_stop",
            "discovery.stop",
            "ok",
            -1,
            "",
            "info",
            "discovery engine stopped",
            ""
        );
        callback.onStatus(gen, "Discovery stopped");
        // Moves past the stopped run's number so nothing tagged with it counts as active again.
        generation.incrementAndGet();
    }

    private void startDlna(int gen) {
        // A daemon thread, so it alone does not keep the process alive; with a single thread,
        // probes never overlap.
        dlnaExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cast-dlna-probe");
            t.setDaemon(true);
            return t;
        });
        // The first probe runs at once and then one every DLNA_PROBE_INTERVAL_SEC seconds; a probe
        // that runs long delays the next one rather than running beside it.
        dlnaExecutor.scheduleAtFixedRate(
                () -> probeDlna(gen),
                0,
                DLNA_PROBE_INTERVAL_SEC,
                TimeUnit.SECONDS
        );
    }

    private void probeDlna(int gen) {
        // Checked on every run because the task can still fire after stop until shutdownNow takes
        // effect.
        if (!QuickCastBuildFlags.isDlnaControlPointCompiled() || !isGenerationActive(gen)) {
            return;
        }
        long probeStartedAt = SystemClock.elapsedRealtime();
        try {
            // Blocks this thread for the native socket work; the result should be a JSON array
            // string and may be null or empty.
            String payload = QuickCast.dlnaProbeDiscoveryNative(
                    DLNA_SOCKET_TIMEOUT_MS,
                    (int) DLNA_RECEIVE_WINDOW_MS
            );
            emitNativeDlnaEndpoints(gen, payload);
            QuickCastDiagnostics.recordSdkEvent(
                "sender",
                "dlna",
                "",
                "dlna_probe_complete",
                "discovery.dlna.probe",
                getOrEmpty(payload).isEmpty() ? "empty" : "ok",
                Math.max(0, SystemClock.elapsedRealtime() - probeStartedAt),
                "",
                getOrEmpty(payload).isEmpty() ? "warning" : "info",
                "dlna probe completed",
                buildDiagnosticExt(
                    "payload_bytes", String.valueOf(getOrEmpty(payload).length()),
                    "socket_timeout_ms", String.valueOf(DLNA_SOCKET_TIMEOUT_MS),
                    "receive_window_ms", String.valueOf(DLNA_RECEIVE_WINDOW_MS)
                )
            );
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; a
            // throwable escaping the task would end the fixed-rate schedule for good.
            Log.w(TAG, "DLNA probe native binding missing", e);
            recordProbeFailure(probeStartedAt, "dlna_probe_unavailable", e);
        } catch (Exception e) {
            // Catching here keeps the schedule alive, so the next probe runs on time.
            Log.w(TAG, "DLNA probe failed", e);
            recordProbeFailure(probeStartedAt, "dlna_probe_failed", e);
        }
    }

    /**
     * Only the class name of the throwable goes into the event, not its message.
     */
    private void recordProbeFailure(long probeStartedAt, String eventCode, Throwable throwable) {
        QuickCastDiagnostics.recordSdkEvent(
            "sender",
            "dlna",
            "",
            eventCode,
            "discovery.dlna.probe",
            "failed",
            Math.max(0, SystemClock.elapsedRealtime() - probeStartedAt),
            "",
            "warning",
            "dlna probe failed",
            buildDiagnosticExt("error", throwable.getClass().getSimpleName())
        );
    }

    private void emitNativeDlnaEndpoints(int gen, String payload) {
        String normalizedPayload = getOrEmpty(payload);
        // Nothing to emit; probeDlna records this case as "empty".
        if (normalizedPayload.isEmpty()) {
            return;
        }
        try {
            // Malformed JSON throws here and ends in the catch below; the loop reads fields with
            // opt getters, so a bad field becomes a default instead of an error.
            JSONArray items = new JSONArray(normalizedPayload);
            for (int index = 0; index < items.length(); index++) {
                // Entries that are not objects are skipped.
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String host = getOrEmpty(item.optString("host"));
                // An entry without a host is dropped, since host is part of the fallback key.
                if (host.isEmpty()) {
                    continue;
                }
                String source = getOrEmpty(item.optString("source"));
                String meta = getOrEmpty(item.optString("meta"));
                // A missing port becomes 0 and a missing timestamp becomes the current wall-clock
                // time.
                emitEndpoint(gen, new DiscoveredEndpoint(
                        getOrEmpty(item.optString("id")),
                        QuickCastProtocol.DLNA, // DLNA protocol id
                        defaultDlnaName(item.optString("name")),
                        host,
                        item.optInt("port", 0),
                        meta,
                        source,
                        item.optLong("timestampMs", System.currentTimeMillis())
                ));
            }
        } catch (Exception e) {
            Log.w(TAG, "emitNativeDlnaEndpoints failed", e);
            QuickCastDiagnostics.recordSdkEvent(
                "sender",
                "dlna",
                "",
                "dlna_probe_parse_failed",
                "discovery.dlna.parse",
                "failed",
                -1,
                "",
                "warning",
                "dlna discovery payload parse failed",
                buildDiagnosticExt("error", e.getClass().getSimpleName())
            );
        }
    }

    /**
     * A blank or missing name becomes "DLNA Device".
     */
    private String defaultDlnaName(String rawName) {
        String normalizedName = getOrEmpty(rawName);
        return normalizedName.isEmpty() ? "DLNA Device" : normalizedName;
    }

    private void emitEndpoint(int gen, DiscoveredEndpoint endpoint) {
        // Results of a stopped or replaced run are dropped before they reach the seen map.
        if (!isGenerationActive(gen)) {
            return;
        }
        // A payload id takes priority; without one, two entries that differ only in meta still
        // count as different endpoints.
        String key = getOrEmpty(endpoint.id);
        if (key.isEmpty()) {
            key = buildEndpointId(endpoint.protocol, endpoint.source, endpoint.host, endpoint.port, endpoint.meta);
        }
        // putIfAbsent checks and inserts in one atomic step, so when two threads race on the same
        // key, only one of them calls onEndpoint.
        Long prev = seen.putIfAbsent(key, endpoint.timestampMs);
        if (prev != null) {
            return;
        }
        callback.onEndpoint(gen, endpoint);
    }

    private boolean isGenerationActive(int gen) {
        // Both checks are needed: running alone would let a probe from an earlier run emit after a
        // restart.
        return running.get() && generation.get() == gen;
    }

    private static String getOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String buildEndpointId(int protocol, String source, String host, int port, String discriminator) {
        // Fields are trimmed and joined with '|'; e.g. protocol p, source " a ", host "h", port 80
        // and null meta give p + "|a|h|80|".
        return protocol + "|" + getOrEmpty(source).trim() + "|" + getOrEmpty(host).trim() + "|" + port + "|" + getOrEmpty(discriminator).trim();
    }

    private static String buildDiagnosticExt(String... kvPairs) {
        JSONObject object = new JSONObject();
        // Reads the arguments in pairs; an odd trailing key is dropped, e.g. ("k","v","x") gives
        // {"k":"v"}, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < kvPairs.length; i += 2) {
            try {
                object.put(getOrEmpty(kvPairs[i]), getOrEmpty(kvPairs[i + 1]));
            } catch (Exception ignored) {
            }
        }
        return object.toString();
    }
}
