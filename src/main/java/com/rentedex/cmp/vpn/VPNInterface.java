/*
 * Contract for a VPN client: logging in with URL, user name and password, logging out, and saving,
 * loading or deleting credential records per server key; T is the listener type for autoLoginVPN.
 */
package com.rentedex.cmp.vpn;

import android.app.Activity;

import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;

public interface VPNInterface<T> {

    public static final String VPNURL = "url";
    public static final String USERNAME = "username";
    public static final String PW = "pw";

    public void loginVPN(String vpnUrl, String vpnName, String vpnPw);

    public void logoutVPN();

    public void autoLoginVPN(String serverKey, T listener);

    public void saveVPN(String serverKey, Activity activity);

    public VPNInfoRealmObject getVPN(String serverKey, Activity activity);

    public void deleteVPN(String serverKey);
}
