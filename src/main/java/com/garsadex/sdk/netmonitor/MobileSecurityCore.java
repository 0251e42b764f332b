/*
 * Static helpers that read the current network type from ConnectivityManager and the Wi-Fi gateway
 * address from DhcpInfo.
 */
package com.garsadex.sdk.netmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网络信息：当前网络类型和网关
 */
public class MobileSecurityCore {

    /**
     * @return ConnectivityManager 的网络类型（0 移动网络，1 WIFI），无网络时 -1
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives -1 when there is no manager, no active network, or the network is not connected.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    /**
     * @return WIFI网关地址，拿不到时为空串
     */
    public static String getGateway(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return "";
        }
        int g = dhcp.gateway;
        // The gateway int holds the first octet in its low byte, so the bytes are read from low to
        // high: 0x0101A8C0 becomes 192.168.1.1. The >>> keeps the top byte unsigned.
        return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
    }
}
