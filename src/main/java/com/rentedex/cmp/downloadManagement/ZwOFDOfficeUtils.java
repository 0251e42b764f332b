package com.rentedex.cmp.downloadManagement;

import android.app.Activity;

import com.rentedex.cmp.downloadManagement.pm.utils.PMFontUtils;

/**
 * 版式文档（OFD）阅读的准备
 */
public class ZwOFDOfficeUtils {

    /** Puts the document view's fonts in place; false when they can't be. */
    public static boolean installDianjuFont(Activity activity) {
        return PMFontUtils.copyFonts(activity.getApplicationContext());
    }
}
