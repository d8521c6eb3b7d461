/*
 * Checks finer rules through the plug-in, which PluginTestHost starts afresh for each test. The
 * media type is expected to come from upnp:class before the URI's extension. Controls from a phone
 * other than the one that cast are expected to be refused as superseded. Several textual forms of
 * the player's position report are expected to be read. A zero-padded whitelist IP is expected to
 * be refused.
 */
package ixvatra.plugin.dlna.huan;

import static ixvatra.plugin.dlna.huan.PluginTestHost.OTHER_PHONE;
import static ixvatra.plugin.dlna.huan.PluginTestHost.TV;
import static ixvatra.plugin.dlna.huan.PluginTestHost.answersSearchFrom;
import static ixvatra.plugin.dlna.huan.PluginTestHost.await;
import static ixvatra.plugin.dlna.huan.PluginTestHost.element;
import static ixvatra.plugin.dlna.huan.PluginTestHost.relTime;
import static ixvatra.plugin.dlna.huan.PluginTestHost.setUri;
import static ixvatra.plugin.dlna.huan.PluginTestHost.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;


/** The rules the plug-in's features rest on, through the running plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PluginRulesTest {

    private PluginTestHost host;

    @Before
    public void startPlugin() throws Exception {
        host = PluginTestHost.start();
    }

    @Test
    public void theUpnpClassBeatsTheExtension() throws Exception {
        // a.mp3 tagged as a photo is expected to give 11, and b.jpg tagged as a track 15, so the
        // class wins over the extension.
        setUri(TV, "http://127.0.0.1:8000/a.mp3",
                "<upnp:class>object.item.imageItem.photo</upnp:class>");
        setUri(TV, "http://127.0.0.1:8000/b.jpg",
                "<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
        // Without metadata, c.jpg falls back to its extension (11), and its title to the last path
        // segment.
        setUri(TV, "http://127.0.0.1:8000/c.jpg", "");
        // The expected 7, not the 15 given for a music track, shows ".mp3" is not found when a
        // query ends the URI.
        setUri(TV, "http://127.0.0.1:8000/d.mp3?x=1", "");

        assertEquals(11, host.lastPlayerIntent(1).getIntExtra("type", 0));
        assertEquals(15, host.lastPlayerIntent(2).getIntExtra("type", 0));
        assertEquals(11, host.lastPlayerIntent(3).getIntExtra("type", 0));
        assertEquals("the extension ends the whole URI", 7,
                host.lastPlayerIntent(4).getIntExtra("type", 0));
        assertEquals("c.jpg", host.lastPlayerIntent(3).getStringExtra("title"));
    }

    @Test
    public void aControlForAReplacedPlaybackAnswers10() throws Exception {
        // The cast comes from TV's address, while Pause and Seek below come from OTHER_PHONE.
        setUri(TV, "http://127.0.0.1:8000/movie.mp4", "");

        String[] pause = soap(OTHER_PHONE, "AVTransport", "Pause", "");
        String[] seek = soap(OTHER_PHONE, "AVTransport", "Seek",
                "<Unit>REL_TIME</Unit><Target>0:00:10</Target>");

        // Result 10 (superseded) is a UPnP 701 fault carrying the plug-in's message.
        for (String[] reply : new String[][] {pause, seek}) {
            assertEquals("500", reply[0]);
            assertEquals("701", element(reply[1], "errorCode"));
            assertEquals("playback was replaced", element(reply[1], "errorDescription"));
        }
        // Waiting for broadcast 1 and then idling lets any further broadcast land, so a count of
        // one means the refused controls sent nothing.
        host.lastPlayerIntent(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("only the cast reached the player", 1, host.playerIntents.size());
    }

    @Test
    public void thePlayersMetricForms() throws Exception {
        setUri(TV, "http://127.0.0.1:8000/movie.mp4", "");

        // Each pair is a raw eventData value and the RelTime expected. Positions are in
        // milliseconds, e.g. 65000 ms = 65 s = 0:01:05, given bare, as JSON, or in the position=
        // and position: forms.
        String[][] forms = {{"5000", "0:00:05"}, {"{\"position\":65000}", "0:01:05"},
                {"{position=125000}", "0:02:05"}, {"{position:185000}", "0:03:05"}};
        for (String[] form : forms) {
            host.localBroadcast(new Intent("ACTION_DLNA_PLAYER_STATE")
                    .putExtra("eventName", "position").putExtra("eventData", form[0]));
            // Every expected time differs, so each await also shows the previous form was
            // replaced.
            await(form[0], () -> form[1].equals(relTime()));
        }
    }

    @Test
    public void aWhitelistIpWithALeadingZeroIsRefused() throws Exception {
        // Enabling the whitelist while it is empty is expected to silence even TV's address.
        whitelist("{\"action\":\"enableWhiteList\",\"status\":true}");
        await("the filter", () -> !answersSearchFrom(TV));
        // The last part 02 carries a leading zero; the entry is expected to be refused, so
        // OTHER_PHONE stays unanswered.
        whitelist("{\"action\":\"addIpToWhiteList\",\"ip\":\"127.0.0.02\"}");
        // Whitelist messages are handled in order, so once this one shows, the one above has been.
        whitelist("{\"action\":\"addIpToWhiteList\",\"ip\":\"127.0.0.1\"}");

        await("the whitelist", () -> answersSearchFrom(TV));
        assertFalse(answersSearchFrom(OTHER_PHONE));
    }

    /**
     * Sends one whitelist command as a handleDlna local broadcast, with the JSON in "data", and
     * then idles the main looper.
     */
    private void whitelist(String json) {
        host.localBroadcast(new Intent("handleDlna").putExtra("data", json));
    }
}
