package com.rentedex.push.manager;

import android.app.Activity;

/**
 * 手机厂商推送服务的连接检查：为 true 时登录页等待该服务处理启动。本应用不带厂商推送服务，
 * 因此总是 false。
 */
public class CMPHuaweiConnectManager {

    public static boolean checkHuaweiService(Activity activity) {
        return false;
    }
}
