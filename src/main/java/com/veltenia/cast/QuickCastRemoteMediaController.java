/*
 * Acts as a UPnP/DLNA control point: it finds a renderer's AVTransport, RenderingControl and
 * ContentDirectory control URLs from its device description, then sends SOAP actions to those
 * URLs. Every public entry point first checks the build flag. It then tries a native bridge on
 * QuickCast and falls back to a Java path only when that native method is not linked
 * (UnsatisfiedLinkError). The Java path builds SOAP envelopes and sends them through a
 * hand-written HTTP/1.0 socket client. It parses replies with a DOM parser and reports outcomes as
 * RESULT_* codes inside small immutable holders. Callers normally resolve ControlUrls first, then
 * pass the matching control URL to the action methods. Each resolve or action attempt also records
 * a diagnostic event.
 */
package com.veltenia.cast;

import android.os.SystemClock;
import android.util.Log;

import com.veltenia.cast.diagnostics.QuickCastDiagnostics;
import com.veltenia.cast.internal.QuickCastBuildFlags;
import com.veltenia.cast.internal.QuickCastCharsets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static-only helper with no mutable fields of its own; every call builds its own parser, socket
 * and buffers.
 */
public final class QuickCastRemoteMediaController {
    private static final String TAG = "QuickCastRemoteMedia";
    private static final String SERVICE_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String SERVICE_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String SERVICE_CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * Passed to Socket.connect and setSoTimeout in rawHttpRequest; the read timeout applies to
     * each blocking read, not to the whole response.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 7000;
    /**
     * Zero means success and the negative values mark failures. A native result can carry any
     * integer from its JSON "code" field, so callers should test isOk() or compare with RESULT_OK
     * rather than expect only these values.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_INVALID_ARGUMENT = -1;
    public static final int RESULT_NETWORK_ERROR = -2;
    public static final int RESULT_PROTOCOL_ERROR = -3;
    public static final int RESULT_PROTOCOL_NOT_COMPILED = -4;
    public static final int RESULT_FEATURE_NOT_COMPILED = -5;

    /**
     * Prevents instantiation; all members are static.
     */
    private QuickCastRemoteMediaController() {
    }

    /**
     * Every public method checks this first. When it is false, methods return empty holders or
     * RESULT_FEATURE_NOT_COMPILED without touching the network or the native bridge.
     */
    private static boolean isDlnaControlPointCompiled() {
        return QuickCastBuildFlags.isDlnaControlPointCompiled();
    }

    private static int unavailableResult() {
        return RESULT_FEATURE_NOT_COMPILED;
    }

    /**
     * Fixes the first three arguments of recordSdkEvent to "sender", "dlna" and an empty string. A
     * costMs of -1 is used for events raised before any timing started, such as argument checks.
     */
    private static void recordDlnaDiagnostic(String eventName,
                                             String stage,
                                             String status,
                                             long costMs,
                                             String host,
                                             String severity,
                                             String message,
                                             String extJson) {
        QuickCastDiagnostics.recordSdkEvent(
                "sender",
                "dlna",
                "",
                eventName,
                stage,
                status,
                costMs,
                host,
                severity,
                message,
                extJson
        );
    }

    public static String extractLocationFromMeta(String metaLine) {
        if (!isDlnaControlPointCompiled()) {
            return "";
        }
        try {
            return sanitize(QuickCast.dlnaExtractLocationFromMetaNative(metaLine));
        } catch (UnsatisfiedLinkError ignored) {
        }
        String meta = sanitize(metaLine);
        if (meta.isEmpty()) {
            return "";
        }
        // The lowercase copy is used only for searching; the substring is cut from the original,
        // so the URL keeps its case. The indices line up as long as lowercasing keeps the length,
        // as it does for ASCII text.
        String normalized = meta.toLowerCase(Locale.US);
        int idx = normalized.indexOf("location=");
        if (idx < 0) {
            return "";
        }
        int start = idx + "location=".length();
        // Only a space ends the value; a trailing CR or LF at the end is removed by the sanitize
        // call on the result.
        int end = meta.indexOf(' ', start);
        if (end < 0) {
            end = meta.length();
        }
        return sanitize(meta.substring(start, end));
    }

