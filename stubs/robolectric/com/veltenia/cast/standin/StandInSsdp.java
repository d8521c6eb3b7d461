/*
 * Stand-in for the native DLNA engine libquickcast.so, which ships apart from this code and cannot
 * be had here: SSDP over unicast UDP. The responder answers M-SEARCH for media renderers with one
 * answer for each of a runtime's renderers (within the discovery whitelist); probe() is the control
 * point's search behind dlnaProbeDiscoveryNative. The responder's port and the probe's target are
 * system properties with loopback defaults.
 */
package com.veltenia.cast.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInSsdp {
    static final String SSDP_ADDRESS_PROPERTY = "quickcast.ssdp.address";

    private final StandInRuntime runtime;
    private final DatagramSocket socket;

    StandInSsdp(StandInRuntime runtime, InetAddress address, int port) throws IOException {
        this.runtime = runtime;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(address, port));
        } catch (IOException failure) {
            socket.close();
            throw failure;
        }
        Thread thread = new Thread(this::respond, "quickcast-standin-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    private void respond() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Map<String, String> headers = headers(new String(packet.getData(), 0,
                        packet.getLength(), StandardCharsets.UTF_8));
                if (!headers.containsKey("M-SEARCH")) {
                    continue;
                }
                for (String[] answer : runtime.ssdpAnswers(headers.getOrDefault("ST", "").trim(),
                        packet.getAddress().getHostAddress())) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: " + answer[1] + "\r\nST: " + StandInRuntime.DEVICE_TYPE
                            + "\r\nUSN: " + answer[0] + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException closedOrFailed) {
                // The loop ends once the socket is closed; a failed send drops the answers left.
            }
        }
    }

    /**
     * Sends one M-SEARCH for media renderers to the configured address and collects the answers
     * for receiveWindowMs, waiting at most socketTimeoutMs per read. Each device is read once
     * (its description gives the name) and reported as {id, name, host, port, meta, source},
     * meta holding location=URL.
     */
    static String probe(int socketTimeoutMs, int receiveWindowMs) {
        String target = System.getProperty(SSDP_ADDRESS_PROPERTY, "127.0.0.1:1900");
        int colon = target.lastIndexOf(':');
        Map<String, String> locations = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + StandInRuntime.DEVICE_TYPE
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(search, search.length, new InetSocketAddress(
                    target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))));
            long end = System.nanoTime() + receiveWindowMs * 1_000_000L;
            byte[] buffer = new byte[2048];
            for (long left = receiveWindowMs; left > 0;
                    left = (end - System.nanoTime()) / 1_000_000L) {
                socket.setSoTimeout((int) Math.max(1L, Math.min(socketTimeoutMs, left)));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException quiet) {
                    continue;
                }
                Map<String, String> headers = headers(new String(packet.getData(), 0,
                        packet.getLength(), StandardCharsets.UTF_8));
                String usn = headers.getOrDefault("USN", "");
                String location = headers.getOrDefault("LOCATION", "").trim();
                if (!location.isEmpty()) {
                    locations.putIfAbsent(usn.split("::")[0].trim(), location);
                }
            }
        } catch (IOException | RuntimeException failure) {
            // A failed search reports what it found so far.
        }
        JSONArray devices = new JSONArray();
        for (Map.Entry<String, String> device : locations.entrySet()) {
            try {
                URL location = new URL(device.getValue());
                devices.put(new JSONObject()
                        .put("id", device.getKey())
                        .put("name", friendlyName(location, socketTimeoutMs))
                        .put("host", location.getHost())
                        .put("port", location.getPort())
                        .put("meta", "location=" + device.getValue())
                        .put("source", "ssdp"));
            } catch (IOException | JSONException unusable) {
                // A device whose location is not a URL is left out.
            }
        }
        return devices.toString();
    }

    /** The friendlyName of the device description, or "" when it cannot be read. */
    private static String friendlyName(URL location, int timeoutMs) {
        try {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder().parse(connection.getInputStream())
                        .getElementsByTagNameNS("*", "friendlyName").item(0).getTextContent();
            } finally {
                connection.disconnect();
            }
        } catch (Exception unreadable) {
            return "";
        }
    }

    /** Header names upper-cased; the request or status line is kept as its first word. */
    private static Map<String, String> headers(String message) {
        Map<String, String> headers = new LinkedHashMap<>();
        String[] lines = message.split("\r\n");
        headers.put(lines[0].split(" ")[0].toUpperCase(Locale.US), lines[0]);
        for (int index = 1; index < lines.length; index++) {
            int colon = lines[index].indexOf(':');
            if (colon > 0) {
                headers.put(lines[index].substring(0, colon).trim().toUpperCase(Locale.US),
                        lines[index].substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
