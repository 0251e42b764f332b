/*
 * Keeps every logged-in user as one Gson JSON list in a private preferences file; all() reads it
 * whole and setUserInfo() rewrites it whole. Users are matched by server id plus user id. A
 * separate key per server holds the id of that server's current user. getUserInfo() finds the
 * server in use through ServerInfoManager and looks up its current user, so switching servers also
 * switches the current user. getUcConfig() reads settings from the stored login answer on each
 * call.
 */
package com.rentedex.cmp.m3_base.db.manager.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.uc.AppContext;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The users who logged in, per server site, and the current one of the server in use. */
public class CMPUserInfoManager {

    private static final String PREFS = "cmp_user_info";
    private static final String KEY_USERS = "users";
    /**
     * A prefix for the current-user key of each server; for example, server id "s1" gives the key
     * "current_s1".
     */
    private static final String KEY_CURRENT = "current_";

    private static boolean offLineLogin;

    public static void setIsOffLineLogin(boolean offLine) {
        offLineLogin = offLine;
    }

    /** The current user of the server in use, or null. */
    public static UserInfo getUserInfo() {
        return getUserInfo(false);
    }

    /** As getUserInfo(); with orNew an empty UserInfo stands for a missing one. */
    public static UserInfo getUserInfo(boolean orNew) {
        ServerInfo server = ServerInfoManager.getServerInfo();
        UserInfo user = null;
        if (server != null) {
            // If a server has no current key, the user id passed is null, which matches only a
            // stored user whose id is also null.
            user = getUserInfoByServerIDAndUserId(server.getServerID(),
                    prefs().getString(KEY_CURRENT + server.getServerID(), null));
        }
        // With orNew, a missing user is replaced by an empty one that is not stored.
        return user == null && orNew ? new UserInfo() : user;
    }

    public static UserInfo getUserInfoByID(String userId) {
        ServerInfo server = ServerInfoManager.getServerInfo();
        UserInfo found = server == null ? null : getUserInfoByServerIDAndUserId(server.getServerID(), userId);
        // Searches the server in use first and then any server; among duplicates the first stored
        // match wins.
        if (found == null) {
            for (UserInfo user : all()) {
                if (TextUtils.equals(user.getUserID(), userId)) {
                    return user;
                }
            }
        }
        return found;
    }

    public static List<UserInfo> getUserInfoListByServerID(String serverId) {
        List<UserInfo> list = new ArrayList<>();
        for (UserInfo user : all()) {
            if (TextUtils.equals(user.getServerID(), serverId)) {
                list.add(user);
            }
        }
        return list;
    }

    public static UserInfo getUserInfoByServerIDAndUserId(String serverId, String userId) {
        for (UserInfo user : getUserInfoListByServerID(serverId)) {
            if (TextUtils.equals(user.getUserID(), userId)) {
                return user;
            }
        }
        return null;
    }

    /** Adds or updates the user and makes it the current one of its server. */
    public static void setUserInfo(UserInfo userInfo) {
        setUserInfo(userInfo, true);
    }

    /** Adds or updates the user (same server and user id); current also makes it the current one. */
    public static void setUserInfo(UserInfo userInfo, boolean current) {
        // A user without a server id is filed under the server in use, or under a null id if no
        // server is in use.
        if (TextUtils.isEmpty(userInfo.getServerID())) {
            ServerInfo server = ServerInfoManager.getServerInfo();
            userInfo.setServerID(server == null ? null : server.getServerID());
        }
        List<UserInfo> users = all();
        // Walks backwards so remove(i) does not skip the next entry; older copies of the same pair
        // are dropped, and the new one goes to the end.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(users.get(i).getServerID(), userInfo.getServerID())
                    && TextUtils.equals(users.get(i).getUserID(), userInfo.getUserID())) {
                users.remove(i);
            }
        }
        users.add(userInfo);
        // apply() writes in the background, but later reads in this process see the new list at
        // once.
        SharedPreferences.Editor editor = prefs().edit().putString(KEY_USERS, GsonUtil.toJson(users));
        if (current) {
            // With current false the user is stored without changing which user is current.
            editor.putString(KEY_CURRENT + userInfo.getServerID(), userInfo.getUserID());
        }
        editor.apply();
    }

    /** A setting of the current user: data.config.key of the login answer, else defaultValue. */
    public static String getUcConfig(String key, String defaultValue) {
        UserInfo user = getUserInfo();
        // Without a user or a stored login answer, the result is defaultValue.
        if (user == null || TextUtils.isEmpty(user.getLoginResult())) {
            return defaultValue;
        }
        try {
            // Expects {"data":{"config":{...}}}; with config {"k":"v"}, key "k" gives "v" and key
            // "x" gives defaultValue.
            JSONObject config = new JSONObject(user.getLoginResult()).getJSONObject("data").getJSONObject("config");
            return config.has(key) ? config.getString(key) : defaultValue;
        } catch (Exception e) {
            // Malformed JSON or a missing data or config object gives defaultValue instead of an
            // error.
            return defaultValue;
        }
    }

    private static List<UserInfo> all() {
        List<UserInfo> users = GsonUtil.fromJson(prefs().getString(KEY_USERS, null), new TypeToken<List<UserInfo>>() {
        }.getType());
        // With no stored list, the result is a new empty list that can be added to.
        return users == null ? new ArrayList<>() : users;
    }

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
