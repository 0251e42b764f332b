/*
 * Static UI helpers for the screens: a tap throttle, short toasts centred on the screen, and
 * rounded dp-to-pixel conversion by screen density.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 界面工具：防重复点击、居中提示、尺寸换算
 */
public class PMViewUtils {

    /** Taps closer together than this count as one. */
    public static final long FAST_CLICK_MILLIS = 500;

    /**
     * Uptime of the last tap let through. It is static, so a tap anywhere in the app throttles the
     * next tap anywhere else.
     */
    private static long sLastClickTime;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.uptimeMillis();
        // Example: a tap is accepted at 1000 ms, so a tap at 1300 is fast and keeps the stored
        // time, and a tap at 1600 passes and stores 1600. A time earlier than the stored one never
        // counts as fast.
        boolean fast = now - sLastClickTime < FAST_CLICK_MILLIS && now >= sLastClickTime;
        if (!fast) {
            sLastClickTime = now;
        }
        return fast;
    }

    public static void showCenterToast(Context context, int resId) {
        showCenterToast(context, context.getString(resId));
    }

    public static void showCenterToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
