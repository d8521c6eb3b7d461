package ixvatra.plugin.dlna.huan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's LAN addresses, as Android's connectivity services report them.
 */
public final class GatewayUtils {

    private GatewayUtils() {
    }

    /**
     * Keys: "wlan0" (Wi-Fi IPv4), "en0" (Ethernet IPv4) with "network_name" (its interface name),
     * and "vpn" (VPN IPv4). A key is present only with a non-empty value, since callers pick the
     * first key present. Reads system services only; no network I/O.
     */
    public static Map<String, String> getIp(Context context) {
        Map<String, String> ips = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    readNetwork(connectivityManager, network, ips);
                }
            }
        }
        if (!ips.containsKey("wlan0")) {
            // Before API 21, or when no Wi-Fi network carries link properties.
            String wifiAddress = readWifiAddress(context);
            if (!wifiAddress.isEmpty()) {
                ips.put("wlan0", wifiAddress);
            }
        }
        return ips;
    }

    /**
     * "192.168.1.23" gives "23". Null or "" gives "".
     */
    public static String extractLastSegment(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return "";
        }
        return ip.substring(ip.lastIndexOf('.') + 1);
    }

    private static void readNetwork(ConnectivityManager connectivityManager, Network network,
            Map<String, String> ips) {
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if (capabilities == null || linkProperties == null) {
            return;
        }
        String address = firstIpv4(linkProperties);
        if (address.isEmpty()) {
            return;
        }
        // A VPN also carries the transport of the network beneath it, so it is tested first.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            if (!ips.containsKey("vpn")) {
                ips.put("vpn", address);
            }
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            if (!ips.containsKey("wlan0")) {
                ips.put("wlan0", address);
            }
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            if (!ips.containsKey("en0")) {
                ips.put("en0", address);
                String interfaceName = linkProperties.getInterfaceName();
                if (!TextUtils.isEmpty(interfaceName)) {
                    ips.put("network_name", interfaceName);
                }
            }
        }
    }

    private static String firstIpv4(LinkProperties linkProperties) {
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            if (linkAddress.getAddress() instanceof Inet4Address) {
                return linkAddress.getAddress().getHostAddress();
            }
        }
        return "";
    }

    /**
     * WifiInfo holds the IPv4 address as an int in network byte order read little-endian; 0 means
     * none.
     */
    private static String readWifiAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        int address = info == null ? 0 : info.getIpAddress();
        if (address == 0) {
            return "";
        }
        return String.format(Locale.ROOT, "%d.%d.%d.%d",
                address & 0xff, (address >> 8) & 0xff, (address >> 16) & 0xff,
                (address >> 24) & 0xff);
    }
}
