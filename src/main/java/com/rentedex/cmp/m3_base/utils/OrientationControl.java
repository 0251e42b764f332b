/*
 * Sets an activity's requested orientation from the device class: tablets follow the sensor and
 * phones are locked to portrait.
 */
package com.rentedex.cmp.m3_base.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.rentedex.cmp.common.utils.DeviceUtils;

/** 屏幕方向：手机竖屏，平板随传感器。 */
public class OrientationControl {

    public static void setOrientationByScreen(Activity activity, boolean isLogin) {
        activity.setRequestedOrientation(DeviceUtils.isPad(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
