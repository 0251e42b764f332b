/*
 * Stores strings in one private SharedPreferences file. Each stored key is built by prefixing the
 * caller's key with the current server ID and/or the current user ID, so the same logical key
 * holds separate values per site and per user. Readers and writers must pass the same flags to
 * reach the same entry. The prefix is computed at call time, so switching server or user changes
 * which entry is read.
 */
package com.rentedex.cmp.m3_base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.uc.AppContext;

/**
 * The app's key/value store. A value can be kept per server site (byServer: under the server in
 * use) and per user (byUser: under the current user of that server).
 */
public class CMPSharedPreferenceUtil {

    private static final String PREFS = "cmp_local_data";

    public static String getStringValue(String key, boolean byServer, boolean byUser) {
        return prefs().getString(scopedKey(key, byServer, byUser), null);
    }

    public static void putStringValue(String key, String value, boolean byServer, boolean byUser) {
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value. Passing a null value removes the entry.
        prefs().edit().putString(scopedKey(key, byServer, byUser), value).apply();
    }

    /**
     * Example: key "navBar" with both flags, server ID "s1" and user ID "u9" becomes
     * "s1/u9/navBar". With no server or no user saved, that segment is empty, giving "//navBar",
     * which every such session shares.
     */
    private static String scopedKey(String key, boolean byServer, boolean byUser) {
        StringBuilder sb = new StringBuilder();
        if (byServer) {
            ServerInfo server = ServerInfoManager.getServerInfo();
            sb.append(server == null ? "" : server.getServerID()).append('/');
        }
        if (byUser) {
            UserInfo user = CMPUserInfoManager.getUserInfo();
            sb.append(user == null ? "" : user.getUserID()).append('/');
        }
        return sb.append(key).toString();
    }

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
