/*
 * Keeps a live diagnostics snapshot for the DLNA receiver, updated by receiver lifecycle callbacks
 * and native diagnostic events. All changes go to one shared QuickCastCommonDiagnosticsSnapshot
 * under LOCK. Each callback overwrites parts of the session, lifecycle, summary and extra metrics
 * and may change the status. snapshot returns copyOf of that object for DLNA and a fresh empty
 * snapshot for any other protocol. clear and the static initializer restore the shared object to
 * its reset state.
 */
package com.veltenia.cast.diagnostics;

import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.events.QuickCastRuntimeStatusCode;

import org.json.JSONObject;

public final class QuickCastReceiverDiagnostics {
    private static final Object LOCK = new Object();
    /**
     * The single mutable snapshot that every callback writes into; it must only be touched while
     * holding LOCK.
     */
    private static final QuickCastCommonDiagnosticsSnapshot DLNA =
            QuickCastCommonDiagnosticsSnapshot.empty(QuickCastProtocol.Value.DLNA);

    static {
        // Brings the shared snapshot to its reset state when the class is loaded, before any
        // callback can run.
        resetLocked(DLNA);
    }

    private QuickCastReceiverDiagnostics() {
    }

    /**
     * Builds the result under LOCK, so it never sees a half-applied update; for any protocol other
     * than DLNA it returns a fresh empty snapshot instead of the shared state.
     */
    public static QuickCastCommonDiagnosticsSnapshot snapshot(QuickCastProtocol.Value protocol) {
        synchronized (LOCK) {
            if (protocol != QuickCastProtocol.Value.DLNA) {
                return QuickCastCommonDiagnosticsSnapshot.empty(protocol);
            }
            return QuickCastCommonDiagnosticsSnapshot.copyOf(DLNA);
        }
    }

    /**
     * Replaces the session, environment, lifecycle, media and summary sections with new objects,
     * empties the extra metrics, and sets the status back to IDLE.
     */
    public static void clear() {
        synchronized (LOCK) {
            resetLocked(DLNA);
        }
    }

    /**
     * Returns at once for any protocol other than 2. Otherwise it sets the session id and trace
     * id, zeroes both elapsed times, marks the session running and sets status READY.
     */
    public static void onReceiverSessionStarted(int protocol, String sessionId, long startMs) {
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        synchronized (LOCK) {
            QuickCastCommonDiagnosticsSnapshot snapshot = DLNA;
            snapshot.getSession().setSessionId(sessionId);
            snapshot.getSession().setTraceId(QuickCastDiagnostics.getReceiverTraceId(protocol, sessionId));
            snapshot.getSession().setStartedAtElapsedMs(0L);
            snapshot.getSession().setLastUpdatedElapsedMs(0L);
            snapshot.getSession().setRunning(true);
            snapshot.getExtraMetrics().put("receiver.session.started_at_wall_ms", String.valueOf(startMs));
            snapshot.getSummary().setNotes("receiver-session-started");
            snapshot.setStatus(QuickCastCommonDiagnosticsStatus.READY);
        }
    }

    /**
     * Updates the session id, trace id and start metadata without touching the running flag or the
     * status, so the current lifecycle state is kept; a null source is stored as "".
     */
    public static void onReceiverSessionIdentity(int protocol, String sessionId, long startMs, String source) {
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        synchronized (LOCK) {
            QuickCastCommonDiagnosticsSnapshot snapshot = DLNA;
            snapshot.getSession().setSessionId(sessionId);
            snapshot.getSession().setTraceId(QuickCastDiagnostics.getReceiverTraceId(protocol, sessionId));
            snapshot.getSession().setStartedAtElapsedMs(0L);
            snapshot.getSession().setLastUpdatedElapsedMs(0L);
            snapshot.getExtraMetrics().put("receiver.session.identity_source", safe(source));
            snapshot.getExtraMetrics().put("receiver.session.started_at_wall_ms", String.valueOf(startMs));
        }
    }

    /**
     * Keeps the session id and trace id so the stopped session can still be identified; only the
     * running flag, notes and status change.
     */
    public static void onReceiverSessionStopped(int protocol) {
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        synchronized (LOCK) {
            QuickCastCommonDiagnosticsSnapshot snapshot = DLNA;
            snapshot.getSession().setRunning(false);
            snapshot.getSummary().setNotes("receiver-session-stopped");
            snapshot.setStatus(QuickCastCommonDiagnosticsStatus.IDLE);
        }
    }

