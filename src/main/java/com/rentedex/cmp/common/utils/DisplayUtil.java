/*
 * Reads the screen size in pixels from the context's display metrics and the layout direction of
 * the default locale, and converts dp to px with the system density.
 */
package com.rentedex.cmp.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * 屏幕尺寸与布局方向。
 */
public class DisplayUtil {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 当前语言是否从右到左书写 */
    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int dip2px(int dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5, so 28 px rather than 27.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
