/*
 * Tests the process-wide diagnostics buffer kept by QuickCast and QuickCastDiagnostics. App events
 * are recorded with sequence numbers and trace ids. The buffer is exported as a zip holding a
 * manifest and a timeline, native events update the receiver snapshot, and clearing empties both.
 * The buffer is static, so it is cleared before each test and the numbering starts again at 1. The
 * last test runs a real endpoint and DLNA receiver on loopback and casts to it, to check that the
 * receiver snapshot and the lifecycle timeline follow the receiver, its session and a discovery
 * run.
 */
package com.veltenia.cast.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.veltenia.cast.QuickCast;
import com.veltenia.cast.QuickCastDiagnosticEventRecord;
import com.veltenia.cast.QuickCastEndpoint;
import com.veltenia.cast.QuickCastEndpointOptions;
import com.veltenia.cast.QuickCastProtocol;
import com.veltenia.cast.QuickCastRemoteMediaController;
import com.veltenia.cast.QuickCastStartException;
import com.veltenia.cast.dlna.QuickCastDlnaDeviceProfile;
import com.veltenia.cast.dlna.QuickCastDlnaManager;
import com.veltenia.cast.dlna.QuickCastDlnaProjection;
import com.veltenia.cast.dlna.QuickCastDlnaReceiverSpec;
import com.veltenia.cast.dlna.QuickCastDlnaRendererConfig;
import com.veltenia.cast.dlna.QuickCastDlnaRuntimeConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Record, export, inspect and clear diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickCastDiagnosticsTest {
    /**
     * The request handler built in spec needs the manager before startReceiver has returned it, so
     * the test sets the manager here once it exists.
     */
    private final AtomicReference<QuickCastDlnaManager> receiver = new AtomicReference<>();

    @Before
    public void clearDiagnostics() {
        // Clearing first makes the first recorded event sequence 1, whatever earlier tests left
        // behind.
        QuickCast.clearDiagnosticsState();
    }

    @Test
    public void recordsAppEventsWithSequenceAndTraceId() {
        // This call passes a session id "s1", giving the trace id "dlna-s1" (protocol, dash,
        // session); its empty result is stored as "ok".
        QuickCast.recordAppDiagnosticEvent(QuickCast.DIAGNOSTIC_SIDE_SENDER, QuickCastProtocol.Value.DLNA,
                "s1", "cast_start", "app.cast", "", "casting", "{\"k\":1}");
        // This shorter call has no session id, so the trace id is empty; the side "peer" and the
        // protocol "foo" are both stored as "unknown".
        QuickCast.recordAppDiagnosticEvent("peer", "foo", "tap", "app.ui", "fail", "tapped", "");

        List<QuickCastDiagnosticEventRecord> events = QuickCastDiagnostics.getBufferedEventSnapshot();
        assertEquals(2, events.size());
        QuickCastDiagnosticEventRecord first = events.get(0);
        assertEquals(1L, first.getSequence());
        assertEquals(QuickCastDiagnostics.SOURCE_APP, first.getSource());
        assertEquals("sender", first.getSide());
        assertEquals("dlna", first.getProtocol());
        assertEquals("dlna-s1", first.getTraceId());
        assertEquals("cast_start", first.getEventCode());
        assertEquals("ok", first.getResult());
        assertEquals("{\"k\":1}", first.getExt());
        QuickCastDiagnosticEventRecord second = events.get(1);
        assertEquals(2L, second.getSequence());
        assertEquals("unknown", second.getSide());
        assertEquals("unknown", second.getProtocol());
        assertEquals("", second.getTraceId());
        assertEquals("fail", second.getResult());
    }

    @Test
    public void exportedZipHoldsManifestAndTimelineOfEarlierEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The session id is null here; the timeline below still writes it, as an empty string.
        QuickCast.recordAppDiagnosticEvent("app", "dlna", null, "before_export", "app.test", "ok", "m", "");

        // The label "run 1" becomes "run_1" in the file name, which ends in "-run_1.zip", inside
        // cast-diagnostics under the cache directory.
        File zip = QuickCast.exportDiagnostics(context, "run 1");

        assertEquals(new File(context.getCacheDir(), "cast-diagnostics"), zip.getParentFile());
        assertTrue(zip.getName(), zip.getName().endsWith("-run_1.zip"));
        Map<String, String> entries = readZip(zip);
        // readZip keeps the zip's entry order, so this checks both which entries exist and that
        // the manifest comes first.
        assertEquals("[manifest.json, timeline.jsonl]", entries.keySet().toString());
        JSONObject manifest = new JSONObject(entries.get("manifest.json"));
        // Only the one event recorded before the export is counted; the export's own event comes
        // after the zip is written.
        assertEquals(1, manifest.getInt("event_count"));
        assertEquals(context.getPackageName(), manifest.getString("package_name"));
        JSONObject compiled = manifest.getJSONObject("compiled_capabilities");
        assertEquals("dlna", compiled.getString("profile"));
        assertEquals("available",
                compiled.getJSONObject("protocol_statuses").getJSONObject("dlna").getString("code"));
        // The timeline holds one JSON object per line, one line per buffered event.
        String[] lines = entries.get("timeline.jsonl").split("\n");
        assertEquals(1, lines.length);
        JSONObject event = new JSONObject(lines[0]);
        assertEquals("before_export", event.getString("event_code"));
        assertEquals("a null session id is still written", "", event.getString("session_id"));

        // The export adds a diagnostics_exported event to the buffer, which appears in the buffer
        // but not in the zip.
        List<QuickCastDiagnosticEventRecord> after = QuickCastDiagnostics.getBufferedEventSnapshot();
        assertEquals("diagnostics_exported", after.get(after.size() - 1).getEventCode());
    }

    @Test
    public void inspectsAndClearsEventsAndReceiverSnapshot() throws Exception {
        QuickCast.recordAppDiagnosticEvent("app", "runtime", "e1", "s", "ok", "", "");
        // What the native engine reports reaches the receiver snapshot.
        QuickCast.onNativeDiagnosticEvent(1, "dlna", "runtime.start", "s1", "runtime started");
        // The native event's stage shows up as the lifecycle stage of the DLNA receiver snapshot.
        assertEquals("runtime.start", QuickCast.getReceiverDiagnosticsSnapshot(
                QuickCastProtocol.Value.DLNA).getLifecycle().getStage());
        // The count of 2 is the app event plus the native event.
        assertEquals("the native event is buffered too", 2, QuickCast.getBufferedDiagnosticEventCount());
        assertEquals("other protocols get an empty snapshot", QuickCastCommonDiagnosticsStatus.IDLE,
                QuickCast.getReceiverDiagnosticsSnapshot(QuickCastProtocol.Value.UNKNOWN).getStatus());

        // Clearing empties the buffer and also resets the receiver snapshot, whose stage reads ""
        // afterwards.
        QuickCast.clearDiagnosticsState();

        assertEquals(0, QuickCast.getBufferedDiagnosticEventCount());
        assertEquals("", QuickCast.getReceiverDiagnosticsSnapshot(
                QuickCastProtocol.Value.DLNA).getLifecycle().getStage());
        QuickCast.recordAppDiagnosticEvent("app", "runtime", "e2", "s", "ok", "", "");
        assertEquals("numbering restarts", 1L,
                QuickCastDiagnostics.getBufferedEventSnapshot().get(0).getSequence());

        // The snapshot and the timeline follow a receiver, its phone session and a discovery run.
        System.setProperty("quickcast.ssdp.port", "0");
        // The endpoint is created after the SSDP port property is set, and it is closed in finally
        // together with clearing that property.
        QuickCastEndpoint endpoint = QuickCastEndpoint.create(RuntimeEnvironment.getApplication(),
                QuickCastEndpointOptions.builder().build());
        // The socket only reserves a free loopback port; it is closed before startReceiver so the
        // receiver can bind that port, and the later close of the try block has nothing left to
        // do.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AtomicReference<String> sessionId = new AtomicReference<>();
            // compareAndSet keeps only the first session id reported, the one the cast below
            // opens.
            endpoint.addSessionListener(event ->
                    sessionId.compareAndSet(null, event.getContext().getSessionId()));
            int httpPort = taken.getLocalPort();
            taken.close();
            QuickCastDlnaManager manager = endpoint.startReceiver(spec(httpPort));
            receiver.set(manager);
            // Right after the start, the snapshot reports the receiver as RUNNING with its session
            // running.
            assertEquals(QuickCastCommonDiagnosticsStatus.RUNNING, receiverSnapshot().getStatus());
            assertTrue(receiverSnapshot().getSession().isRunning());
            manager.addRenderer(new QuickCastDlnaRendererConfig("renderer-main", "Living Room",
                    "0f8fad5b-d9cb-469f-a165-70867728950e"));

            // The control URL is found by reading the receiver's description.xml on its HTTP port.
            String avTransport = QuickCastRemoteMediaController.resolveControlUrls(
                    "http://127.0.0.1:" + httpPort + "/description.xml").getAvTransportControlUrl();
            assertEquals(0, QuickCastRemoteMediaController.castUri(
                    avTransport, "http://127.0.0.1:8000/a.mp4", "A", "video/mp4"));
            // The snapshot's session matches the id seen by the session listener, and its trace id
            // is built the same way as for app events: "dlna-" plus the session id.
            assertEquals(sessionId.get(), receiverSnapshot().getSession().getSessionId());
            assertEquals("dlna-" + sessionId.get(), receiverSnapshot().getSession().getTraceId());

            // In the expected timeline, the discovery run appears as the sender-side
            // session_started and session_stopped pair, between the receiver's session entries and
            // its stop.
            endpoint.startDiscovery();
            endpoint.stopDiscovery();
            endpoint.stopAllReceivers();
            // Stopping all receivers returns the snapshot to IDLE with no running session; in the
            // timeline, receiver_state stopped comes before the receiver's session_stopped.
            assertEquals(QuickCastCommonDiagnosticsStatus.IDLE, receiverSnapshot().getStatus());
            assertFalse(receiverSnapshot().getSession().isRunning());
            assertEquals("[receiver:receiver_state:running, receiver:session_started:ok, "
                    + "receiver:session_identity:ok, sender:session_started:ok, "
                    + "sender:session_stopped:ok, receiver:receiver_state:stopped, "
                    + "receiver:session_stopped:ok]", lifecycleTimeline());

            // Holding the same HTTP port makes the next start fail with QuickCastStartException,
            // and the snapshot then reports ERROR.
            try (ServerSocket busy = new ServerSocket(httpPort, 1, InetAddress.getLoopbackAddress())) {
                endpoint.startReceiver(spec(httpPort));
                fail("the HTTP port is taken");
            } catch (QuickCastStartException expected) {
                assertEquals(QuickCastCommonDiagnosticsStatus.ERROR, receiverSnapshot().getStatus());
            }
        } finally {
            // This runs even when an assertion fails, because a leftover open endpoint would make
            // the next create in the process fail.
            endpoint.close();
            System.clearProperty("quickcast.ssdp.port");
        }
    }

    private static QuickCastCommonDiagnosticsSnapshot receiverSnapshot() {
        return QuickCast.getReceiverDiagnosticsSnapshot(QuickCastProtocol.Value.DLNA);
    }

    /** The receiver and discovery events of the timeline, as side:event:result. */
    private static String lifecycleTimeline() {
        // Only records whose code starts with "session_" or equals "receiver_state" are kept, in
        // buffer order, so app and export events do not change the expected string.
        List<String> events = new ArrayList<>();
        for (QuickCastDiagnosticEventRecord record : QuickCastDiagnostics.getBufferedEventSnapshot()) {
            if (record.getEventCode().startsWith("session_") || record.getEventCode().equals("receiver_state")) {
                events.add(record.getSide() + ":" + record.getEventCode() + ":" + record.getResult());
            }
        }
        return events.toString();
    }

    /** A phone's request is completed at once, from another thread, as the plug-in does. */
    private QuickCastDlnaReceiverSpec spec(int httpPort) {
        // The handler returns 0 at once, and a new thread completes the request through the
        // manager held in receiver.
        return QuickCastDlnaReceiverSpec.builder(
                QuickCastDlnaRuntimeConfig.builder("127.0.0.1").httpPort(httpPort).build(),
                request -> {
                    new Thread(() -> receiver.get().completeRequest(request, 0, "",
                            QuickCastDlnaProjection.builder(1).transportState(2).build())).start();
                    return 0;
                },
                QuickCastDlnaDeviceProfile.neutral()).build();
    }

    /**
     * Each entry is read to its end and decoded as UTF-8; the LinkedHashMap keeps entries in the
     * order the zip stores them, which the entry-order check relies on.
     */
    private static Map<String, String> readZip(File file) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        try (InputStream in = new FileInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop stops when read no longer returns bytes, which for a ZipInputStream
                // marks the end of the current entry.
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                entries.put(entry.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
