/*
 * Reads the hardware address of wlan0 through NetworkInterface and joins its bytes as lowercase
 * hex with colons. A missing interface, a null address or any exception gives an empty string.
 */
package com.garsadex.sdk.device.util;

import android.content.Context;

import java.net.NetworkInterface;

/**
 * 读取WIFI网卡（wlan0）的MAC地址，读不到时返回空串
 */
public final class WifiMacReader {

    private WifiMacReader() {
    }

    public static String getWifiMac(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A colon goes before each byte except the first, so six bytes give 17 characters.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
