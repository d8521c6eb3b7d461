/*
 * Stand-in for the native DLNA engine libquickcast.so, which ships apart from this code and cannot
 * be had here. One runtime per nativeCreate handle: an HTTP server (device description and SOAP
 * control) and an SSDP responder on the configured address, its renderers, and the upcalls into the
 * QuickCastDlnaManager it was created for, made through reflection as the engine makes them
 * through JNI. The HTTP server and the SSDP responder present each renderer as its own device: the
 * one added while no other was served at the root gets /description.xml, each other one the same
 * layout under /r<generation>.
 */
package com.veltenia.cast.standin;

import com.veltenia.cast.QuickCast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class StandInRuntime {
    // Status codes of QuickCastDlnaConstants.Status.
    static final int OK = 0;
    static final int INVALID_STATE = 3;
    static final int NOT_FOUND = 4;
    static final int ALREADY_EXISTS = 5;
    static final int CAPACITY_EXCEEDED = 6;
    static final int BIND_CONFLICT = 7;
    static final int CONFLICT = 10;
    static final int INTERNAL_ERROR = 11;

    static final String SSDP_PORT_PROPERTY = "quickcast.ssdp.port";
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String[] SERVICES = {"AVTransport", "RenderingControl", "ConnectionManager"};
    private static final String[] TRANSPORT_STATES = {"NO_MEDIA_PRESENT", "STOPPED",
            "TRANSITIONING", "PLAYING", "PAUSED_PLAYBACK", "STOPPED"};
    private static final String[] FORMAT_MIME_TYPES = {"", "video/mp4", "video/x-matroska",
            "video/mpeg", "audio/mpeg", "audio/mp4", "audio/wav", "audio/flac", "image/jpeg",
            "image/png", "image/gif"};
    private static final Pattern TIME =
            Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3})\\d*)?");

    /** Live runtimes by handle. A handle is never reused. */
    private static final Map<Long, StandInRuntime> RUNTIMES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    /** One process-wide counter, so a renderer generation is unique in every manager. */
    private static final AtomicLong NEXT_RENDERER_GENERATION = new AtomicLong();

    // The manager's upcalls, resolved by bindDlnaManagerNative as JNI resolves method ids.
    private static volatile Method onRequest;
    static volatile Method onPlaylistRequest;
    static volatile Method onPlaylistNotification;
    private static volatile Method onLog;

    private final long handle;
    private final Object manager;
    private final int maxRenderers;
    final int requestTimeoutMs;
    private final int gracefulShutdownMs;
    private final String bindAddress;
    private final int httpPort;
    private final String[] profile;
    private final int[] formats;
    private final boolean logEnabled;

    /** Guards all state below. No upcall is made while it is held. */
    final Object lock = new Object();
    private final Map<String, Renderer> renderers = new LinkedHashMap<>();
    private final Map<Long, Pending> pending = new HashMap<>();
    private final Set<String> allowedDiscoveryIps = new HashSet<>();
    private boolean discoveryFilterEnabled;
    private HttpServer http;
    private ExecutorService httpThreads;
    private StandInSsdp ssdp;
    private long lastRequestId;
    private long lastSessionGeneration;
    private long lastPlaybackGeneration;
    private long lastTransportId;

    private StandInRuntime(long handle, Object manager, int maxRenderers, int requestTimeoutMs,
                           int gracefulShutdownMs, String bindAddress, int httpPort,
                           String[] profile, int[] formats, boolean logEnabled) {
        this.handle = handle;
        this.manager = manager;
        this.maxRenderers = maxRenderers;
        this.requestTimeoutMs = requestTimeoutMs;
        this.gracefulShutdownMs = gracefulShutdownMs;
        this.bindAddress = bindAddress;
        this.httpPort = httpPort;
        this.profile = profile;
        this.formats = formats;
        this.logEnabled = logEnabled;
    }

    static void bind(Class<?> managerClass) {
        Class<?> j = long.class;
        Class<?> i = int.class;
        Class<?> b = byte[].class;
        onRequest = method(managerClass, "onNativeRequest", j, j, j, j, j, j, j, j, i,
                b, b, b, b, b, b, b, j, i, boolean.class);
        onPlaylistRequest = method(managerClass, "onNativePlaylistRequest", j, j, j, j, j, j, j, j,
                j, j, i, i, b, b, b, b, b, b, b, j, i, j, i, b);
        onPlaylistNotification = method(managerClass, "onNativePlaylistNotification",
                j, j, j, j, j, j, j, j, i, b, b, b, b, b);
        onLog = method(managerClass, "onNativeLog", i, b, b);
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method method = owner.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException missing) {
            throw new NoSuchMethodError(name);
        }
    }

    /** profile holds the six description texts, manufacturer to modelURL. */
    static long[] create(Object manager, int maxRenderers, int requestTimeoutMs,
                         int gracefulShutdownMs, String bindAddress, int httpPort,
                         String[] profile, int[] formats, boolean logEnabled) {
        long handle = NEXT_HANDLE.incrementAndGet();
        RUNTIMES.put(handle, new StandInRuntime(handle, manager, maxRenderers, requestTimeoutMs,
                gracefulShutdownMs, bindAddress, httpPort, profile, formats, logEnabled));
        return new long[] {OK, handle};
    }

    static StandInRuntime get(long handle) {
        return RUNTIMES.get(handle);
    }

    int start() {
        String started;
        synchronized (lock) {
            HttpServer server = null;
            try {
                InetAddress address = InetAddress.getByName(bindAddress);
                server = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
                ssdp = new StandInSsdp(this, address,
                        Integer.getInteger(SSDP_PORT_PROPERTY, 1900));
            } catch (IOException failure) {
                if (server != null) {
                    server.stop(0);
                }
                return failure instanceof BindException ? BIND_CONFLICT : INTERNAL_ERROR;
            }
            httpThreads = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "quickcast-standin-http");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(httpThreads);
            server.createContext("/", this::serve);
            server.start();
            http = server;
            started = "runtime started: http=" + bindAddress + ":" + server.getAddress().getPort()
                    + " ssdp=" + bindAddress + ":" + ssdp.getPort();
        }
        log(3, started);
        QuickCast.onNativeDiagnosticEvent(1, "dlna", "runtime.start", "", started);
        return OK;
    }

    int stop() {
        HttpServer server;
        List<StandInPlaylist> playlists = new ArrayList<>();
        synchronized (lock) {
            if (http == null) {
                return INVALID_STATE;
            }
            server = http;
            http = null;
            ssdp.close();
            for (Pending request : new ArrayList<>(pending.values())) {
                finish(request, 11, "runtime stopped");
            }
            for (Renderer renderer : renderers.values()) {
                if (renderer.playlist != null) {
                    playlists.add(renderer.playlist);
                }
            }
        }
        for (StandInPlaylist playlist : playlists) {
            playlist.close();
        }
        server.stop(0);
        // Upcall threads may be blocked on the host's monitors, so they get at most the graceful
        // shutdown time and are then left behind.
        httpThreads.shutdown();
        try {
            httpThreads.awaitTermination(gracefulShutdownMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        log(3, "runtime stopped");
        QuickCast.onNativeDiagnosticEvent(1, "dlna", "runtime.stop", "", "runtime stopped");
        return OK;
    }

    /** Stops the runtime if it still runs; the handle is unknown afterwards. */
    int destroy() {
        stop();
        RUNTIMES.remove(handle);
        return OK;
    }

    // ---- renderers ----

    /**
     * Adds a renderer; with playlist numbers it also gets a playlist listener. Returns {status,
     * generation} or, for a playlist renderer, {0, generation, port, profile, 1 (snapshot schema),
     * transportId}.
     */
    long[] addRenderer(String rendererId, String friendlyName, String udn, int playlistProfile,
                       int[] playlistNumbers) {
        Renderer renderer;
        synchronized (lock) {
            if (renderers.containsKey(rendererId)) {
                return new long[] {ALREADY_EXISTS};
            }
            if (renderers.size() >= maxRenderers) {
                return new long[] {CAPACITY_EXCEEDED};
            }
            long generation = NEXT_RENDERER_GENERATION.incrementAndGet();
            boolean rootTaken = false;
            for (Renderer other : renderers.values()) {
                rootTaken |= other.path.isEmpty();
            }
            renderer = new Renderer(rendererId, generation, rootTaken ? "/r" + generation : "",
                    friendlyName, udn.startsWith("uuid:") ? udn : "uuid:" + udn);
            if (playlistNumbers != null) {
                try {
                    renderer.playlist = new StandInPlaylist(this, renderer, ++lastTransportId,
                            bindAddress, playlistNumbers);
                } catch (IOException failure) {
                    return new long[] {failure instanceof BindException
                            ? BIND_CONFLICT : INTERNAL_ERROR};
                }
            }
            renderers.put(rendererId, renderer);
        }
        log(3, "renderer added: " + rendererId + " generation=" + renderer.generation);
        if (renderer.playlist == null) {
            return new long[] {OK, renderer.generation};
        }
        return new long[] {OK, renderer.generation, renderer.playlist.getPort(), playlistProfile,
                1, renderer.playlist.transportId};
    }

    int renameRenderer(String rendererId, long generation, String friendlyName) {
        synchronized (lock) {
            Renderer renderer = renderer(rendererId, generation);
            if (renderer == null) {
                return NOT_FOUND;
            }
            renderer.friendlyName = friendlyName;
            return OK;
        }
    }

    int removeRenderer(String rendererId, long generation) {
        StandInPlaylist playlist;
        synchronized (lock) {
            Renderer renderer = renderer(rendererId, generation);
            if (renderer == null) {
                return NOT_FOUND;
            }
            renderers.remove(rendererId);
            for (Pending request : new ArrayList<>(pending.values())) {
                if (request.renderer == renderer) {
                    finish(request, 11, "renderer removed");
                }
            }
            playlist = renderer.playlist;
        }
        if (playlist != null) {
            playlist.close();
        }
        log(3, "renderer removed: " + rendererId);
        return OK;
    }

    /** Marks the renderer's media as played to the end and ends its playback. */
    int simulatePlaybackCompletion(String rendererId, long generation) {
        synchronized (lock) {
            Renderer renderer = renderer(rendererId, generation);
            if (renderer == null) {
                return NOT_FOUND;
            }
            renderer.transportState = 1;
            renderer.positionMs = renderer.durationMs;
            renderer.endPlayback();
            return OK;
        }
    }

    /** The playlist endpoint of a renderer (any id when rendererId is null), or null. */
    StandInPlaylist playlist(String rendererId, long generation) {
        synchronized (lock) {
            for (Renderer renderer : renderers.values()) {
                if (renderer.generation == generation
                        && (rendererId == null || renderer.id.equals(rendererId))) {
                    return renderer.playlist;
                }
            }
            return null;
        }
    }

    /** Caller holds lock. */
    private Renderer renderer(String rendererId, long generation) {
        Renderer renderer = renderers.get(rendererId);
        return renderer == null || renderer.generation != generation ? null : renderer;
    }

    // ---- discovery whitelist ----

    int allowDiscoveryIp(String ip, boolean allowed) {
        synchronized (lock) {
            if (allowed) {
                allowedDiscoveryIps.add(ip);
            } else {
                allowedDiscoveryIps.remove(ip);
            }
            return OK;
        }
    }

    int setDiscoveryFilterEnabled(boolean enabled) {
        synchronized (lock) {
            discoveryFilterEnabled = enabled;
            return OK;
        }
    }

    /**
     * The SSDP answers to a search for media renderers (or ssdp:all) from the given source
     * address: {usn, location} of each renderer; none when the whitelist filter refuses the source.
     */
    List<String[]> ssdpAnswers(String searchTarget, String sourceIp) {
        List<String[]> answers = new ArrayList<>();
        synchronized (lock) {
            if (http == null
                    || !"ssdp:all".equals(searchTarget) && !DEVICE_TYPE.equals(searchTarget)
                    || discoveryFilterEnabled && !allowedDiscoveryIps.contains(sourceIp)) {
                return answers;
            }
            for (Renderer renderer : renderers.values()) {
                answers.add(new String[] {renderer.udn + "::" + DEVICE_TYPE, "http://"
                        + bindAddress + ":" + http.getAddress().getPort() + renderer.path
                        + "/description.xml"});
            }
            return answers;
        }
    }

    /** Caller holds lock. The renderer whose layout the path lies in (/r<n> before the root). */
    private Renderer locate(String path) {
        Renderer found = null;
        for (Renderer renderer : renderers.values()) {
            if (path.startsWith(renderer.path + "/") && (found == null || found.path.isEmpty())) {
                found = renderer;
            }
        }
        return found;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String[] reply = route(exchange);
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** Returns {status, body}. */
    private String[] route(HttpExchange exchange) throws IOException {
        Renderer renderer;
        String path = exchange.getRequestURI().getPath();
        synchronized (lock) {
            renderer = locate(path);
            if (renderer == null) {
                return new String[] {"404", "<error>not found</error>"};
            }
            path = path.substring(renderer.path.length());
            if ("GET".equals(exchange.getRequestMethod()) && "/description.xml".equals(path)) {
                return new String[] {"200", description(renderer)};
            }
        }
        String[] parts = path.split("/");
        if ("POST".equals(exchange.getRequestMethod()) && parts.length == 3
                && "control".equals(parts[2])) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            return control(renderer, parts[1], body,
                    exchange.getRemoteAddress().getAddress().getHostAddress(),
                    userAgent == null ? "" : userAgent);
        }
        return new String[] {"404", "<error>not found</error>"};
    }

    /** Caller holds lock. */
    private String description(Renderer renderer) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>");
        element(xml, "deviceType", DEVICE_TYPE);
        element(xml, "friendlyName", renderer.friendlyName);
        // The profile texts, in the order nativeCreate receives them; empty ones are left out.
        String[] names = {"manufacturer", "manufacturerURL", "modelDescription", "modelName",
                "modelNumber", "modelURL"};
        for (int index = 0; index < names.length; index++) {
            if (!profile[index].isEmpty()) {
                element(xml, names[index], profile[index]);
            }
        }
        element(xml, "UDN", renderer.udn);
        xml.append("<serviceList>");
        for (String service : SERVICES) {
            String base = renderer.path + "/" + service + "/";
            xml.append("<service>");
            element(xml, "serviceType", serviceType(service));
            element(xml, "serviceId", "urn:upnp-org:serviceId:" + service);
            element(xml, "SCPDURL", base + "scpd.xml");
            element(xml, "controlURL", base + "control");
            element(xml, "eventSubURL", base + "event");
            xml.append("</service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    // ---- SOAP control ----

    /** Returns {status, body}. */
    private String[] control(Renderer renderer, String service, byte[] body, String controller,
                             String userAgent) {
        String action;
        Map<String, String> args = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node bodyElement = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getElementsByTagNameNS("*", "Body").item(0);
            Node actionNode = firstElement(bodyElement.getFirstChild());
            action = actionNode.getLocalName();
            for (Node arg = firstElement(actionNode.getFirstChild()); arg != null;
                    arg = firstElement(arg.getNextSibling())) {
                args.put(arg.getLocalName(), arg.getTextContent());
            }
        } catch (Exception malformed) {
            return fault(401, "Invalid Action");
        }
        if (!service.equals(serviceOf(action))) {
            return fault(401, "Invalid Action");
        }
        String type = serviceType(service);
        int code;
        String uri = "";
        long seekPositionMs = 0;
        int volume = 0;
        boolean mute = false;
        switch (action) {
            case "SetAVTransportURI":
                uri = value(args, "CurrentURI");
                code = uri.isEmpty() ? 2 : 1;
                break;
            case "Play":
                code = 3;
                break;
            case "Pause":
                code = 4;
                break;
            case "Stop":
                code = 5;
                break;
            case "Seek": {
                Matcher time = TIME.matcher(value(args, "Target").trim());
                if (!time.matches()) {
                    return fault(711, "Illegal seek target");
                }
                String millis = time.group(4) == null
                        ? "0" : (time.group(4) + "00").substring(0, 3);
                seekPositionMs = (Long.parseLong(time.group(1)) * 3600
                        + Long.parseLong(time.group(2)) * 60 + Long.parseLong(time.group(3)))
                        * 1000 + Long.parseLong(millis);
                code = 6;
                break;
            }
            case "SetVolume":
                try {
                    volume = Integer.parseInt(value(args, "DesiredVolume").trim());
                } catch (NumberFormatException invalid) {
                    volume = -1;
                }
                if (volume < 0 || volume > 100) {
                    return fault(402, "Invalid Args");
                }
                code = 7;
                break;
            case "SetMute": {
                String desired = value(args, "DesiredMute").trim().toLowerCase(Locale.US);
                mute = desired.equals("1") || desired.equals("true");
                if (!mute && !desired.equals("0") && !desired.equals("false")) {
                    return fault(402, "Invalid Args");
                }
                code = 8;
                break;
            }
            default:
                return new String[] {"200", envelope(type, action, query(renderer, action))};
        }
        return dispatch(renderer, type, action, code, body, controller, userAgent, uri,
                value(args, "CurrentURIMetaData"), seekPositionMs, volume, mute);
    }

    private static String serviceOf(String action) {
        switch (action) {
            case "SetAVTransportURI":
            case "Play":
            case "Pause":
            case "Stop":
            case "Seek":
            case "GetTransportInfo":
            case "GetPositionInfo":
            case "GetMediaInfo":
                return "AVTransport";
            case "SetVolume":
            case "SetMute":
            case "GetVolume":
            case "GetMute":
                return "RenderingControl";
            case "GetProtocolInfo":
                return "ConnectionManager";
            default:
                return "";
        }
    }

    /** Answers a Get* action from the state that completions and notifications set. */
    private String query(Renderer renderer, String action) {
        StringBuilder xml = new StringBuilder();
        synchronized (lock) {
            int state = renderer.transportState;
            switch (action) {
                case "GetTransportInfo":
                    element(xml, "CurrentTransportState", TRANSPORT_STATES[state]);
                    element(xml, "CurrentTransportStatus", state == 5 ? "ERROR_OCCURRED" : "OK");
                    element(xml, "CurrentSpeed", "1");
                    break;
                case "GetPositionInfo":
                    element(xml, "Track", renderer.uri.isEmpty() ? "0" : "1");
                    element(xml, "TrackDuration", time(renderer.durationMs));
                    element(xml, "TrackMetaData", renderer.metadata);
                    element(xml, "TrackURI", renderer.uri);
                    element(xml, "RelTime", time(renderer.positionMs));
                    element(xml, "AbsTime", time(renderer.positionMs));
                    element(xml, "RelCount", "2147483647");
                    element(xml, "AbsCount", "2147483647");
                    break;
                case "GetMediaInfo":
                    element(xml, "NrTracks", renderer.uri.isEmpty() ? "0" : "1");
                    element(xml, "MediaDuration", time(renderer.durationMs));
                    element(xml, "CurrentURI", renderer.uri);
                    element(xml, "CurrentURIMetaData", renderer.metadata);
                    element(xml, "NextURI", "");
                    element(xml, "NextURIMetaData", "");
                    element(xml, "PlayMedium", "NETWORK");
                    element(xml, "RecordMedium", "NOT_IMPLEMENTED");
                    element(xml, "WriteStatus", "NOT_IMPLEMENTED");
                    break;
                case "GetVolume":
                    element(xml, "CurrentVolume", String.valueOf(renderer.volume));
                    break;
                case "GetMute":
                    element(xml, "CurrentMute", renderer.mute ? "1" : "0");
                    break;
                default: {
                    StringBuilder sink = new StringBuilder();
                    for (int format : formats) {
                        if (format > 0 && format < FORMAT_MIME_TYPES.length) {
                            sink.append(sink.length() == 0 ? "" : ",").append("http-get:*:")
                                    .append(FORMAT_MIME_TYPES[format]).append(":*");
                        }
                    }
                    element(xml, "Source", "");
                    element(xml, "Sink", sink.toString());
                }
            }
        }
        return xml.toString();
    }

    /**
     * Hands one control request to the manager and waits for its completion until the deadline.
     * The request is registered before the upcall, because the handler may complete it before
     * onNativeRequest returns.
     */
    private String[] dispatch(Renderer renderer, String serviceType, String action, int code,
                              byte[] body, String controller, String userAgent, String uri,
                              String metadata, long seekPositionMs, int volume, boolean mute) {
        Pending request;
        long sequence;
        synchronized (lock) {
            if (http == null || renderers.get(renderer.id) != renderer) {
                return fault(501, "Action Failed");
            }
            // One control session per renderer, held by the controller that used it last; another
            // controller opens a new session with a higher generation and no playback.
            if (renderer.sessionGeneration == 0 || !controller.equals(renderer.controller)) {
                renderer.controller = controller;
                renderer.sessionGeneration = ++lastSessionGeneration;
                renderer.sessionId = "dlna-session-" + renderer.sessionGeneration;
                renderer.sequence = 0;
                renderer.endPlayback();
            }
            long requestId = ++lastRequestId;
            // SetAVTransportURI always starts a playback; Play starts one when none is tracked.
            if (code == 1 || code == 3 && renderer.playbackGeneration == 0) {
                renderer.playbackGeneration = ++lastPlaybackGeneration;
                renderer.playbackId = "dlna-playback-" + renderer.playbackGeneration;
                renderer.playbackCreator = requestId;
            }
            sequence = ++renderer.sequence;
            request = new Pending(renderer, code, requestId, fnv64(body),
                    System.nanoTime() + requestTimeoutMs * 1_000_000L, uri, metadata);
            pending.put(requestId, request);
        }
        log(4, "request " + request.requestId + ": " + action + " from " + controller);
        Object dispatched = upcall(onRequest, renderer.generation, request.requestId,
                request.requestId, request.bodyHash, sequence, Math.max(1L, request.deadlineNs),
                request.sessionGeneration, request.playbackGeneration, code, utf8(renderer.id),
                utf8(request.sessionId), utf8(request.playbackId), utf8(controller), utf8(uri),
                utf8(metadata), utf8(userAgent), seekPositionMs, volume, mute);
        int result = dispatched instanceof Integer ? (Integer) dispatched : 1;
        if (result != 0) {
            // The manager will never complete it; the request is answered here.
            synchronized (lock) {
                if (pending.get(request.requestId) == request) {
                    finish(request, -1, "");
                }
                if (renderer.playbackCreator == request.requestId) {
                    renderer.endPlayback();
                }
            }
            return result == 1 ? fault(402, "Invalid Args") : fault(501, "Action Failed");
        }
        try {
            request.done.await(Math.max(0L, request.deadlineNs - System.nanoTime()),
                    TimeUnit.NANOSECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            if (pending.get(request.requestId) == request) {
                finish(request, 8, "deadline exceeded");
            }
        }
        if (request.result == 0) {
            return new String[] {"200", envelope(serviceType, action, "")};
        }
        // Request results (QuickCastDlnaConstants.RequestResult) as UPnP errors.
        int[] errorCodes = {0, 402, 401, 501, 701, 501, 716, 714, 501, 701, 701, 501, 501};
        String[] descriptions = {"", "Invalid Args", "Invalid Action", "Action Failed",
                "Transition not available", "Action Failed", "Resource not found",
                "Illegal MIME-type", "Action Failed", "Transition not available",
                "Transition not available", "Action Failed", "Action Failed"};
        return fault(errorCodes[request.result],
                request.message.isEmpty() ? descriptions[request.result] : request.message);
    }

    int completeRequest(long rendererGeneration, long requestId, long operationId, long bodyHash,
                        long sessionGeneration, long playbackGeneration, int result,
                        String message, long[] projection, boolean mute, String uri) {
        synchronized (lock) {
            Pending request = pending.get(requestId);
            if (request == null || request.renderer.generation != rendererGeneration
                    || request.requestId != operationId || request.bodyHash != bodyHash
                    || request.sessionGeneration != sessionGeneration
                    || request.playbackGeneration != playbackGeneration) {
                return NOT_FOUND;
            }
            Renderer renderer = request.renderer;
            if (result == 0 && (request.action == 1 || request.action == 2)) {
                renderer.uri = request.uri;
                renderer.metadata = request.metadata;
            }
            // Success of Clear/Stop ends the playback it targets; failure of the request that
            // started a playback cancels it. Either way its generation stays fenced.
            if (result == 0 && (request.action == 2 || request.action == 5)
                    && playbackGeneration == renderer.playbackGeneration
                    || result != 0 && renderer.playbackCreator == requestId) {
                renderer.endPlayback();
            }
            if (projection != null) {
                renderer.apply(projection, mute, uri);
            }
            finish(request, result, message);
            return OK;
        }
    }

    /**
     * projection = {revision, fields, transportState, positionMs, durationMs, volume}. Session and
     * playback generations 0 address the renderer itself (volume and mute only).
     */
    int notifyRenderer(String rendererId, long rendererGeneration, long sessionGeneration,
                       long playbackGeneration, long[] projection, boolean mute, String uri) {
        synchronized (lock) {
            Renderer renderer = renderer(rendererId, rendererGeneration);
            if (renderer == null) {
                return NOT_FOUND;
            }
            if ((sessionGeneration != 0 || playbackGeneration != 0)
                    && (sessionGeneration != renderer.sessionGeneration
                    || playbackGeneration != renderer.playbackGeneration)) {
                return CONFLICT;
            }
            if (projection[0] <= renderer.notifiedRevision) {
                return CONFLICT;
            }
            renderer.notifiedRevision = projection[0];
            renderer.apply(projection, mute, uri);
            return OK;
        }
    }

    /** Caller holds lock. Ends a pending control request with a result (-1: answered already). */
    private void finish(Pending request, int result, String message) {
        pending.remove(request.requestId);
        request.result = result;
        request.message = message;
        request.done.countDown();
    }

    // ---- shared helpers ----

    long nextRequestId() {
        synchronized (lock) {
            return ++lastRequestId;
        }
    }

    long nextSessionGeneration() {
        synchronized (lock) {
            return ++lastSessionGeneration;
        }
    }

    long nextPlaybackGeneration() {
        synchronized (lock) {
            return ++lastPlaybackGeneration;
        }
    }

    /** Never called with lock held. Returns null when the upcall threw. */
    Object upcall(Method method, Object... args) {
        try {
            return method.invoke(manager, args);
        } catch (InvocationTargetException thrown) {
            return null;
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException(inaccessible);
        }
    }

    void log(int level, String message) {
        if (logEnabled && (level < 4 || ShadowQuickCast.debugLogging)) {
            upcall(onLog, level, utf8("libquickcast-standin"), utf8(message));
        }
    }

    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static String utf8(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** FNV-1a 64 of the request body; 0 becomes 1, since the manager refuses a zero hash. */
    static long fnv64(byte[] data) {
        long hash = 0xcbf29ce484222325L;
        for (byte value : data) {
            hash = (hash ^ (value & 0xff)) * 0x100000001b3L;
        }
        return hash == 0 ? 1 : hash;
    }

    private static String serviceType(String service) {
        return "urn:schemas-upnp-org:service:" + service + ":1";
    }

    private static String value(Map<String, String> args, String name) {
        String value = args.get(name);
        return value == null ? "" : value;
    }

    private static Node firstElement(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return node;
    }

    private static String time(long ms) {
        long seconds = Math.max(0L, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name)
                .append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String envelope(String serviceType, String action, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + content
                + "</u:" + action + "Response></s:Body></s:Envelope>";
    }

    private static String[] fault(int errorCode, String description) {
        StringBuilder error = new StringBuilder();
        element(error, "errorCode", String.valueOf(errorCode));
        element(error, "errorDescription", description);
        return new String[] {"500", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" + error
                + "</UPnPError></detail></s:Fault></s:Body></s:Envelope>"};
    }

    /** One renderer and the state its Get* actions report. Guarded by the runtime's lock. */
    static final class Renderer {
        final String id;
        final long generation;
        /** "" for the renderer served at the root, else /r<generation>. */
        final String path;
        final String udn;
        String friendlyName;
        StandInPlaylist playlist;
        // Control session of the controller that used the renderer last.
        String controller;
        String sessionId = "";
        long sessionGeneration;
        long sequence;
        String playbackId = "";
        long playbackGeneration;
        long playbackCreator;
        // Reported state.
        int transportState;
        long positionMs;
        long durationMs;
        int volume;
        boolean mute;
        String uri = "";
        String metadata = "";
        long notifiedRevision;

        Renderer(String id, long generation, String path, String friendlyName, String udn) {
            this.id = id;
            this.generation = generation;
            this.path = path;
            this.friendlyName = friendlyName;
            this.udn = udn;
        }

        /** The generation stays fenced: the next playback gets a higher one. */
        void endPlayback() {
            playbackId = "";
            playbackGeneration = 0;
            playbackCreator = 0;
        }

        /** projection = {revision, fields, transportState, positionMs, durationMs, volume}. */
        void apply(long[] projection, boolean muteValue, String uriValue) {
            long fields = projection[1];
            if ((fields & 1) != 0) {
                transportState = (int) projection[2];
            }
            if ((fields & 2) != 0) {
                positionMs = projection[3];
            }
            if ((fields & 4) != 0) {
                durationMs = projection[4];
            }
            if ((fields & 8) != 0) {
                volume = (int) projection[5];
            }
            if ((fields & 16) != 0) {
                mute = muteValue;
            }
            if ((fields & 32) != 0) {
                uri = uriValue;
            }
        }
    }

    /** A control request between its upcall and its completion. */
    private static final class Pending {
        final Renderer renderer;
        final int action;
        final long requestId;
        final long bodyHash;
        final long deadlineNs;
        final String sessionId;
        final long sessionGeneration;
        final String playbackId;
        final long playbackGeneration;
        final String uri;
        final String metadata;
        final CountDownLatch done = new CountDownLatch(1);
        volatile int result;
        volatile String message = "";

        /** Caller holds the runtime's lock; the identity is the renderer's current one. */
        Pending(Renderer renderer, int action, long requestId, long bodyHash, long deadlineNs,
                String uri, String metadata) {
            this.renderer = renderer;
            this.action = action;
            this.requestId = requestId;
            this.bodyHash = bodyHash;
            this.deadlineNs = deadlineNs;
            this.sessionId = renderer.sessionId;
            this.sessionGeneration = renderer.sessionGeneration;
            this.playbackId = renderer.playbackId;
            this.playbackGeneration = renderer.playbackGeneration;
            this.uri = uri;
            this.metadata = metadata;
        }
    }
}
