/*
 * Drives the running plug-in end to end, as the host and phones would. PluginTestHost starts App,
 * and each test then sends SOAP, SSDP or HTTP requests over loopback to the receiver at TV, or
 * local broadcasts as the host. The tests check the ACTION_DLNA_STATE broadcasts the player gets,
 * the state the receiver reports back, or the published name. Player broadcasts are collected
 * afresh for each test, so lastPlayerIntent(n) is the n-th one that test caused. Effects that
 * arrive later are polled with await, which also runs the main looper.
 */
package ixvatra.plugin.dlna.huan;

import static ixvatra.plugin.dlna.huan.PluginTestHost.OTHER_PHONE;
import static ixvatra.plugin.dlna.huan.PluginTestHost.TV;
import static ixvatra.plugin.dlna.huan.PluginTestHost.await;
import static ixvatra.plugin.dlna.huan.PluginTestHost.element;
import static ixvatra.plugin.dlna.huan.PluginTestHost.answersSearchFrom;
import static ixvatra.plugin.dlna.huan.PluginTestHost.nameOrNull;
import static ixvatra.plugin.dlna.huan.PluginTestHost.relTime;
import static ixvatra.plugin.dlna.huan.PluginTestHost.setUri;
import static ixvatra.plugin.dlna.huan.PluginTestHost.soap;
import static ixvatra.plugin.dlna.huan.PluginTestHost.transportState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ixvatra.host.HostDevice;
import ixvatra.host.PlayerStandIn;
import ixvatra.plugin.dlna.huan.utils.FileKVStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** The plug-in's features, through App and DlnaManager as the host starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PluginFeaturesTest {

    /**
     * Gives the upload test a fresh folder to stand for the log server, removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PluginTestHost host;

    @Before
    public void startPlugin() throws Exception {
        // start() resets the statics an earlier test left and waits until the plug-in has
        // registered its network callback, so the receiver is listening before any request below.
        host = PluginTestHost.start();
    }

    @Test
    public void startsTheReceiverWhenTheHostStartsThePlugin() throws Exception {
        // description fetches /description.xml from the receiver's HTTP port, and element returns
        // the text of the first matching tag, found by regex.
        String description = PluginTestHost.description(TV);
        // The _1 suffix is the name expected on first start;
        // recoversTheLanReceiverAfterANetworkChange expects _2 after the address changes.
        assertEquals("小柚投屏_1", element(description, "friendlyName"));
        assertEquals("Demo Screen LLC", element(description, "manufacturer"));
        assertTrue(description.contains("urn:schemas-upnp-org:service:AVTransport:1"));
    }

    @Test
    public void castsASongFromAPhone() throws Exception {
        // setUri wraps the item XML in DIDL-Lite, escapes it and the URI, and sends them as
        // CurrentURI and CurrentURIMetaData.
        String[] reply = setUri(TV, "http://127.0.0.1:8000/media/track", "<dc:title>Night Train</dc:title>"
                + "<upnp:artist>The Locals</upnp:artist><upnp:album>Lines</upnp:album>"
                + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
                + "http://127.0.0.1:8000/cover.jpg</upnp:albumArtURI>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>");

        // reply[0] is the three-digit status cut from the status line; reply[1] is the body after
        // the blank line.
        assertEquals("200", reply[0]);
        // Waits up to 15 s for this test's first player broadcast and returns it.
        Intent intent = host.lastPlayerIntent(1);
        assertEquals("playerUrl", intent.getStringExtra("actionType"));
        assertEquals("http://127.0.0.1:8000/media/track", intent.getStringExtra("url"));
        assertEquals("Night Train", intent.getStringExtra("title"));
        // A musicTrack upnp:class is expected to give player type 15. PluginRulesTest shows a
        // photo class giving 11.
        assertEquals(15, intent.getIntExtra("type", 0));
        assertEquals("The Locals", intent.getStringExtra("artist"));
        assertEquals("Lines", intent.getStringExtra("album"));
        assertEquals("http://127.0.0.1:8000/cover.jpg", intent.getStringExtra("albumiconuri"));
        assertEquals("dlna", intent.getStringExtra("user_agent"));
        // No PlayerStandIn is registered here, and the state expected right after the cast is
        // TRANSITIONING. reportsThePlayersStateBackToPhones registers one and waits for PLAYING.
        assertEquals("TRANSITIONING", transportState());
    }

    @Test
    public void playPauseSeekStopAndClearFromAPhone() throws Exception {
        // Broadcast 1 is this cast; Play, Pause, Seek and Stop are 2 to 5, the second cast is 6,
        // and the clearing call is 7.
        setUri(TV, "http://127.0.0.1:8000/movie.mp4", "");
        assertEquals("200", soap(TV, "AVTransport", "Play", "<Speed>1</Speed>")[0]);
        assertEquals("200", soap(TV, "AVTransport", "Pause", "")[0]);
        assertEquals("200", soap(TV, "AVTransport", "Seek",
                "<Unit>REL_TIME</Unit><Target>0:01:30</Target>")[0]);
        assertEquals("200", soap(TV, "AVTransport", "Stop", "")[0]);
        setUri(TV, "http://127.0.0.1:8000/movie.mp4", "");
        // An empty CurrentURI is answered with 200, reaches the player as a stop, and leaves
        // NO_MEDIA_PRESENT.
        assertEquals("200", setUri(TV, "", "")[0]);

        assertEquals("play", host.lastPlayerIntent(2).getStringExtra("action"));
        assertEquals("pause", host.lastPlayerIntent(3).getStringExtra("action"));
        Intent seek = host.lastPlayerIntent(4);
        assertEquals("seekTo", seek.getStringExtra("action"));
        // The REL_TIME target 0:01:30 is 60 + 30 = 90 s, sent to the player in milliseconds: 90
        // 000.
        assertEquals(90_000L, seek.getLongExtra("position", -1L));
        assertEquals("cast_dlna", seek.getStringExtra("__from__"));
        assertEquals("stop", host.lastPlayerIntent(5).getStringExtra("action"));
        assertEquals("stop", host.lastPlayerIntent(7).getStringExtra("action"));
        assertEquals("NO_MEDIA_PRESENT", transportState());
    }

    @Test
    public void setsVolumeAndMuteFromAPhone() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream's maximum is read so the expected index can be scaled from the 0–100
        // UPnP volume.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        assertEquals("200", soap(TV, "RenderingControl", "SetVolume",
                "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>")[0]);
        assertEquals("200", soap(TV, "RenderingControl", "SetMute",
                "<Channel>Master</Channel><DesiredMute>1</DesiredMute>")[0]);

        // Volume 40 is expected at max*40/100, rounded to nearest by the +50: with max 15, (600 +
        // 50) / 100 = 6.
        assertEquals((max * 40 + 50) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // GetVolume is expected to answer the UPnP value 40 that was set, not the device index,
        // and GetMute the 1.
        assertEquals("40", element(soap(TV, "RenderingControl", "GetVolume",
                "<Channel>Master</Channel>")[1], "CurrentVolume"));
        assertEquals("1", element(soap(TV, "RenderingControl", "GetMute",
                "<Channel>Master</Channel>")[1], "CurrentMute"));
    }

    @Test
    public void reportsThePlayersStateBackToPhones() throws Exception {
        // With PlayerStandIn receiving the player broadcasts, the state and position reported to
        // phones are expected to follow Play and Seek.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new PlayerStandIn(),
                new IntentFilter(PlayerStandIn.ACTION_DLNA_STATE));
        setUri(TV, "http://127.0.0.1:8000/movie.mp4", "");
        soap(TV, "AVTransport", "Play", "<Speed>1</Speed>");

        // await polls every 20 ms, idling the main looper each time, and fails after 15 s.
        await("PLAYING", () -> "PLAYING".equals(transportState()));
        soap(TV, "AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:00:42</Target>");
        // The seek target is expected back unchanged as RelTime.
        await("the position", () -> "0:00:42".equals(relTime()));
    }

    @Test
    public void renamesTheDevice() throws Exception {
        // The test expects the plug-in to read this store and key on ACTION_UPDATE_DEVICE_NAME and
        // to publish the padded name trimmed.
        new FileKVStore(host.app, "dlna_name_kv_store").putString("dlna_name", " Living Room ");
        // localBroadcast also idles the main looper, so the receivers have run before the next
        // line.
        host.localBroadcast(new Intent("ACTION_UPDATE_DEVICE_NAME"));

        await("the new name", () -> "Living Room".equals(nameOrNull(TV)));
    }

    @Test
    public void discoveryAnswersOnlyWhitelistedPhones() throws Exception {
        assertTrue(answersSearchFrom(TV));
        host.localBroadcast(new Intent("handleDlna")
                .putExtra("data", "{\"action\":\"addIpToWhiteList\",\"ip\":\"127.0.0.2\"}"));
        host.localBroadcast(new Intent("handleDlna")
                .putExtra("data", "{\"action\":\"enableWhiteList\",\"status\":true}"));

        // Each answersSearchFrom call waits up to 1 s for a reply, so every poll of this condition
        // can take that long.
        await("the filter", () -> !answersSearchFrom(TV));
        assertTrue(answersSearchFrom(OTHER_PHONE));
    }

    @Test
    public void recoversTheLanReceiverAfterANetworkChange() throws Exception {
        // After the Wi-Fi address changes to OTHER_PHONE's, the receiver is expected to publish
        // there as _2 and to stop answering on 127.0.0.1.
        HostDevice.changeWifiAddress(OTHER_PHONE);

        await("the receiver on the new address", () -> "小柚投屏_2".equals(nameOrNull(OTHER_PHONE)));
        assertNull(nameOrNull(TV));
    }

    @Test
    public void uploadsTheDaysLogsOnRequest() throws Exception {
        // hlog.server.dir sends the copied logs into this temporary folder. It is cleared in
        // finally so later tests do not inherit it.
        File server = folder.newFolder("log-server");
        System.setProperty("hlog.server.dir", server.getPath());
        AtomicReference<String> state = new AtomicReference<>();
        try {
            // The result receiver is registered before the request is sent, so the result
            // broadcast cannot arrive unheard.
            host.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    state.set(intent.getStringExtra(App.EXTRA_UPLOAD_STATE));
                }
            }, new IntentFilter(App.ACTION_UPLOAD_LOG_RESULT));
            host.app.sendBroadcast(new Intent(App.ACTION_UPLOAD_LOG));

            await("the upload result", () -> state.get() != null);
        } finally {
            System.clearProperty("hlog.server.dir");
        }
        assertEquals(App.STATE_SUCCESS, state.get());
        // Exactly one file is expected: the one day's log copied to the server folder.
        assertEquals(1, server.listFiles().length);
    }

    @Test
    public void tearsDownOnTerminate() throws Exception {
        // dlnaManager is private in App. It is read by reflection so the same manager can be
        // restarted after onTerminate.
        Field field = App.class.getDeclaredField("dlnaManager");
        field.setAccessible(true);
        DlnaManager manager = (DlnaManager) field.get(host.app);
        // After onTerminate the description fetch is expected to give null, and a SOAP request to
        // fail with an IOException.
        host.app.onTerminate();

        assertNull(nameOrNull(TV));
        try {
            soap(TV, "AVTransport", "Play", "<Speed>1</Speed>");
            fail("The receiver still answers");
        } catch (IOException expected) {
            // Nothing listens any more.
        }

        // The stopped manager starts again and serves requests and host commands.
        manager.startDlna(true, false);
        try {
            assertEquals("200", setUri(TV, "http://127.0.0.1:8000/movie.mp4", "")[0]);
            new FileKVStore(host.app, "dlna_name_kv_store").putString("dlna_name", "Den");
            host.localBroadcast(new Intent("ACTION_UPDATE_DEVICE_NAME"));
            await("the new name", () -> "Den".equals(nameOrNull(TV)));
        } finally {
            // Stopped in finally, so the fixed HTTP port is not left bound for the next test.
            manager.stop();
        }
    }
}
