// Part of the host launcher: it stands in for the TV the host app runs on, which is not part of
// this code. The device's state is set through Robolectric's shadows.
package ixvatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The TV: a device build, and a Wi-Fi network (interface wlan0) that is the default network.
 */
public final class HostDevice {

    /** Any fingerprint but "robolectric", so that the plug-in loads its natives as on a device. */
    private static final String FINGERPRINT =
            "ixvatra/tv_box/tv_box:15/AP3A.240905.015/1:user/release-keys";
    private static final String WIFI_INTERFACE = "wlan0";

    private HostDevice() {
    }

    /**
     * Sets the build and the Wi-Fi address. Runs before the plug-in's Application is created, so
     * it uses the system context; Robolectric keeps connectivity state process-wide.
     */
    public static void prepare(String wifiAddress) {
        ShadowBuild.setFingerprint(FINGERPRINT);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setLinkProperties(wifiNetwork(), linkProperties(wifiAddress));
    }

    /**
     * Gives the Wi-Fi network a new address and tells the registered network callbacks, as the
     * system does when DHCP hands out a new lease.
     */
    public static void changeWifiAddress(String wifiAddress) {
        LinkProperties properties = linkProperties(wifiAddress);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager());
        connectivity.setLinkProperties(wifiNetwork(), properties);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(wifiNetwork(), properties);
        }
    }

    private static ConnectivityManager connectivityManager() {
        Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        return (ConnectivityManager) system.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static Network wifiNetwork() {
        return connectivityManager().getActiveNetwork();
    }

    private static LinkProperties linkProperties(String address) {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(WIFI_INTERFACE);
        // A numeric address only; throws IllegalArgumentException for anything else.
        properties.addLinkAddress(new LinkAddress(InetAddresses.parseNumericAddress(address), 24));
        return properties;
    }
}