    /**
     * Tries native first. The native answer is accepted only if its JSON parses and contains at
     * least one control URL. Otherwise, or when the native method is missing, it falls through to
     * an HTTP GET of the description and a DOM parse. On HTTP failure the result keeps the
     * description URL but has no control URLs. With the build flag off, even the description URL
     * is empty.
     */
    public static ControlUrls resolveControlUrls(String deviceDescriptionUrl) {
        if (!isDlnaControlPointCompiled()) {
            return new ControlUrls("", "", "", "");
        }
        String descriptionUrl = sanitize(deviceDescriptionUrl);
        if (descriptionUrl.isEmpty()) {
            recordDlnaDiagnostic(
                    "resolve_control_urls",
                    "dlna.resolve_control_urls",
                    "invalid_argument",
                    -1L,
                    "",
                    "warning",
                    "empty device description url",
                    ""
            );
            return new ControlUrls("", "", "", "");
        }
        long startTs = SystemClock.elapsedRealtime();
        try {
            ControlUrls nativeResult = parseNativeControlUrls(
                    QuickCast.dlnaResolveControlUrlsNative(descriptionUrl)
            );
            // The same check is reused on the Java result to choose between the "ok" and "empty"
            // diagnostic status.
            if (isUsableNativeControlUrls(nativeResult)) {
                recordDlnaDiagnostic(
                        "resolve_control_urls",
                        "dlna.resolve_control_urls",
                        "native_ok",
                        elapsedSince(startTs),
                        descriptionUrl,
                        "info",
                        "resolved by native",
                        buildDiagnosticExt(
                                "has_av_transport", String.valueOf(nativeResult.hasAvTransport()),
                                "has_rendering_control", String.valueOf(nativeResult.hasRenderingControl()),
                                "has_content_directory", String.valueOf(nativeResult.hasContentDirectory())
                        )
                );
                return nativeResult;
            }
            // There is no return here, so execution leaves the try and continues to the Java fetch
            // below.
            Log.i(TAG, "resolveControlUrls fallback to java description=" + descriptionUrl);
            recordDlnaDiagnostic(
                    "resolve_control_urls",
                    "dlna.resolve_control_urls",
                    "native_fallback",
                    elapsedSince(startTs),
                    descriptionUrl,
                    "warning",
                    "native control url resolve fell back to java",
                    ""
            );
        } catch (UnsatisfiedLinkError ignored) {
            recordDlnaDiagnostic(
                    "resolve_control_urls",
                    "dlna.resolve_control_urls",
                    "native_unavailable",
                    elapsedSince(startTs),
                    descriptionUrl,
                    "info",
                    "native control url resolve unavailable",
                    ""
            );
        }
        // Only plain http URLs work; any other scheme throws inside rawHttpRequest and comes back
        // as RESULT_NETWORK_ERROR.
        ActionResult result = httpGet(descriptionUrl);
        Log.i(TAG, "resolveControlUrls description=" + descriptionUrl
                + " code=" + result.getCode()
                + " bytes=" + result.getResponseXml().length()
                + " head=" + headSnippet(result.getResponseXml()));
        // A 2xx reply with an empty body is also treated as failure, since there is nothing to
        // parse.
        if (!result.isOk() || result.getResponseXml().isEmpty()) {
            recordDlnaDiagnostic(
                    "resolve_control_urls",
                    "dlna.resolve_control_urls",
                    "http_failed",
                    elapsedSince(startTs),
                    descriptionUrl,
                    "warning",
                    "device description request failed",
                    buildDiagnosticExt(
                            "code", String.valueOf(result.getCode()),
                            "response_bytes", String.valueOf(result.getResponseXml().length())
                    )
            );
            return new ControlUrls(descriptionUrl, "", "", "");
        }
        // parseControlUrls catches its own parse errors and returns whatever it had collected, so
        // a broken document shows up here as an "empty" status rather than an exception.
        ControlUrls javaResult = parseControlUrls(descriptionUrl, result.getResponseXml());
        recordDlnaDiagnostic(
                "resolve_control_urls",
                "dlna.resolve_control_urls",
                isUsableNativeControlUrls(javaResult) ? "ok" : "empty",
                elapsedSince(startTs),
                descriptionUrl,
                isUsableNativeControlUrls(javaResult) ? "info" : "warning",
                "device description parsed",
                buildDiagnosticExt(
                        "has_av_transport", String.valueOf(javaResult.hasAvTransport()),
                        "has_rendering_control", String.valueOf(javaResult.hasRenderingControl()),
                        "has_content_directory", String.valueOf(javaResult.hasContentDirectory())
                )
        );
        return javaResult;
    }

    public static ControlUrls resolveControlUrlsFromDiscovery(String host, int port, String metaLine) {
        if (!isDlnaControlPointCompiled()) {
            return new ControlUrls("", "", "", "");
        }
        String location = extractLocationFromMeta(metaLine);
        if (!location.isEmpty()) {
            return resolveControlUrls(location);
        }
        String safeHost = sanitize(host);
        if (safeHost.isEmpty() || port <= 0) {
            return new ControlUrls("", "", "", "");
        }
        String descriptionUrl = "http://" + safeHost + ":" + port + "/description.xml";
        return resolveControlUrls(descriptionUrl);
    }

