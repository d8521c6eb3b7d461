package ixvatra.plugin.dlna.huan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltenia.cast.internal.nativebridge.QuickCastNativeLibraryLoadCoordinator;

import ixvatra.host.HostDevice;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts App as the host does (the host launcher's device: Wi-Fi at 127.0.0.1) and plays the
 * phones, which reach the receiver over loopback. Test classes using it need
 * {@code @LazyApplication(ON)} and {@code @Config(application = App.class)}, so that the device is
 * set up before the plug-in starts.
 */
final class PluginTestHost {

    static final String TV = "127.0.0.1";
    /** A second phone: the same loopback, another source address. */
    static final String OTHER_PHONE = "127.0.0.2";
    static final int HTTP_PORT = 10888;

    /** ACTION_DLNA_STATE broadcasts the plug-in sent to the host player. */
    final List<Intent> playerIntents = new CopyOnWriteArrayList<>();
    final App app;

    private PluginTestHost(App app) {
        this.app = app;
    }

    /**
     * Clears what an earlier test left in this sandbox's statics, prepares the device, creates the
     * Application and waits until the plug-in's startup has finished (its network monitor is the
     * last thing it registers).
     */
    static PluginTestHost start() throws Exception {
        QuickCastNativeLibraryLoadCoordinator.resetForTests();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        HostDevice.prepare(TV);

        PluginTestHost host = new PluginTestHost((App) RuntimeEnvironment.getApplication());
        ConnectivityManager connectivity = (ConnectivityManager) host.app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        await("plug-in startup", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                host.playerIntents.add(intent);
            }
        }, new IntentFilter("ACTION_DLNA_STATE"));
        return host;
    }

    /** The last ACTION_DLNA_STATE broadcast, once the main looper has delivered it. */
    Intent lastPlayerIntent(int count) {
        await(count + " player broadcasts", () -> playerIntents.size() >= count);
        return playerIntents.get(count - 1);
    }

    void localBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock following the real one, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what);
            }
        }
    }

    // ---- The phones ----

    static String description(String tv) throws IOException {
        return http(TV, tv, "GET", "/description.xml", "", "")[1];
    }

    /** {HTTP status, body} of a SOAP action sent from the phone at {@code from}. */
    static String[] soap(String from, String service, String action, String arguments)
            throws IOException {
        Matcher control = Pattern.compile("<serviceType>urn:schemas-upnp-org:service:" + service
                + ":1</serviceType>.*?<controlURL>(.*?)</controlURL>", Pattern.DOTALL)
                .matcher(description(TV));
        if (!control.find()) {
            throw new IOException("No " + service + " in the description");
        }
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>"
                + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        return http(from, TV, "POST", control.group(1), "SOAPACTION: \"" + type + "#" + action
                + "\"\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n", envelope);
    }

    /** SetAVTransportURI with DIDL-Lite metadata whose item holds {@code itemXml}. */
    static String[] setUri(String from, String uri, String itemXml) throws IOException {
        String didl = itemXml.isEmpty() ? "" : "<DIDL-Lite"
                + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\">" + itemXml + "</item></DIDL-Lite>";
        return soap(from, "AVTransport", "SetAVTransportURI", "<CurrentURI>" + escape(uri)
                + "</CurrentURI><CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>");
    }

    static String transportState() {
        try {
            return element(soap(TV, "AVTransport", "GetTransportInfo", "")[1],
                    "CurrentTransportState");
        } catch (IOException error) {
            return null;
        }
    }

    static String relTime() {
        try {
            return element(soap(TV, "AVTransport", "GetPositionInfo", "")[1], "RelTime");
        } catch (IOException error) {
            return null;
        }
    }

    /** The friendly name the receiver at this address publishes, or null when none answers. */
    static String nameOrNull(String tv) {
        try {
            return element(description(tv), "friendlyName");
        } catch (IOException error) {
            return null;
        }
    }

    /** Whether an M-SEARCH sent from this address to the receiver's SSDP port is answered. */
    static boolean answersSearchFrom(String phone) {
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(phone, 0))) {
            socket.setSoTimeout(1000);
            socket.send(new DatagramPacket(search, search.length,
                    new InetSocketAddress(TV, Integer.getInteger("quickcast.ssdp.port", 1900))));
            socket.receive(new DatagramPacket(new byte[2048], 2048));
            return true;
        } catch (SocketTimeoutException noAnswer) {
            return false;
        } catch (IOException error) {
            throw new AssertionError(error);
        }
    }

    static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL)
                .matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** One HTTP/1.1 exchange from the local address {@code from}; returns {status, body}. */
    private static String[] http(String from, String host, String method, String path,
            String headers, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress(host, HTTP_PORT), 5000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + host + ":" + HTTP_PORT
                    + "\r\nUser-Agent: phone-test\r\nConnection: close\r\n" + headers
                    + "Content-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                reply.write(buffer, 0, count);
            }
            String text = reply.toString(StandardCharsets.UTF_8.name());
            int headerEnd = text.indexOf("\r\n\r\n");
            return new String[] {text.substring(9, 12),
                    headerEnd < 0 ? "" : text.substring(headerEnd + 4)};
        }
    }
}
