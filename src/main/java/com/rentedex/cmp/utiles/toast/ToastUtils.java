/*
 * Shows a short toast pinned near the top centre of the screen instead of the default bottom
 * position.
 */
package com.rentedex.cmp.utiles.toast;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 屏幕上方显示的提示。
 */
public class ToastUtils {

    public static void showTopToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // The 200 y-offset is in pixels, not dp, so the distance from the top changes with screen
        // density.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }
}