    /**
     * Sends SetAVTransportURI on instance 0 and returns only the action's result code; this method
     * sends no Play action. Blank control URL or media URI gives RESULT_INVALID_ARGUMENT before
     * any DIDL is built.
     */
    public static int castUri(String avTransportControlUrl, String uri, String title, String mimeType) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String controlUrl = sanitize(avTransportControlUrl);
        String mediaUri = sanitize(uri);
        if (controlUrl.isEmpty() || mediaUri.isEmpty()) {
            return RESULT_INVALID_ARGUMENT;
        }
        String didl = buildDidlLite(mediaUri, title, mimeType);
        // The DIDL-Lite document travels as text inside CurrentURIMetaData, so it is escaped as a
        // whole. The URI inside it was already escaped once by buildDidlLite, so it ends up
        // escaped twice.
        String body = "<InstanceID>0</InstanceID>"
                + "<CurrentURI>" + escapeXml(mediaUri) + "</CurrentURI>"
                + "<CurrentURIMetaData>" + escapeXml(didl) + "</CurrentURIMetaData>";
        return invokeCode(controlUrl, SERVICE_AV_TRANSPORT, "SetAVTransportURI", body);
    }

    /**
     * Same request shape as castUri, but uses the NextURI arguments of SetNextAVTransportURI to
     * queue the following item.
     */
    public static int setNextUri(String avTransportControlUrl, String uri, String title, String mimeType) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String controlUrl = sanitize(avTransportControlUrl);
        String mediaUri = sanitize(uri);
        if (controlUrl.isEmpty() || mediaUri.isEmpty()) {
            return RESULT_INVALID_ARGUMENT;
        }
        String didl = buildDidlLite(mediaUri, title, mimeType);
        String body = "<InstanceID>0</InstanceID>"
                + "<NextURI>" + escapeXml(mediaUri) + "</NextURI>"
                + "<NextURIMetaData>" + escapeXml(didl) + "</NextURIMetaData>";
        return invokeCode(controlUrl, SERVICE_AV_TRANSPORT, "SetNextAVTransportURI", body);
    }

    /**
     * Speed 1 is normal playback. The control URL is not checked here; invokeAction returns
     * RESULT_INVALID_ARGUMENT when it is blank.
     */
    public static int play(String avTransportControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String body = "<InstanceID>0</InstanceID><Speed>1</Speed>";
        return invokeCode(avTransportControlUrl, SERVICE_AV_TRANSPORT, "Play", body);
    }

    public static int pause(String avTransportControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String body = "<InstanceID>0</InstanceID>";
        return invokeCode(avTransportControlUrl, SERVICE_AV_TRANSPORT, "Pause", body);
    }

    public static int stop(String avTransportControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String body = "<InstanceID>0</InstanceID>";
        return invokeCode(avTransportControlUrl, SERVICE_AV_TRANSPORT, "Stop", body);
    }

    /**
     * Uses Unit REL_TIME, which in AVTransport takes a relative time such as "00:01:30". The
     * target is only checked to be non-blank and XML-escaped, not validated.
     */
    public static int seek(String avTransportControlUrl, String seekTarget) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String target = sanitize(seekTarget);
        if (target.isEmpty()) {
            return RESULT_INVALID_ARGUMENT;
        }
        String body = "<InstanceID>0</InstanceID>"
                + "<Unit>REL_TIME</Unit>"
                + "<Target>" + escapeXml(target) + "</Target>";
        return invokeCode(avTransportControlUrl, SERVICE_AV_TRANSPORT, "Seek", body);
    }

    public static int setVolume(String renderingControlUrl, int volume) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        // Out-of-range input is clamped rather than rejected, e.g. 150 is sent as 100 and -5 as 0.
        int clamped = Math.max(0, Math.min(100, volume));
        String body = "<InstanceID>0</InstanceID>"
                + "<Channel>Master</Channel>"
                + "<DesiredVolume>" + clamped + "</DesiredVolume>";
        return invokeCode(renderingControlUrl, SERVICE_RENDERING_CONTROL, "SetVolume", body);
    }

    /**
     * A failed action keeps its own code. A missing, non-numeric or out-of-range CurrentVolume
     * (e.g. "120") gives RESULT_PROTOCOL_ERROR. The volume in any failure result is 0, which is
     * not a real reading, so callers must check isOk().
     */
    public static VolumeResult getVolume(String renderingControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return new VolumeResult(unavailableResult(), 0);
        }
        String body = "<InstanceID>0</InstanceID><Channel>Master</Channel>";
        ActionResult action = invokeAction(renderingControlUrl, SERVICE_RENDERING_CONTROL, "GetVolume", body);
        if (!action.isOk()) {
            return new VolumeResult(action.getCode(), 0);
        }
        // Looks for the first element with this local name anywhere in the SOAP response, whatever
        // its namespace prefix; an unparsable response also gives "".
        String volumeText = firstTagText(action.getResponseXml(), "CurrentVolume");
        if (volumeText.isEmpty()) {
            return new VolumeResult(RESULT_PROTOCOL_ERROR, 0);
        }
        try {
            int volume = Integer.parseInt(volumeText.trim());
            if (volume < 0 || volume > 100) {
                return new VolumeResult(RESULT_PROTOCOL_ERROR, 0);
            }
            return new VolumeResult(RESULT_OK, volume);
        } catch (NumberFormatException ex) {
            return new VolumeResult(RESULT_PROTOCOL_ERROR, 0);
        }
    }

    /**
     * The mute flag is sent as "1" or "0".
     */
    public static int setMute(String renderingControlUrl, boolean mute) {
        if (!isDlnaControlPointCompiled()) {
            return unavailableResult();
        }
        String body = "<InstanceID>0</InstanceID>"
                + "<Channel>Master</Channel>"
                + "<DesiredMute>" + (mute ? "1" : "0") + "</DesiredMute>";
        return invokeCode(renderingControlUrl, SERVICE_RENDERING_CONTROL, "SetMute", body);
    }

    /**
     * Accepts "1" or "0" exactly and "true" or "false" in any case; any other value, such as "yes"
     * or an empty tag, gives RESULT_PROTOCOL_ERROR with mute false.
     */
    public static MuteResult getMute(String renderingControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return new MuteResult(unavailableResult(), false);
        }
        String body = "<InstanceID>0</InstanceID><Channel>Master</Channel>";
        ActionResult action = invokeAction(renderingControlUrl, SERVICE_RENDERING_CONTROL, "GetMute", body);
        if (!action.isOk()) {
            return new MuteResult(action.getCode(), false);
        }
        String muteText = firstTagText(action.getResponseXml(), "CurrentMute");
        if ("1".equals(muteText) || "true".equalsIgnoreCase(muteText)) {
            return new MuteResult(RESULT_OK, true);
        }
        if ("0".equals(muteText) || "false".equalsIgnoreCase(muteText)) {
            return new MuteResult(RESULT_OK, false);
        }
        return new MuteResult(RESULT_PROTOCOL_ERROR, false);
    }

    /**
     * Returns the raw SOAP response; no fields are pulled out here, so callers parse the XML
     * themselves.
     */
    public static ActionResult getTransportInfo(String avTransportControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return new ActionResult(unavailableResult(), "");
        }
        String body = "<InstanceID>0</InstanceID>";
        return invokeAction(avTransportControlUrl, SERVICE_AV_TRANSPORT, "GetTransportInfo", body);
    }

    public static ActionResult getPositionInfo(String avTransportControlUrl) {
        if (!isDlnaControlPointCompiled()) {
            return new ActionResult(unavailableResult(), "");
        }
        String body = "<InstanceID>0</InstanceID>";
        return invokeAction(avTransportControlUrl, SERVICE_AV_TRANSPORT, "GetPositionInfo", body);
    }

    /**
     * A blank service type defaults to ContentDirectory:1, and a blank object ID defaults to "0",
     * the ContentDirectory root. BrowseDirectChildren with Filter "*" and RequestedCount 0 asks
     * for every child with all properties in one call. Only a blank control URL is rejected.
     */
    public static ActionResult browseContent(String contentDirectoryControlUrl,
                                             String contentDirectoryServiceType,
                                             String objectId) {
        if (!isDlnaControlPointCompiled()) {
            return new ActionResult(unavailableResult(), "");
        }
        String controlUrl = sanitize(contentDirectoryControlUrl);
        String safeObjectId = sanitize(objectId);
        String serviceType = sanitize(contentDirectoryServiceType);
        if (controlUrl.isEmpty()) {
            return new ActionResult(RESULT_INVALID_ARGUMENT, "");
        }
        if (serviceType.isEmpty()) {
            serviceType = SERVICE_CONTENT_DIRECTORY;
        }
        if (safeObjectId.isEmpty()) {
            safeObjectId = "0";
        }
        String body = "<ObjectID>" + escapeXml(safeObjectId) + "</ObjectID>"
                + "<BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex>"
                + "<RequestedCount>0</RequestedCount>"
                + "<SortCriteria></SortCriteria>";
        return invokeAction(controlUrl, serviceType, "Browse", body);
    }

    /**
     * Drops the response body and keeps only the result code, for actions whose reply carries
     * nothing the caller needs.
     */
    private static int invokeCode(String controlUrl, String serviceType, String action, String argumentsXml) {
        ActionResult result = invokeAction(controlUrl, serviceType, action, argumentsXml);
        return result.getCode();
    }

    /**
     * Central SOAP dispatcher. Any native result whose JSON parses is returned as-is, including
     * failure codes. Unparsable native output becomes RESULT_PROTOCOL_ERROR without trying Java;
     * only a missing native method reaches the Java POST. On the Java path a 2xx reply gives
     * RESULT_OK with its body. Other statuses give RESULT_PROTOCOL_ERROR and keep the body, so
     * SOAP fault XML reaches the caller. Thrown exceptions give RESULT_NETWORK_ERROR with an empty
     * body.
     */
    private static ActionResult invokeAction(String controlUrl, String serviceType, String action, String argumentsXml) {
        if (!isDlnaControlPointCompiled()) {
            return new ActionResult(unavailableResult(), "");
        }
        String endpoint = sanitize(controlUrl);
        String service = sanitize(serviceType);
        String actionName = sanitize(action);
        // argumentsXml is not checked; a null value becomes an empty action body in
        // buildSoapEnvelope.
        if (endpoint.isEmpty() || service.isEmpty() || actionName.isEmpty()) {
            recordDlnaDiagnostic(
                    "soap_action",
                    "dlna.soap.invoke",
                    "invalid_argument",
                    -1L,
                    endpoint,
                    "warning",
                    "soap action missing endpoint/service/action",
                    buildDiagnosticExt("action", actionName, "service_type", service)
            );
            return new ActionResult(RESULT_INVALID_ARGUMENT, "");
        }
        long startTs = SystemClock.elapsedRealtime();
        try {
            ActionResult nativeResult = parseNativeActionResult(
                    QuickCast.dlnaInvokeActionNative(endpoint, service, actionName, argumentsXml)
            );
            if (nativeResult != null) {
                recordDlnaDiagnostic(
                        "soap_action",
                        "dlna.soap.invoke",
                        nativeResult.isOk() ? "native_ok" : "native_error",
                        elapsedSince(startTs),
                        endpoint,
                        nativeResult.isOk()
                                ? "info"
                                : "warning",
                        actionName,
                        buildDiagnosticExt(
                                "action", actionName,
                                "service_type", service,
                                "code", String.valueOf(nativeResult.getCode()),
                                "response_bytes", String.valueOf(nativeResult.getResponseXml().length())
                        )
                );
                return nativeResult;
            }
            recordDlnaDiagnostic(
                    "soap_action",
                    "dlna.soap.invoke",
                    "native_invalid_response",
                    elapsedSince(startTs),
                    endpoint,
                    "warning",
                    actionName,
                    buildDiagnosticExt("action", actionName, "service_type", service)
            );
            // Returning here means a native library that loads but answers with bad JSON never
            // falls back to the Java request.
            return new ActionResult(RESULT_PROTOCOL_ERROR, "");
        } catch (UnsatisfiedLinkError ignored) {
            recordDlnaDiagnostic(
                    "soap_action",
                    "dlna.soap.invoke",
                    "native_unavailable",
                    elapsedSince(startTs),
                    endpoint,
                    "info",
                    actionName,
                    buildDiagnosticExt("action", actionName, "service_type", service)
            );
        }
        try {
            String envelope = buildSoapEnvelope(service, actionName, argumentsXml);
            byte[] payload = envelope.getBytes(QuickCastCharsets.UTF_8);
            // The SOAPACTION value is quoted and joins service and action with '#', e.g.
            // "urn:schemas-upnp-org:service:AVTransport:1#Play" in quotes. linkedHeaders keeps
            // insertion order, so the headers go out in this order.
            Map<String, String> headers = linkedHeaders(
                    "Content-Type", "text/xml; charset=\"utf-8\"",
                    "SOAPACTION", "\"" + service + "#" + actionName + "\""
            );
            RawHttpResponse raw = rawHttpRequest("POST", endpoint, headers, payload);
            int code = raw.statusCode;
            String responseXml = raw.body;
            boolean ok = code >= 200 && code < 300;
            recordDlnaDiagnostic(
                    "soap_action",
                    "dlna.soap.invoke",
                    ok ? "ok" : "http_error",
                    elapsedSince(startTs),
                    endpoint,
                    ok
                            ? "info"
                            : "warning",
                    actionName,
                    buildDiagnosticExt(
                            "action", actionName,
                            "service_type", service,
                            "status_code", String.valueOf(code),
                            "response_bytes", String.valueOf(responseXml.length())
                    )
            );
            if (code >= 200 && code < 300) {
                return new ActionResult(RESULT_OK, responseXml);
            }
            return new ActionResult(RESULT_PROTOCOL_ERROR, responseXml);
        } catch (Exception e) {
            recordDlnaDiagnostic(
                    "soap_action",
                    "dlna.soap.invoke",
                    "network_error",
                    elapsedSince(startTs),
                    endpoint,
                    "error",
                    actionName,
                    buildDiagnosticExt(
                            "action", actionName,
                            "service_type", service,
                            "error", e.getClass().getSimpleName(),
                            "detail", sanitize(e.getMessage())
                    )
            );
            return new ActionResult(RESULT_NETWORK_ERROR, "");
        }
    }

    /**
     * Same status mapping as the Java SOAP path, without diagnostics: 2xx gives RESULT_OK, other
     * statuses RESULT_PROTOCOL_ERROR with the body, and exceptions RESULT_NETWORK_ERROR.
     */
    private static ActionResult httpGet(String url) {
        String endpoint = sanitize(url);
        if (endpoint.isEmpty()) {
            return new ActionResult(RESULT_INVALID_ARGUMENT, "");
        }
        try {
            RawHttpResponse raw = rawHttpRequest("GET", endpoint, new LinkedHashMap<String, String>(), null);
            int code = raw.statusCode;
            String body = raw.body;
            if (code >= 200 && code < 300) {
                return new ActionResult(RESULT_OK, body);
            }
            return new ActionResult(RESULT_PROTOCOL_ERROR, body);
        } catch (Exception e) {
            return new ActionResult(RESULT_NETWORK_ERROR, "");
        }
    }

    /**
     * Scans every service element in the document, including those of embedded devices. A later
     * service of the same type overwrites an earlier one, so the last one listed wins. Types are
     * compared case-insensitively against the exact ":1" strings, so for example AVTransport:2 is
     * not matched. Any parse error is logged, and the URLs collected so far are returned.
     */
    private static ControlUrls parseControlUrls(String descriptionUrl, String descriptionXml) {
        if (descriptionXml == null || descriptionXml.trim().isEmpty()) {
            return new ControlUrls(descriptionUrl, "", "", "");
        }
        String avTransport = "";
        String renderingControl = "";
        String contentDirectory = "";
        try {
            DocumentBuilderFactory factory = newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(descriptionXml)));
            NodeList services = findElements(document, "service");
            Log.i(TAG, "parseControlUrls description=" + descriptionUrl + " services=" + services.getLength());
            for (int i = 0; i < services.getLength(); i++) {
                Node serviceNode = services.item(i);
                if (!(serviceNode instanceof Element)) {
                    continue;
                }
                Element serviceElement = (Element) serviceNode;
                String serviceType = childText(serviceElement, "serviceType");
                String controlPath = childText(serviceElement, "controlURL");
                // Services missing either a type or a control URL are skipped rather than failing
                // the whole parse.
                if (serviceType.isEmpty() || controlPath.isEmpty()) {
                    continue;
                }
                String controlUrl = resolveUrl(descriptionUrl, controlPath);
                if (controlUrl.isEmpty()) {
                    continue;
                }
                Log.i(TAG, "service description=" + descriptionUrl
                        + " type=" + serviceType
                        + " control=" + controlUrl);
                if (SERVICE_AV_TRANSPORT.equalsIgnoreCase(serviceType)) {
                    avTransport = controlUrl;
                } else if (SERVICE_RENDERING_CONTROL.equalsIgnoreCase(serviceType)) {
                    renderingControl = controlUrl;
                } else if (SERVICE_CONTENT_DIRECTORY.equalsIgnoreCase(serviceType)) {
                    contentDirectory = controlUrl;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parseControlUrls failed description=" + descriptionUrl
                    + " bytes=" + descriptionXml.length()
                    + " head=" + headSnippet(descriptionXml), e);
        }
        return new ControlUrls(descriptionUrl, avTransport, renderingControl, contentDirectory);
    }

    /**
     * Searches all descendants, not only direct children, and returns the trimmed text of the
     * first match in document order. Returns "" when there is none.
     */
    private static String childText(Element element, String tagName) {
        if (element == null || tagName == null || tagName.isEmpty()) {
            return "";
        }
        NodeList nodes = findElements(element, tagName);
        if (nodes.getLength() <= 0) {
            return "";
        }
        Node node = nodes.item(0);
        return node == null ? "" : sanitize(node.getTextContent());
    }

    /**
     * Tries the wildcard-namespace lookup first, which matches by local name whatever the prefix.
     * It falls back to a plain tag-name lookup only when that finds nothing.
     */
    private static NodeList findElements(Document document, String tagName) {
        NodeList namespaced = document.getElementsByTagNameNS("*", tagName);
        if (namespaced.getLength() > 0) {
            return namespaced;
        }
        return document.getElementsByTagName(tagName);
    }

    /**
     * Element-scoped twin of the lookup above, with the same wildcard-then-plain order.
     */
    private static NodeList findElements(Element element, String tagName) {
        NodeList namespaced = element.getElementsByTagNameNS("*", tagName);
        if (namespaced.getLength() > 0) {
            return namespaced;
        }
        return element.getElementsByTagName(tagName);
    }

    /**
     * Uses java.net.URI resolution, so an absolute controlURL is returned unchanged. A base or
     * path that URI.create rejects, for example one containing spaces, yields "" and the service
     * is skipped.
     */
    private static String resolveUrl(String baseUrl, String controlPath) {
        String base = sanitize(baseUrl);
        String path = sanitize(controlPath);
        if (base.isEmpty() || path.isEmpty()) {
            return "";
        }
        try {
            URI baseUri = URI.create(base);
            return baseUri.resolve(path).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * serviceType and action are inserted unescaped, and argumentsXml is inserted verbatim.
     * Callers must therefore escape argument values themselves, as the public methods do with
     * escapeXml. The u prefix is bound to the service type namespace.
     */
    private static String buildSoapEnvelope(String serviceType, String action, String argumentsXml) {
        String body = argumentsXml == null ? "" : argumentsXml;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>"
                + "<u:" + action + " xmlns:u=\"" + serviceType + "\">"
                + body
                + "</u:" + action + ">"
                + "</s:Body>"
                + "</s:Envelope>";
    }

    /**
     * A non-empty native result is used as-is. An empty native result or a missing native method
     * falls back to the Java template. A blank title becomes "QuickCast Media". The UPnP class
     * follows the MIME prefix: "audio/mpeg" gives musicTrack, "image/jpeg" gives photo, and
     * anything else, including blank, gives movie. protocolInfo is fully wildcarded, so no MIME
     * type is declared on the res element.
     */
    private static String buildDidlLite(String uri, String title, String mimeType) {
        try {
            String nativeDidl = QuickCast.dlnaBuildDidlLiteNative(uri, title, mimeType);
            if (!nativeDidl.isEmpty()) {
                return nativeDidl;
            }
        } catch (UnsatisfiedLinkError ignored) {
        }
        String displayTitle = sanitize(title);
        if (displayTitle.isEmpty()) {
            displayTitle = "QuickCast Media";
        }
        String mime = sanitize(mimeType).toLowerCase(Locale.US);
        String upnpClass = "object.item.videoItem.movie";
        if (mime.startsWith("audio")) {
            upnpClass = "object.item.audioItem.musicTrack";
        } else if (mime.startsWith("image")) {
            upnpClass = "object.item.imageItem.photo";
        }
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + escapeXml(displayTitle) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + escapeXml(uri) + "</res>"
                + "</item>"
                + "</DIDL-Lite>";
    }

    /**
     * Returns null for empty or malformed JSON so the caller can fall back to Java. Missing keys
     * become empty strings, and the ControlUrls constructor trims every value.
     */
    private static ControlUrls parseNativeControlUrls(String json) {
        String payload = sanitize(json);
        if (payload.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(payload);
            return new ControlUrls(
                    obj.optString("deviceDescriptionUrl", ""),
                    obj.optString("avTransportControlUrl", ""),
                    obj.optString("renderingControlUrl", ""),
                    obj.optString("contentDirectoryControlUrl", "")
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null for empty or malformed JSON. A missing "code" key defaults to
     * RESULT_NETWORK_ERROR, so JSON carrying only responseXml is reported as a failure.
     */
    private static ActionResult parseNativeActionResult(String json) {
        String payload = sanitize(json);
        if (payload.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(payload);
            return new ActionResult(
                    obj.optInt("code", RESULT_NETWORK_ERROR),
                    obj.optString("responseXml", "")
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True when at least one control URL is present; a description URL alone does not count.
     */
    private static boolean isUsableNativeControlUrls(ControlUrls value) {
        if (value == null) {
            return false;
        }
        return value.hasAvTransport() || value.hasRenderingControl() || value.hasContentDirectory();
    }

    /**
     * Builds a fresh parser on each call and returns the trimmed text of the first element with
     * this local name anywhere in the document. Blank input, no match or any parse error gives "".
     */
    private static String firstTagText(String xml, String tagName) {
        if (xml == null || xml.trim().isEmpty() || tagName == null || tagName.isEmpty()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            NodeList nodes = findElements(document, tagName);
            if (nodes.getLength() <= 0) {
                return "";
            }
            Node node = nodes.item(0);
            return node == null ? "" : sanitize(node.getTextContent());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Accepts only http. The port defaults to 80, and getFile keeps any query string in the
     * request path. Sends HTTP/1.0 with Connection: close, so the server ends the body by closing
     * the socket. Caller headers follow the fixed ones, and Content-Length is added only for a
     * non-empty body.
     */
    private static RawHttpResponse rawHttpRequest(String method,
                                                  String url,
                                                  Map<String, String> headers,
                                                      byte[] body) throws Exception {
        URL target = new URL(url);
        String protocol = sanitize(target.getProtocol());
        if (!"http".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("Only http URLs are supported");
        }
        String host = sanitize(target.getHost());
        int port = target.getPort() > 0 ? target.getPort() : 80;
        String path = sanitize(target.getFile());
        if (path.isEmpty()) {
            path = "/";
        }
        // try-with-resources closes the socket after the response is fully read, and also when any
        // step throws.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            OutputStream outputStream = socket.getOutputStream();
            StringBuilder request = new StringBuilder();
            request.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
            request.append("Host: ").append(host);
            // The port is added to the Host header only when it differs from the default 80, e.g.
            // "Host: tv:49152".
            if (port != 80) {
                request.append(':').append(port);
            }
            request.append("\r\n");
            request.append("User-Agent: QuickCast/1.0\r\n");
            request.append("Accept: */*\r\n");
            request.append("Connection: close\r\n");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                request.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
            if (body != null && body.length > 0) {
                request.append("Content-Length: ").append(body.length).append("\r\n");
            }
            request.append("\r\n");
            outputStream.write(request.toString().getBytes(QuickCastCharsets.UTF_8));
            if (body != null && body.length > 0) {
                outputStream.write(body);
            }
            outputStream.flush();
            return readRawHttpResponse(socket.getInputStream());
        }
    }

    /**
     * Reads the head one byte at a time so no body bytes are consumed early. Decoding it as
     * ISO-8859-1 maps each byte to one char. The status comes from the second token of the status
     * line, e.g. "HTTP/1.1 200 OK" gives 200. A missing or non-numeric token leaves
     * RESULT_PROTOCOL_ERROR, which lies outside 2xx, so callers treat it as failure.
     */
    private static RawHttpResponse readRawHttpResponse(InputStream inputStream) throws Exception {
        ByteArrayOutputStream headBuffer = new ByteArrayOutputStream(512);
        // Read header bytes until the terminating CRLFCRLF sequence.
        int matchState = 0;
        // matchState counts the progress through CR LF CR LF. A CR that breaks a partial match
        // sets the state to 1 rather than 0, so "\r\r\n\r\n" still ends the head. Reaching
        // end-of-stream first ends the loop with a partial head.
        while (matchState < 4) {
            int next = inputStream.read();
            if (next == -1) {
                break;
            }
            headBuffer.write(next);
            if ((matchState == 0 || matchState == 2) && next == '\r') {
                matchState++;
            } else if ((matchState == 1 || matchState == 3) && next == '\n') {
                matchState++;
            } else {
                matchState = next == '\r' ? 1 : 0;
            }
        }
        String headText = headBuffer.toString(QuickCastCharsets.ISO_8859_1.name());
        // String.split drops trailing empty strings, so the blank line that ends the head adds no
        // entry.
        String[] lines = headText.split("\\r\\n");
        int statusCode = RESULT_PROTOCOL_ERROR;
        if (lines.length > 0) {
            String[] statusParts = lines[0].split(" ");
            if (statusParts.length >= 2) {
                try {
                    statusCode = Integer.parseInt(statusParts[1]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        long contentLength = -1L;
        // Starts after the status line and skips lines with no colon or a leading colon. If
        // Content-Length appears twice, the last value wins, and an unparsable value means read to
        // end-of-stream.
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if ("Content-Length".equalsIgnoreCase(name)) {
                try {
                    contentLength = Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                    contentLength = -1L;
                }
            }
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        byte[] bodyBytes = readRemainingBytes(inputStream, contentLength);
        String body = new String(bodyBytes, QuickCastCharsets.UTF_8);
        return new RawHttpResponse(statusCode, body);
    }

    /**
     * With a positive length, reads exactly that many bytes or until end-of-stream. With 0 or -1,
     * reads until the peer closes. Example: a length of 10000 is read as 4096, 4096 and then 1808
     * bytes. A read timeout throws out of here and becomes RESULT_NETWORK_ERROR in the callers.
     */
    private static byte[] readRemainingBytes(InputStream inputStream, long contentLength) throws Exception {
        byte[] buffer = new byte[4096];
        int initialSize = contentLength > 0L && contentLength < buffer.length
                ? (int) contentLength
                : buffer.length;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize)) {
            long remaining = contentLength > 0L ? contentLength : -1L;
            while (true) {
                int toRead = remaining > 0L && remaining < buffer.length ? (int) remaining : buffer.length;
                int read = inputStream.read(buffer, 0, toRead);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                if (remaining > 0L) {
                    remaining -= read;
                    if (remaining == 0L) {
                        break;
                    }
                }
            }
            return out.toByteArray();
        }
    }

    /**
     * Pairs the varargs as key, value; a trailing unpaired key is ignored, and LinkedHashMap keeps
     * the call order.
     */
    private static Map<String, String> linkedHeaders(String... entries) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i + 1 < entries.length; i += 2) {
            headers.put(entries[i], entries[i + 1]);
        }
        return headers;
    }

    /**
     * Namespace awareness is needed for the wildcard lookups in findElements. Doctype declarations
     * are disallowed and external entities are turned off, so XML from a device cannot make the
     * parser read outside resources. A document that carries a DOCTYPE then fails to parse. A
     * feature the parser lacks is only logged.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        trySetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        return factory;
    }

    /**
     * Swallows any failure from setFeature and logs it, so an unsupported feature never stops
     * parsing.
     */
    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value)
            throws ParserConfigurationException {
        try {
            factory.setFeature(feature, value);
        } catch (Exception e) {
            Log.w(TAG, "XML parser does not support feature " + feature);
        }
    }

    /**
     * Produces a one-line log preview: newlines become spaces and the text is cut to 200 chars.
     */
    private static String headSnippet(String raw) {
        String normalized = sanitize(raw).replace('\n', ' ').replace('\r', ' ');
        if (normalized.length() <= 200) {
            return normalized;
        }
        return normalized.substring(0, 200);
    }

    /**
     * Null becomes "" and other values are trimmed. This lets every emptiness check treat null and
     * blank input the same way without null tests.
     */
    private static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Builds a JSON object from key, value pairs. A trailing unpaired key is ignored, a pair that
     * put rejects is skipped, and with a repeated key the last value wins.
     */
    private static String buildDiagnosticExt(String... keyValues) {
        if (keyValues == null || keyValues.length == 0) {
            return "";
        }
        JSONObject ext = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            try {
                ext.put(keyValues[i], keyValues[i + 1]);
            } catch (Exception ignored) {
            }
        }
        return ext.toString();
    }

    /**
     * Clamped at zero so a diagnostic never reports a negative cost.
     */
    private static long elapsedSince(long startElapsed) {
        return Math.max(0L, SystemClock.elapsedRealtime() - startElapsed);
    }

    /**
     * '&' is replaced first so the entities added by later replacements are not escaped again,
     * e.g. "a<b&c" becomes "a&lt;b&amp;c". Null becomes "".
     */
    private static String escapeXml(String input) {
        String value = input == null ? "" : input;
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Immutable holder whose fields are always trimmed and never null. Each has* method is true
     * only for a non-empty URL, which the action methods need as their endpoint.
     */
    public static final class ControlUrls {
        private final String deviceDescriptionUrl;
        private final String avTransportControlUrl;
        private final String renderingControlUrl;
        private final String contentDirectoryControlUrl;

        private ControlUrls(String deviceDescriptionUrl,
                            String avTransportControlUrl,
                            String renderingControlUrl,
                            String contentDirectoryControlUrl) {
            this.deviceDescriptionUrl = sanitize(deviceDescriptionUrl);
            this.avTransportControlUrl = sanitize(avTransportControlUrl);
            this.renderingControlUrl = sanitize(renderingControlUrl);
            this.contentDirectoryControlUrl = sanitize(contentDirectoryControlUrl);
        }

        public String getDeviceDescriptionUrl() {
            return deviceDescriptionUrl;
        }

        public String getAvTransportControlUrl() {
            return avTransportControlUrl;
        }

        public String getRenderingControlUrl() {
            return renderingControlUrl;
        }

        public String getContentDirectoryControlUrl() {
            return contentDirectoryControlUrl;
        }

        public boolean hasAvTransport() {
            return !avTransportControlUrl.isEmpty();
        }

        public boolean hasRenderingControl() {
            return !renderingControlUrl.isEmpty();
        }

        public boolean hasContentDirectory() {
            return !contentDirectoryControlUrl.isEmpty();
        }
    }

    /**
     * Pairs a RESULT_* or native code with the raw response XML. The XML is never null and is kept
     * on HTTP errors so SOAP faults can be inspected.
     */
    public static final class ActionResult {
        private final int code;
        private final String responseXml;

        private ActionResult(int code, String responseXml) {
            this.code = code;
            this.responseXml = responseXml == null ? "" : responseXml;
        }

        public int getCode() {
            return code;
        }

        public String getResponseXml() {
            return responseXml;
        }

        public boolean isOk() {
            return code == RESULT_OK;
        }
    }

    /**
     * statusCode holds the HTTP status, or RESULT_PROTOCOL_ERROR when the status line could not be
     * parsed.
     */
    private static final class RawHttpResponse {
        private final int statusCode;
        private final String body;

        private RawHttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
        }
    }

    /**
     * The volume is clamped to 0..100 again here, so even a failure result reports a value in
     * range.
     */
    public static final class VolumeResult {
        private final int code;
        private final int volume;

        private VolumeResult(int code, int volume) {
            this.code = code;
            this.volume = Math.max(0, Math.min(100, volume));
        }

        public int getCode() {
            return code;
        }

        public int getVolume() {
            return volume;
        }

        public boolean isOk() {
            return code == RESULT_OK;
        }
    }

    /**
     * mute is false in every failure result, so callers must check isOk() before trusting it.
     */
    public static final class MuteResult {
        private final int code;
        private final boolean mute;

        private MuteResult(int code, boolean mute) {
            this.code = code;
            this.mute = mute;
        }

        public int getCode() {
            return code;
        }

        public boolean isMute() {
            return mute;
        }

        public boolean isOk() {
            return code == RESULT_OK;
        }
    }
}
