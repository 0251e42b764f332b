/*
 * Reads the device's active network on each call and returns it as an immutable NetInfo snapshot.
 * The server status is derived from the network type alone, without contacting any server, so
 * "connect" only means some network is up.
 */
package com.rentedex.cmp.m3_base.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentedex.uc.AppContext;

/** 网络状态。 */
public class ConnectionManager {

    public static class NetInfo {
        private final String networkType;

        NetInfo(String networkType) {
            this.networkType = networkType;
        }

        /** "none"、"wifi" 或 "mobile" */
        public String getNetworkType() {
            return networkType;
        }

        /** 无网络时服务器为 "disconnect" */
        public String getServerStatus() {
            return "none".equals(networkType) ? "disconnect" : "connect";
        }
    }

    public static NetInfo getCmpNetinfo() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service is treated like having no active network, so callers get a
        // "none" result instead of an exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetInfo("none");
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return new NetInfo(info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
    }
}
