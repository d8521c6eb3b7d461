package com.veltenia.cast.example;

import android.content.Context;

import com.veltenia.cast.QuickCast;
import com.veltenia.cast.QuickCastEndpoint;
import com.veltenia.cast.QuickCastEndpointOptions;
import com.veltenia.cast.QuickCastRemoteMediaController;
import com.veltenia.cast.events.QuickCastDiscoveryDeviceEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's example: what a phone app using this SDK does. It discovers a running DLNA renderer
 * over loopback SSDP through {@link QuickCastEndpoint}, resolves its control URLs, drives it with
 * {@link QuickCastRemoteMediaController} (cast the URL given on the command line, play, pause,
 * seek, volume, mute, then read transport, position, volume and mute back), exports diagnostics
 * and closes the endpoint, printing each step's result. The SDK's natives run through the
 * libquickcast.so stand-in (Robolectric shadows), so {@code main} runs this class under
 * RobolectricTestRunner. Start the plug-in first, then:
 * <pre>
 * mvn -q test-compile exec:java -Dexec.mainClass=com.veltenia.cast.example.QuickCastExample \
 *     -Dexec.classpathScope=test -Dexec.args=http://127.0.0.1:8080/movie.mp4
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public final class QuickCastExample {
    /** The sandbox loads this class again, so the URL travels as a system property. */
    private static final String URL_PROPERTY = "quickcast.example.url";
    private static final long DISCOVERY_WAIT_SEC = 10;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(URL_PROPERTY, args.length > 0 ? args[0] : "http://127.0.0.1:8080/movie.mp4");
        Result result = JUnitCore.runClasses(QuickCastExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty(URL_PROPERTY);
        Context context = RuntimeEnvironment.getApplication();
        QuickCastEndpoint endpoint = QuickCastEndpoint.create(
                context, QuickCastEndpointOptions.builder().build());
        print("endpoint created: " + endpoint.getEndpointInstanceId());
        try {
            AtomicReference<QuickCastDiscoveryDeviceEvent> found = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);
            endpoint.addDiscoveryDeviceListener(event -> {
                if (found.compareAndSet(null, event)) {
                    latch.countDown();
                }
            });
            endpoint.startDiscovery();
            print("discovery started, waiting up to " + DISCOVERY_WAIT_SEC + " s");
            if (!latch.await(DISCOVERY_WAIT_SEC, TimeUnit.SECONDS)) {
                print("no renderer found");
                return;
            }
            QuickCastDiscoveryDeviceEvent device = found.get();
            endpoint.stopDiscovery();
            print("renderer found: " + device.getDisplayName() + " at " + device.getAddress() + ":"
                    + device.getPort() + " (" + device.getMetadata() + ")");

            QuickCastRemoteMediaController.ControlUrls urls =
                    QuickCastRemoteMediaController.resolveControlUrlsFromDiscovery(
                            device.getAddress(), device.getPort(), device.getMetadata());
            String avt = urls.getAvTransportControlUrl();
            String rc = urls.getRenderingControlUrl();
            print("control URLs: AVTransport=" + avt + " RenderingControl=" + rc);

            print("castUri " + url + " -> "
                    + QuickCastRemoteMediaController.castUri(avt, url, "QuickCast example", "video/mp4"));
            print("play -> " + QuickCastRemoteMediaController.play(avt));
            print("pause -> " + QuickCastRemoteMediaController.pause(avt));
            print("seek 00:00:30 -> " + QuickCastRemoteMediaController.seek(avt, "00:00:30"));
            print("setVolume 40 -> " + QuickCastRemoteMediaController.setVolume(rc, 40));
            print("setMute true -> " + QuickCastRemoteMediaController.setMute(rc, true));

            QuickCastRemoteMediaController.ActionResult transport =
                    QuickCastRemoteMediaController.getTransportInfo(avt);
            print("getTransportInfo -> " + transport.getCode() + " state="
                    + field(transport.getResponseXml(), "CurrentTransportState"));
            QuickCastRemoteMediaController.ActionResult position =
                    QuickCastRemoteMediaController.getPositionInfo(avt);
            print("getPositionInfo -> " + position.getCode() + " relTime="
                    + field(position.getResponseXml(), "RelTime") + " duration="
                    + field(position.getResponseXml(), "TrackDuration"));
            QuickCastRemoteMediaController.VolumeResult volume =
                    QuickCastRemoteMediaController.getVolume(rc);
            print("getVolume -> " + volume.getCode() + " volume=" + volume.getVolume());
            QuickCastRemoteMediaController.MuteResult mute = QuickCastRemoteMediaController.getMute(rc);
            print("getMute -> " + mute.getCode() + " mute=" + mute.isMute());

            File diagnostics = QuickCast.exportDiagnostics(context, "example");
            // Robolectric deletes its data dir at exit, so the zip is kept under target/.
            Path kept = Files.copy(diagnostics.toPath(), Paths.get("target", diagnostics.getName()));
            print("diagnostics exported: " + kept.toAbsolutePath() + " (" + Files.size(kept) + " bytes)");
        } finally {
            endpoint.close();
            print("endpoint closed");
        }
    }

    /** Text of the first element with this local name in a SOAP response, or "" if none. */
    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
