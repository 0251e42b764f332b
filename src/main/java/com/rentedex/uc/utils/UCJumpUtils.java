/*
 * Eagerly created singleton. closeUCConnection only calls RongyunManager's logout with the
 * activity, so a caller that also calls that logout runs it twice.
 */
package com.rentedex.uc.utils;

import android.app.Activity;

import com.rentedex.uc.AppContext;

/** 致信（UC）连接。 */
public class UCJumpUtils {
    private static final UCJumpUtils INSTANCE = new UCJumpUtils();

    public static UCJumpUtils getInstance() {
        return INSTANCE;
    }

    /** 断开致信连接：连接由消息服务持有，随退出登录一起断开 */
    public void closeUCConnection(Activity activity, AppContext context) {
        com.rentedex.rongyun.RongyunManager.getInstance().logout(activity);
    }
}
