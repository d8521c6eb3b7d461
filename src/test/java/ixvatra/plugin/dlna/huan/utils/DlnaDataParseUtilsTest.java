/*
 * Checks DlnaDataParseUtils.getElementValue on one DIDL-Lite item. It should match the exact tag,
 * allow attributes on it, and decode named and numeric character references. Empty and self-closed
 * elements should give an empty string, and a missing or unclosed element null.
 */
package ixvatra.plugin.dlna.huan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the DIDL-Lite a phone sends with SetAVTransportURI. */
@RunWith(RobolectricTestRunner.class)
public class DlnaDataParseUtilsTest {

    /**
     * dc:titleSort comes first, so a prefix match on dc:title would read "wrong"; &#x263A; and
     * &#65; test hex and decimal references.
     */
    private static final String DIDL = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\">"
            + "<dc:titleSort>wrong</dc:titleSort><dc:title>Tom &amp; Jerry &#x263A; &#65;</dc:title>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://h/a?x=1&amp;y=2</upnp:albumArtURI>"
            + "<upnp:artist/><upnp:album></upnp:album></item></DIDL-Lite>";

    @Test
    public void readsElementsWithAttributesAndEntities() {
        assertEquals("Tom & Jerry \u263A A", DlnaDataParseUtils.getElementValue(DIDL, "dc:title"));
        assertEquals("http://h/a?x=1&y=2",
                DlnaDataParseUtils.getElementValue(DIDL, "upnp:albumArtURI"));
        assertEquals("", DlnaDataParseUtils.getElementValue(DIDL, "upnp:artist"));
        assertEquals("", DlnaDataParseUtils.getElementValue(DIDL, "upnp:album"));
        assertNull(DlnaDataParseUtils.getElementValue(DIDL, "upnp:class"));
        assertNull(DlnaDataParseUtils.getElementValue("<dc:title>cut", "dc:title"));
    }
}
