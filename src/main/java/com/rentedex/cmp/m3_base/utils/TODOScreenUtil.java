/*
 * Saves a screen width and height taken from the first object of a JSON array into local storage,
 * reads them back as ints, and combines them with device and server-version checks to decide
 * whether pre-initialisation is allowed. The getters return nonzero only after saveScreenInfo has
 * stored positive values.
 */
package com.rentedex.cmp.m3_base.utils;

import android.content.Context;

import com.rentedex.cmp.common.utils.DeviceUtils;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class TODOScreenUtil {

    public static void saveScreenInfo(JSONArray screenInfo) {
        if (screenInfo == null || screenInfo.length() == 0) {
            return;
        }
        try {
            JSONObject info = screenInfo.getJSONObject(0);
            String screenWidth = info.optString("width", "0");
            String screenHeight = info.optString("height", "0");

            // Integer.valueOf throws on non-integer text such as "12.5", and the catch swallows
            // it. Nothing is saved unless both values are positive, so any earlier stored pair is
            // kept.
            if (Integer.valueOf(screenWidth) > 0 && Integer.valueOf(screenHeight) > 0) {
                LocalDataUtile.saveDataForKey("todoScreen_width", screenWidth, true, false);
                LocalDataUtile.saveDataForKey("todoScreen_height", screenHeight, true, false);
            }
        } catch (Exception e) {
        }
    }

    public static int getScreenInfoWidth() {
        String width = LocalDataUtile.getDataForKey("todoScreen_width", false);
        try {
            // A missing (null) or non-numeric stored value makes Integer.valueOf throw, which
            // turns into 0.
            return Integer.valueOf(width);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getScreenInfoHeight() {
        String height = LocalDataUtile.getDataForKey("todoScreen_height", false);
        try {
            return Integer.valueOf(height);
        } catch (Exception e) {
            return 0;
        }
    }

    /***
     * 判断是否可以预初始化
     * 规则：
     * 1、非平板
     * 2、服务器版本 8.1sp2
     * 3、屏幕尺寸需要大于0
     */
    public static boolean isCanPreInit(Context context) {
        // The checks short-circuit left to right, so on a pad the server version and stored sizes
        // are never read.
        return !DeviceUtils.isPad(context)
                && ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_8_1_SP2)
                && getScreenInfoHeight() > 0
                && getScreenInfoWidth() > 0;
    }

}
