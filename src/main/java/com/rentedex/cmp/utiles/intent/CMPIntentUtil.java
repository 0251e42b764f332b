/*
 * Starts the login page, optionally as the only activity of a fresh task, and tells it whether to
 * log in automatically.
 */
package com.rentedex.cmp.utiles.intent;

import android.app.Activity;
import android.content.Intent;

import com.rentedex.cmp.ui.LoginActivity;

/**
 * 页面跳转。
 */
public class CMPIntentUtil {

    /** 回到登录页，清空任务栈，不自动登录 */
    public static void toLoginActivity(Activity activity) {
        // Clears the task and passes autoLogin as false.
        toLoginActivity(activity, true, false);
    }

    /**
     * @param clearTask 清空任务栈
     * @param autoLogin 登录页是否自动登录
     */
    public static void toLoginActivity(Activity activity, boolean clearTask, boolean autoLogin) {
        // A null activity makes the call do nothing.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        if (clearTask) {
            // NEW_TASK together with CLEAR_TASK removes every activity of the task and makes the
            // login page its root. Without it the page is pushed on top of the current stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The extra is always put, so the login page receives an explicit false rather than a
        // missing key.
        intent.putExtra("autoLogin", autoLogin);
        activity.startActivity(intent);
    }
}
