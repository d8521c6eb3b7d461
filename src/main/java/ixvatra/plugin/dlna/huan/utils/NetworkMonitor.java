/*
 * Watches the system's network and reports its state to one listener. register() uses a
 * default-network callback from Android 7.0 (N) on and a CONNECTIVITY_ACTION broadcast receiver
 * before that, then runs one check at once so the listener gets the current state without waiting
 * for an event. Every callback or broadcast funnels into the same checkNetworkStatus, which reads
 * a fresh snapshot and reports it. The two registered flags make a repeated register() a no-op and
 * let unregister() skip when nothing is registered.
 */
package ixvatra.plugin.dlna.huan.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 网络变化监听辅助类，负责注册/注销网络监听并回调最新网络状态.
 */
public class NetworkMonitor {
    /**
     * Application context; the broadcast receiver is registered and unregistered through this same
     * object.
     */
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final NetworkListener listener;
    /**
     * Created on the first registration and kept so that unregister passes the very same instance
     * back to the system.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver broadcastReceiver;

    /**
     * These flags are cleared in unregister's finally blocks even when the platform throws, so a
     * later register() builds and registers a fresh callback or receiver.
     */
    private boolean networkCallbackRegistered = false;
    private boolean broadcastReceiverRegistered = false;

    /**
     * 构造函数.
     *
     * @param context  上下文
     * @param listener 网络状态回调
     */
    public NetworkMonitor(Context context, NetworkListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // The service is looked up on the context passed in and may be null; then register()
        // reports "disconnected" once and unregister() does nothing.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 注册网络变化监听，并立即回调当前网络状态.
     */
    public void register() {
        if (connectivityManager == null) {
            // Even without a ConnectivityManager the listener gets one call: not connected, no
            // Wi-Fi, empty network info.
            notifyNetworkChanged(false, false, "");
            return;
        }
        // registerDefaultNetworkCallback needs API 24 (N), so older versions fall back to the
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0 及以上，使用 NetworkCallback
            registerNetworkCallback();
        } else {
            // Android 6.0 及以下，使用 BroadcastReceiver
            registerBroadcastReceiver();
        }
        // 立即回调一次当前状态
        checkNetworkStatus();
    }

    /**
     * 注销网络变化监听.
     */
    public void unregister() {
        if (connectivityManager == null) {
            return;
        }
        // Uses the same API test as register(), so it removes whichever mechanism register()
        // installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0 及以上，注销 NetworkCallback
            if (networkCallback != null && networkCallbackRegistered) {
                // An IllegalArgumentException from the platform is swallowed here.
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    // 忽略注销异常
                } finally {
                    networkCallbackRegistered = false;
                }
            }
        } else {
            // Android 6.0 及以下，注销 BroadcastReceiver
            if (broadcastReceiver != null && broadcastReceiverRegistered) {
                try {
                    context.unregisterReceiver(broadcastReceiver);
                } catch (IllegalArgumentException e) {
                    // 忽略注销异常
                } finally {
                    broadcastReceiverRegistered = false;
                }
            }
        }
    }

    /**
     * 注册 NetworkCallback（适用于 Android 7.0+）.
     */
    private void registerNetworkCallback() {
        // A second register() while registered keeps the existing callback and does not register
        // another.
        if (networkCallbackRegistered) {
            return;
        }
        // Each event ignores its arguments and re-reads the whole state, so the listener always
        // gets a full snapshot and may see the same state several times.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                checkNetworkStatus();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                checkNetworkStatus();
            }

            @Override
            public void onLost(Network network) {
                checkNetworkStatus();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                checkNetworkStatus();
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        networkCallbackRegistered = true;
    }

    /**
     * 注册 BroadcastReceiver（适用于 Android 6.0 及以下）.
     */
    private void registerBroadcastReceiver() {
        if (broadcastReceiverRegistered) {
            return;
        }
        // The onReceive parameter shadows the field; only checkNetworkStatus is called, so neither
        // is used here.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkNetworkStatus();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(broadcastReceiver, filter);
        broadcastReceiverRegistered = true;
    }

    /**
     * 检查当前网络状态并回调给监听者.
     */
    private void checkNetworkStatus() {
        // Defaults mean "not connected", used whenever a lookup below returns null.
        boolean connected = false;
        boolean wifiConnected = false;
        String networkInfo = "";

        if (connectivityManager == null) {
            notifyNetworkChanged(false, false, "");
            return;
        }

        // The cut-off here is API 23 (M), not N: on Android 6.0 the broadcast drives updates but
        // this newer API computes the state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 及以上，使用新 API
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                // 获取 LinkProperties
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                // 组合网络标识：网络、接口名、链路地址与路由
                networkInfo = network.toString() + ":" + (linkProperties != null ? linkProperties.getInterfaceName() + ":" + linkProperties.getLinkAddresses() + ":" + linkProperties.getRoutes() : "");
                // 获取 NetworkCapabilities
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // If capabilities are null, connected stays false even though an active network
                // exists.
                if (capabilities != null) {
                    // 检查有线连接
                    boolean hasEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    // 检查 Wi-Fi 连接
                    wifiConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    // Only Wi-Fi and Ethernet count on this path; for example Ethernet alone gives
                    // connected true, wifiConnected false, and cellular gives connected false.
                    connected = wifiConnected || hasEthernet;
                }
            }
        } else {
            // Android 6.0 以下，使用 NetworkInfo API
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // The legacy path counts any connected type, including mobile data, as connected.
            connected = activeInfo != null && activeInfo.isConnected();
            wifiConnected = activeInfo != null
                    && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            // Type number plus extra info; a null extra info is concatenated as the text "null".
            networkInfo = activeInfo != null ? activeInfo.getType() + ":" + activeInfo.getExtraInfo() : "";
        }
        notifyNetworkChanged(connected, wifiConnected,networkInfo);
    }

    private void notifyNetworkChanged(boolean connected, boolean wifiConnected,String networkInfo) {
        // The listener is invoked on whatever thread triggered the check, either the caller of
        // register() or the system's callback or broadcast thread.
        listener.onNetworkChanged(connected, wifiConnected,networkInfo);
    }

    /**
     * 网络状态监听回调.
     */
    public interface NetworkListener {
        /**
         * 网络状态变化回调.
         *
         * @param connected     是否网络已连接
         * @param wifiConnected 是否为 Wi-Fi 连接
         * @param networkInfo   网络信息,每次更新网络都不同,但是假如是同一个网络，也是不变的
         */
        void onNetworkChanged(boolean connected, boolean wifiConnected, String networkInfo);
    }
}
