/*
 * Eagerly created singleton whose logout passes the activity to CMPChatPlugin.doLogoutThings with
 * false as the second argument.
 */
package com.rentedex.rongyun;

import android.app.Activity;

import com.rentedex.cmp.plugins.uc.CMPChatPlugin;

/** 消息服务的登录状态。 */
public class RongyunManager {
    private static final RongyunManager INSTANCE = new RongyunManager();

    public static RongyunManager getInstance() {
        return INSTANCE;
    }

    public void logout(Activity activity) {
        CMPChatPlugin.doLogoutThings(activity, false);
    }
}