    /**
     * Overwrites the connection state, lifecycle detail, primary reason and metrics with the same
     * message, after null is mapped to "".
     */
    public static void onReceiverStateChanged(
            int protocol,
            boolean running,
            String message,
            int code,
            String sessionId,
            long elapsedMs
    ) {
        if (protocol != QuickCastProtocol.DLNA) {
            return;
        }
        synchronized (LOCK) {
            String normalizedMessage = safe(message);
            QuickCastCommonDiagnosticsSnapshot snapshot = DLNA;
            snapshot.getSession().setRunning(running);
            // An empty or null session id leaves the previously stored session id and trace id in
            // place.
            if (!safe(sessionId).isEmpty()) {
                snapshot.getSession().setSessionId(sessionId);
                snapshot.getSession().setTraceId(QuickCastDiagnostics.getReceiverTraceId(protocol, sessionId));
            }
            // A negative elapsed time clears the value to null instead of storing it.
            snapshot.getSession().setLastUpdatedElapsedMs(elapsedMs >= 0L ? Long.valueOf(elapsedMs) : null);
            snapshot.getEnvironment().setConnectionState(normalizedMessage);
            snapshot.getLifecycle().setStage("receiver.state");
            snapshot.getLifecycle().setDetail(normalizedMessage);
            snapshot.getExtraMetrics().put("receiver.code", String.valueOf(code));
            snapshot.getExtraMetrics().put("receiver.message", normalizedMessage);
            snapshot.getSummary().setPrimaryReason(normalizedMessage);
            // Status precedence: running always gives RUNNING; otherwise code 0 gives IDLE and any
            // other code gives ERROR, so running=false with code 7 gives ERROR.
            if (running) {
                snapshot.setStatus(QuickCastCommonDiagnosticsStatus.RUNNING);
            } else if (code == QuickCastRuntimeStatusCode.CODE_OK) {
                snapshot.setStatus(QuickCastCommonDiagnosticsStatus.IDLE);
            } else {
                snapshot.setStatus(QuickCastCommonDiagnosticsStatus.ERROR);
            }
        }
    }

    /**
     * Applies to the DLNA snapshot no matter which protocol string is passed. It overwrites the
     * lifecycle stage and detail, stores the raw severity, and changes only the session id, not
     * the trace id, when one is given.
     */
    public static void onNativeDiagnosticEvent(
            int severity,
            String protocol,
            String stage,
            String sessionId,
            String message
    ) {
        synchronized (LOCK) {
            QuickCastCommonDiagnosticsSnapshot snapshot = DLNA;
            snapshot.getLifecycle().setStage(safe(stage));
            snapshot.getLifecycle().setDetail(safe(message));
            snapshot.getExtraMetrics().put("native.severity", String.valueOf(severity));
            if (!safe(sessionId).isEmpty()) {
                snapshot.getSession().setSessionId(sessionId);
            }
        }
    }

    /**
     * Callers must hold LOCK, except the static initializer, which runs during class loading. The
     * extra metrics map is cleared in place rather than replaced.
     */
    private static void resetLocked(QuickCastCommonDiagnosticsSnapshot snapshot) {
        snapshot.setProtocol(QuickCastProtocol.Value.DLNA);
        snapshot.setStatus(QuickCastCommonDiagnosticsStatus.IDLE);
        snapshot.setSession(new QuickCastCommonDiagnosticsSnapshot.Session());
        snapshot.setEnvironment(new QuickCastCommonDiagnosticsSnapshot.Environment());
        snapshot.setLifecycle(new QuickCastCommonDiagnosticsSnapshot.Lifecycle());
        snapshot.setMedia(new QuickCastCommonDiagnosticsSnapshot.Media());
        snapshot.setSummary(new QuickCastCommonDiagnosticsSnapshot.Summary());
        snapshot.getExtraMetrics().clear();
    }

    private static void applyDlnaPayloadHintsLocked(String payload) {
        if (payload.isEmpty()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(payload);
            String action = object.optString("action", "");
            String url = object.optString("url", "");
            String mediaType = object.optString("mediaType", object.optString("media_type", ""));
            if (!action.isEmpty()) {
                DLNA.getExtraMetrics().put("dlna.action", action);
            }
            if (!url.isEmpty()) {
                DLNA.getExtraMetrics().put("dlna.media.url", url);
            }
            if (!mediaType.isEmpty()) {
                DLNA.getExtraMetrics().put("dlna.media.type", mediaType);
                DLNA.getMedia().setCodec(mediaType);
            }
        } catch (Exception ignored) {
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
