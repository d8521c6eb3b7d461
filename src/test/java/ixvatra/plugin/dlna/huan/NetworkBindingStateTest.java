/*
 * Checks NetworkBindingState's change rule after initialize records an address and interface.
 * update is expected to return true only for a connected callback whose address or interface
 * differs from the last binding, or for the first connected callback after a lost link.
 */
package ixvatra.plugin.dlna.huan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule that LAN recovery rests on: which network callbacks are a binding change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkBindingStateTest {

    @Test
    public void onlyARealBindingChangeCounts() {
        NetworkBindingState state = new NetworkBindingState();
        state.initialize("127.0.0.1", "wlan0");

        assertFalse("first callback matching the initial binding",
                state.update(true, "wifi", "127.0.0.1", "wlan0"));
        assertFalse("same binding again", state.update(true, "wifi", "127.0.0.1", "wlan0"));
        assertTrue("new address", state.update(true, "wifi", "127.0.0.2", "wlan0"));
        assertTrue("new interface", state.update(true, "wifi", "127.0.0.2", "eth0"));
        // A disconnected callback is not itself a change, yet the next connected one counts even
        // with an unchanged address and interface.
        assertFalse("lost link", state.update(false, "wifi", null, null));
        assertTrue("same binding after a lost link",
                state.update(true, "wifi", "127.0.0.2", "eth0"));
    }
}
