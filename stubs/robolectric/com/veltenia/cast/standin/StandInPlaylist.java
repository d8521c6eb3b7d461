/*
 * Stand-in for the native DLNA engine libquickcast.so, which ships apart from this code and cannot
 * be had here: the playlist endpoint of one renderer. The real sender speaks a vendor framing that
 * cannot be had either, so this listens on a loopback TCP port for one JSON object a line: a
 * playlist request (the fields QuickCastDlnaPlaylistRequest carries) or a playlist snapshot
 * (schemaVersion 1). It makes the upcalls and writes back, a line each, every completion and every
 * state change the host reports. A sender is refused when it comes from loopback without the
 * config's allowLoopback, or from outside the bind address's prefix.
 */
package com.veltenia.cast.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class StandInPlaylist {
    final long transportId;
    private final StandInRuntime runtime;
    private final StandInRuntime.Renderer renderer;
    private final ServerSocket server;
    private final byte[] bindAddress;
    private final int peerPrefixLength;
    private final boolean allowLoopback;

    // Guarded by runtime.lock.
    private final Map<Long, Request> pending = new HashMap<>();
    private Connection connection;
    private long lastConnectionGeneration;
    private String sessionId = "";
    private long sessionGeneration;
    private String playbackId = "";
    private long playbackGeneration;
    private long playbackCreator;
    private long revision;
    private String currentItemId;
    private int transportState;
    private long positionMs;
    private long durationMs;
    private int speedMilli = 1000;
    private int volumePercent;
    private boolean closed;

    /**
     * numbers as nativeAddRendererWithPlaylist receives them: the port (0), the ephemeral fallback
     * when it is taken (1), the peer prefix length (12) and allowLoopback (13).
     */
    StandInPlaylist(StandInRuntime runtime, StandInRuntime.Renderer renderer, long transportId,
                    String bindAddress, int[] numbers) throws IOException {
        this.runtime = runtime;
        this.renderer = renderer;
        this.transportId = transportId;
        this.bindAddress = InetAddress.getByName(bindAddress).getAddress();
        peerPrefixLength = numbers[12];
        allowLoopback = numbers[13] == 1;
        ServerSocket bound;
        try {
            bound = new ServerSocket(numbers[0], 50, InetAddress.getLoopbackAddress());
        } catch (BindException taken) {
            if (numbers[1] != 1) {
                throw taken;
            }
            bound = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        server = bound;
        daemon(this::accept, "quickcast-standin-playlist");
    }

    int getPort() {
        return server.getLocalPort();
    }

    void close() {
        Connection current;
        synchronized (runtime.lock) {
            closed = true;
            current = connection;
            connection = null;
            pending.clear();
        }
        try {
            server.close();
        } catch (IOException ignored) {
            // Closing is all that is left to do.
        }
        if (current != null) {
            current.close();
        }
    }

    /** Each connection opens a new session; a newer connection replaces the one before. */
    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException serverClosed) {
                return;
            }
            if (!admits(socket.getInetAddress())) {
                new Connection(socket, 0).close();
                continue;
            }
            Connection previous;
            Connection current;
            synchronized (runtime.lock) {
                if (closed) {
                    previous = null;
                    current = null;
                } else {
                    previous = connection;
                    current = new Connection(socket, ++lastConnectionGeneration);
                    connection = current;
                    sessionGeneration = runtime.nextSessionGeneration();
                    sessionId = "playlist-session-" + sessionGeneration;
                    endPlayback();
                }
            }
            if (current == null) {
                new Connection(socket, 0).close();
                return;
            }
            if (previous != null) {
                previous.close();
            }
            daemon(() -> read(current), "quickcast-standin-playlist-reader");
        }
    }

    private boolean admits(InetAddress peer) {
        byte[] address = peer.getAddress();
        if (peer.isLoopbackAddress() && !allowLoopback || address.length != bindAddress.length) {
            return false;
        }
        for (int bit = 0; bit < peerPrefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((address[bit / 8] & mask) != (bindAddress[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    private void read(Connection current) {
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(
                    current.socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (!line.trim().isEmpty()) {
                    receive(current, line);
                }
            }
        } catch (IOException ignored) {
            // The connection is gone; its session ends below.
        }
        synchronized (runtime.lock) {
            if (connection == current) {
                connection = null;
                sessionGeneration = 0;
                sessionId = "";
                endPlayback();
            }
        }
        current.close();
    }

    private void receive(Connection current, String line) {
        JSONObject json;
        try {
            json = new JSONObject(line);
        } catch (JSONException malformed) {
            return;
        }
        byte[] body = line.getBytes(StandardCharsets.UTF_8);
        if (json.has("schemaVersion")) {
            notifySnapshot(current, json, body);
        } else {
            request(current, json, body);
        }
    }

    private void request(Connection current, JSONObject json, byte[] body) {
        int action = json.optInt("action");
        Request request;
        Object[] args;
        synchronized (runtime.lock) {
            if (current != connection) {
                return;
            }
            long requestId = runtime.nextRequestId();
            // ACTIVATE_ITEM always starts a playback; RESUME starts one when none is tracked.
            if (action == 1 || action == 4 && playbackGeneration == 0) {
                playbackGeneration = runtime.nextPlaybackGeneration();
                playbackId = "playlist-playback-" + playbackGeneration;
                playbackCreator = requestId;
            }
            request = new Request(current, action, requestId, StandInRuntime.fnv64(body));
            pending.put(requestId, request);
            long deadlineNs = System.nanoTime() + runtime.requestTimeoutMs * 1_000_000L;
            args = new Object[] {renderer.generation, transportId, current.generation,
                    sessionGeneration, playbackGeneration, requestId, request.bodyHash, requestId,
                    Math.max(1L, deadlineNs), json.optLong("snapshotRevision", revision),
                    action, json.optInt("optionKind"), utf8(renderer.id), utf8(sessionId),
                    utf8(playbackId), utf8(json.optString("itemId")), utf8(json.optString("title")),
                    utf8(json.optString("uri")), utf8(json.optString("userAgent")),
                    json.optLong("durationMs"), json.optInt("speedMilli", speedMilli),
                    json.optLong("positionMs"), json.optInt("volumePercent", volumePercent),
                    utf8(json.optString("optionParametersJson"))};
        }
        Object dispatched = runtime.upcall(StandInRuntime.onPlaylistRequest, args);
        int result = dispatched instanceof Integer ? (Integer) dispatched : 1;
        if (result != 0) {
            synchronized (runtime.lock) {
                pending.remove(request.requestId);
                if (playbackCreator == request.requestId) {
                    endPlayback();
                }
            }
            current.write("{\"requestId\":" + request.requestId + ",\"action\":" + action
                    + ",\"dispatch\":" + result + "}");
        }
    }

    private void notifySnapshot(Connection current, JSONObject json, byte[] body) {
        long snapshotRevision = json.optLong("revision");
        Object[] args;
        synchronized (runtime.lock) {
            if (current != connection) {
                return;
            }
            long operationId = runtime.nextRequestId();
            // pushKind 1 = MEDIA_INFO
            args = new Object[] {renderer.generation, transportId, current.generation,
                    sessionGeneration, playbackGeneration, operationId, StandInRuntime.fnv64(body),
                    snapshotRevision, 1, utf8(renderer.id), utf8(sessionId), utf8(playbackId),
                    utf8("message-" + operationId), body};
            if (snapshotRevision > revision) {
                revision = snapshotRevision;
                currentItemId = json.isNull("currentItemId")
                        ? null : json.optString("currentItemId");
                transportState = json.optInt("transport");
                positionMs = json.optLong("positionMs");
                durationMs = json.optLong("durationMs");
                speedMilli = json.optInt("speedMilli", 1000);
                volumePercent = json.optInt("volumePercent");
            }
        }
        runtime.upcall(StandInRuntime.onPlaylistNotification, args);
    }

    int complete(long runtimeTransportId, long connectionGeneration, String completedSessionId,
                 long completedSessionGeneration, String completedPlaybackId,
                 long completedPlaybackGeneration, long operationId, long bodyHash, long requestId,
                 int result, String message) {
        Request request;
        synchronized (runtime.lock) {
            request = pending.get(requestId);
            if (request == null || runtimeTransportId != transportId
                    || request.connection.generation != connectionGeneration
                    || !request.sessionId.equals(completedSessionId)
                    || request.sessionGeneration != completedSessionGeneration
                    || !request.playbackId.equals(completedPlaybackId)
                    || request.playbackGeneration != completedPlaybackGeneration
                    || request.requestId != operationId || request.bodyHash != bodyHash) {
                return StandInRuntime.NOT_FOUND;
            }
            pending.remove(requestId);
            // Success of CLEAR_CURRENT/STOP ends the playback; failure of the request that started
            // one cancels it.
            if (result == 0 && (request.action == 2 || request.action == 5)
                    && completedPlaybackGeneration == playbackGeneration
                    || result != 0 && playbackCreator == requestId) {
                endPlayback();
            }
        }
        request.connection.write(completion(request, result, message));
        return StandInRuntime.OK;
    }

    /**
     * Applies what the host reports for the current playback: event "projection" with values =
     * {fields, transportState, positionMs, durationMs, speedMilli, volumePercent}, "select" with
     * itemId, or "completed" / "stopped".
     */
    int report(String event, long runtimeTransportId, long connectionGeneration,
               String reportedSessionId, long reportedSessionGeneration, String reportedPlaybackId,
               long reportedPlaybackGeneration, long expectedRevision, long[] values,
               String itemId) {
        Connection current;
        String line;
        synchronized (runtime.lock) {
            current = connection;
            if (current == null || runtimeTransportId != transportId
                    || current.generation != connectionGeneration
                    || !sessionId.equals(reportedSessionId)
                    || sessionGeneration != reportedSessionGeneration
                    || playbackGeneration == 0 || !playbackId.equals(reportedPlaybackId)
                    || playbackGeneration != reportedPlaybackGeneration
                    || revision != expectedRevision) {
                return StandInRuntime.CONFLICT;
            }
            if (values != null) {
                // Playlist projection bits: TRANSPORT 1, POSITION 2, DURATION 4, SPEED 8,
                // VOLUME 16.
                long fields = values[0];
                transportState = (fields & 1) != 0 ? (int) values[1] : transportState;
                positionMs = (fields & 2) != 0 ? values[2] : positionMs;
                durationMs = (fields & 4) != 0 ? values[3] : durationMs;
                speedMilli = (fields & 8) != 0 ? (int) values[4] : speedMilli;
                volumePercent = (fields & 16) != 0 ? (int) values[5] : volumePercent;
            } else if (itemId != null) {
                currentItemId = itemId;
            } else {
                transportState = 1;
                positionMs = "completed".equals(event) ? durationMs : positionMs;
                endPlayback();
            }
            line = "{\"event\":\"" + event + "\",\"revision\":" + revision
                    + ",\"currentItemId\":"
                    + (currentItemId == null ? "null" : JSONObject.quote(currentItemId))
                    + ",\"transport\":" + transportState + ",\"positionMs\":" + positionMs
                    + ",\"durationMs\":" + durationMs + ",\"speedMilli\":" + speedMilli
                    + ",\"volumePercent\":" + volumePercent + "}";
        }
        current.write(line);
        return StandInRuntime.OK;
    }

    /** Caller holds runtime.lock. The generation stays fenced. */
    private void endPlayback() {
        playbackId = "";
        playbackGeneration = 0;
        playbackCreator = 0;
    }

    private static String completion(Request request, int result, String message) {
        return "{\"requestId\":" + request.requestId + ",\"action\":" + request.action
                + ",\"result\":" + result + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    private static byte[] utf8(String value) {
        return StandInRuntime.utf8(value);
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static final class Connection {
        final Socket socket;
        final long generation;

        Connection(Socket socket, long generation) {
            this.socket = socket;
            this.generation = generation;
        }

        synchronized void write(String line) {
            try {
                OutputStream output = socket.getOutputStream();
                output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            } catch (IOException ignored) {
                // The sender has gone; there is no one left to tell.
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closing is all that is left to do.
            }
        }
    }

    /** A playlist request between its upcall and its completion, with the identity it carried. */
    private final class Request {
        final Connection connection;
        final int action;
        final long requestId;
        final long bodyHash;
        final String sessionId = StandInPlaylist.this.sessionId;
        final long sessionGeneration = StandInPlaylist.this.sessionGeneration;
        final String playbackId = StandInPlaylist.this.playbackId;
        final long playbackGeneration = StandInPlaylist.this.playbackGeneration;

        /** Caller holds runtime.lock. */
        Request(Connection connection, int action, long requestId, long bodyHash) {
            this.connection = connection;
            this.action = action;
            this.requestId = requestId;
            this.bodyHash = bodyHash;
        }
    }
}
