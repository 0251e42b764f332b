/*
 * Gesture-lock check before login that never shows a screen: check4login only posts
 * callBack.skip() to the activity's UI thread, so onSuccess, onFailed and needDismissWhenSuccess
 * are never called from here.
 */
package com.rentedex.cmp.utiles;

import android.app.Activity;

/**
 * 登录前的应用锁（手势密码）验证。应用中没有设置手势密码的入口，因此总是跳过。
 */
public class CheckAuthUtil {

    public interface CallBack {
        void skip();

        void onSuccess();

        void onFailed(int code);

        boolean needDismissWhenSuccess();
    }

    public static void check4login(Activity activity, CallBack callBack) {
        activity.runOnUiThread(callBack::skip);
    }

    /** 关闭验证界面（没有打开的验证界面） */
    public static void dismiss() {
    }
}
