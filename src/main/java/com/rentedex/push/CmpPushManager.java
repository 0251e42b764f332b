/*
 * stopPushWork sets the shared NotifierIntentUtils.mapOptions to null and does nothing else.
 */
package com.rentedex.push;

import android.app.Activity;

import com.rentedex.push.utiles.NotifierIntentUtils;

/** 推送：退出登录时停止接收并忘记待打开的推送。 */
public class CmpPushManager {

    public static void stopPushWork(Activity activity) {
        NotifierIntentUtils.mapOptions = null;
    }
}
