/*
 * Turns features on or off based on the saved server's version, checked through
 * ServerInfoManager.versionCompare, and on whether the device is a tablet. Also builds a
 * per-account key for grouping attachments.
 */
package com.rentedex.cmp.m3_base.utils;

import android.content.Context;

import com.rentedex.cmp.common.utils.DeviceUtils;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;

/** 按服务器版本与设备决定开放哪些功能。 */
public class FeatureSupportControl {

    /** 新版登录界面：尚无服务器或服务器在 V8.0 以上 */
    public static boolean isLoginNew() {
        // The null check runs first, so the version is compared only when a server is saved.
        return ServerInfoManager.getServerInfo() == null
                || ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_8_0);
    }

    /** 平板使用平板布局 */
    public static boolean isPadLayout(Context context) {
        return DeviceUtils.isPad(context);
    }

    /** 服务器 V7.1 起支持手机号登录 */
    public static boolean isSupportPhoneLogin() {
        return ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_1);
    }

    /** 附件按账号归类的键：当前服务器与当前用户 */
    public static String getFileSelectKey() {
        ServerInfo server = ServerInfoManager.getServerInfo();
        UserInfo user = CMPUserInfoManager.getUserInfo();
        // Example: server "s1" and user "u9" give "s1_u9". With no user yet, the key is "s1_".
        return (server == null ? "" : server.getServerID()) + "_" + (user == null ? "" : user.getUserID());
    }
}
