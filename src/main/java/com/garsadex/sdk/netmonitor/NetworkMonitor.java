/*
 * A single shared receiver that, once started, gets connectivity and Wi-Fi state broadcasts and
 * passes each one to one of two listener lists. Listeners can be added before or after start, and
 * each broadcast reaches whoever is registered when it arrives. Connectivity listeners get the
 * broadcast's NetworkInfo and its no-connectivity flag. Wi-Fi listeners get the current and
 * previous state with a null NetworkInfo.
 */
package com.garsadex.sdk.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听网络和WIFI变化的广播，转给注册的监听
 */
public class NetworkMonitor extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkChanged(NetworkInfo network, boolean noConnectivity);
    }

    public interface WifiChangeListener {
        void onWiFiChanged(int currentState, int previousState, NetworkInfo networkInfo);
    }

    /**
     * Copy-on-write lists let onReceive loop over a snapshot while listeners are added from other
     * threads. addIfAbsent drops a listener that is already present.
     */
    private final CopyOnWriteArrayList<NetworkChangeListener> mNetworkListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<WifiChangeListener> mWifiListeners = new CopyOnWriteArrayList<>();
    private boolean mStarted = false;

    private static final class Holder {
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Repeated calls do nothing, so the receiver is registered only once, on the application
     * context.
     */
    public synchronized void start(Context context) {
        if (mStarted) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.getApplicationContext().registerReceiver(this, filter);
        mStarted = true;
    }

    public void addNetworkChangeListener(NetworkChangeListener listener) {
        mNetworkListeners.addIfAbsent(listener);
    }

    public void addWifiChangeListener(WifiChangeListener listener) {
        mWifiListeners.addIfAbsent(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A missing no-connectivity extra counts as false, and the NetworkInfo extra may be
            // null.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            for (NetworkChangeListener listener : mNetworkListeners) {
                listener.onNetworkChanged(info, noConnectivity);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing state extra reads as WIFI_STATE_UNKNOWN.
            int current = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int previous = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (WifiChangeListener listener : mWifiListeners) {
                listener.onWiFiChanged(current, previous, null);
            }
        }
    }
}
