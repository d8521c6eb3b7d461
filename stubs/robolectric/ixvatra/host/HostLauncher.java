// The host launcher: it stands in for the TV host app that loads the plug-in, which is not part of
// this code. It plays the host's part and no more.
package ixvatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.InetAddresses;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ixvatra.plugin.dlna.huan.App;
import ixvatra.plugin.dlna.huan.utils.FileKVStore;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Boots the plug-in under Robolectric as the host app would: App is the Application, the device is
 * a TV on Wi-Fi at 127.0.0.1, the main looper keeps running, and Robolectric's log goes to standard
 * output. A player stand-in answers the plug-in, and a console on standard input sends what the
 * host sends:
 * <pre>
 * name &lt;text&gt;       store the device name and tell the plug-in (ACTION_UPDATE_DEVICE_NAME)
 * whitelist &lt;json&gt;  a discovery whitelist message (handleDlna)
 * upload-log         ask for today's logs (ACTION_UPLOAD_LOG) and print the result
 * network &lt;ip&gt;      a new Wi-Fi address (loopback only here) and the network callback
 * quit               terminate the plug-in (also at the end of the input)
 * </pre>
 * As on a device, what is sent before the plug-in logs "DLNA runtime started" reaches no receiver.
 * Started by main(), which runs this class under Robolectric through JUnitCore. A test run that
 * picks this class up (for example with -Dtest='ixvatra.**') gets a method that returns at once,
 * since only main() hands it the console.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostLauncher {

    private static final String DEVICE_ADDRESS = "127.0.0.1";
    private static final String ACTION_UPDATE_DEVICE_NAME = "ACTION_UPDATE_DEVICE_NAME";
    private static final String ACTION_HANDLE_DLNA = "handleDlna";
    /** Stands for the end of the input in the console queue. */
    private static final String END_OF_INPUT = "\u0000end of input";
    /** Set by main(); without it runPlugin() does nothing. */
    private static final String LAUNCHED_PROPERTY = "ixvatra.host.launched";

    public static void main(String[] args) {
        System.setProperty(LAUNCHED_PROPERTY, "true");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        int exitCode = 0;
        for (Failure failure : new JUnitCore().run(HostLauncher.class).getFailures()) {
            System.err.println(failure.getTrace());
            exitCode = 1;
        }
        // Stand-in servers may leave threads behind; the launcher is done.
        System.exit(exitCode);
    }

    static void print(String line) {
        System.out.println("[host] " + line);
    }

    @Test
    public void runPlugin() throws InterruptedException {
        if (!Boolean.getBoolean(LAUNCHED_PROPERTY)) {
            return;
        }
        ShadowLog.stream = System.out;
        HostDevice.prepare(DEVICE_ADDRESS);
        // Creating the Application starts the plug-in: attachBaseContext, then onCreate.
        Application app = RuntimeEnvironment.getApplication();

        LocalBroadcastManager.getInstance(app).registerReceiver(new PlayerStandIn(),
                new IntentFilter(PlayerStandIn.ACTION_DLNA_STATE));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("upload-log: " + intent.getStringExtra(App.EXTRA_UPLOAD_STATE)
                        + (intent.hasExtra(App.EXTRA_ERROR_CODE)
                        ? " err_code=" + intent.getIntExtra(App.EXTRA_ERROR_CODE, 0)
                        + " err_msg=" + intent.getStringExtra(App.EXTRA_ERROR_MSG) : ""));
            }
        }, new IntentFilter(App.ACTION_UPLOAD_LOG_RESULT));

        BlockingQueue<String> input = readConsole();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            // The main looper's clock follows the real one, so delayed posts run on time.
            long now = System.nanoTime();
            mainLooper.idleFor(Duration.ofNanos(now - last));
            last = now;
            if (line == null) {
                continue;
            }
            if (line.equals(END_OF_INPUT) || line.trim().equals("quit")) {
                print("terminating the plug-in");
                app.onTerminate();
                mainLooper.idle();
                return;
            }
            handle(app, line.trim());
        }
    }

    private static void handle(Application app, String line) {
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String argument = space < 0 ? "" : line.substring(space + 1).trim();
        LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(app);
        switch (command) {
            case "":
                return;
            case "name":
                new FileKVStore(app, "dlna_name_kv_store").putString("dlna_name", argument);
                localBroadcasts.sendBroadcast(new Intent(ACTION_UPDATE_DEVICE_NAME));
                print("name stored: " + argument);
                return;
            case "whitelist":
                localBroadcasts.sendBroadcast(new Intent(ACTION_HANDLE_DLNA).putExtra("data", argument));
                print("whitelist sent: " + argument);
                return;
            case "upload-log":
                app.sendBroadcast(new Intent(App.ACTION_UPLOAD_LOG));
                print("upload-log requested");
                return;
            case "network":
                changeNetwork(argument);
                return;
            default:
                print("unknown command: " + line
                        + " (name <text>, whitelist <json>, upload-log, network <ip>, quit)");
        }
    }

    private static void changeNetwork(String address) {
        InetAddress parsed;
        try {
            // Numeric only: a host name is never looked up.
            parsed = InetAddresses.parseNumericAddress(address);
        } catch (IllegalArgumentException error) {
            print("network: not an IP address: " + address);
            return;
        }
        if (!parsed.isLoopbackAddress()) {
            print("network: only loopback addresses (127.0.0.0/8) are used here");
            return;
        }
        HostDevice.changeWifiAddress(address);
        print("network: Wi-Fi address is now " + address);
    }

    /**
     * Lines of standard input, then END_OF_INPUT.
     */
    private static BlockingQueue<String> readConsole() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException error) {
                print("console: " + error.getMessage());
            }
            lines.add(END_OF_INPUT);
        }, "host-console");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
