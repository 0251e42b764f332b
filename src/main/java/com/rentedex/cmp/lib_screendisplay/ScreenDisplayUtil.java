/*
 * Holds the Presentation shown on a second screen in a static field; stopDisplay() dismisses it
 * and clears it, so repeat calls do nothing.
 */
package com.rentedex.cmp.lib_screendisplay;

import android.app.Activity;
import android.app.Presentation;

/**
 * 投屏：在第二块屏幕上显示的内容。
 */
public class ScreenDisplayUtil {
    private static Presentation presentation;

    /** 结束投屏 */
    public static void stopDisplay(Activity activity) {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }
}
