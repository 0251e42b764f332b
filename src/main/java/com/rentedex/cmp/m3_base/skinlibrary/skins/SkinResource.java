/*
 * Reports whether the app's current configuration has night mode on by masking uiMode with
 * UI_MODE_NIGHT_MASK. Both an undefined mode and "no" count as light.
 */
package com.rentedex.cmp.m3_base.skinlibrary.skins;

import android.content.res.Configuration;

import com.rentedex.uc.AppContext;

/** 皮肤：深色模式跟随系统的夜间模式。 */
public class SkinResource {

    public static boolean isDarkMode() {
        int mode = AppContext.getInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
