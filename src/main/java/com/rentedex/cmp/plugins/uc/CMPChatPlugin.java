/*
 * Clears the previous account's message state on logout or account switch: it drops the cached
 * push login time and, if asked, the notifier options.
 */
package com.rentedex.cmp.plugins.uc;

import android.app.Activity;

import com.rentedex.cmp.m3_base.utils.CMPCacheUtil;
import com.rentedex.push.utiles.NotifierIntentUtils;

/** 消息（致信）：换账号或退出时清掉上个账号的消息状态。 */
public class CMPChatPlugin {

    public static void doLogoutThings(Activity activity, boolean clearPush) {
        CMPCacheUtil.remove("pushLoginTime");
        if (clearPush) {
            NotifierIntentUtils.mapOptions = null;
        }
    }
}
