/*
 * Static helpers that change an activity's status bar: its background color, dark or light text,
 * and whether it is hidden. Each one reads or edits the window flags or the decor view's system UI
 * visibility bits directly, so calls on the same window add up.
 */
package com.rentedex.cmp.common.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CMPStatusBarUtiles {

    public static void setStatusBarBackgroundColor(Activity activity, int colorRes) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        // The status bar color set next is only drawn while the window draws the system bar
        // backgrounds itself, so this flag comes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    /** Light: dark text on a light bar. */
    public static void setStatusBarTextStyle(Window window, boolean isLight) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit changes; every other visibility bit read from the decor
        // view is written back unchanged.
        flags = isLight ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    public static boolean isFullScreen(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isFullScreen(Activity activity) {
        return activity != null && isFullScreen(activity.getWindow());
    }

    /** Keeps the status bar shown (hide it again with hide = true). */
    public static void cancelStatusBarAutoHide(Activity activity, boolean hide) {
        View decor = activity.getWindow().getDecorView();
        // The sticky immersive bit and the fullscreen bit are both cleared first. With hide, only
        // the fullscreen bit is put back, so the bar is hidden without the sticky mode.
        int flags = decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        decor.setSystemUiVisibility(hide ? flags | View.SYSTEM_UI_FLAG_FULLSCREEN : flags);
    }
}
