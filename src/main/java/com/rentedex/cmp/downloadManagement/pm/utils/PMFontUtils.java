/*
 * Copies the reading control's fonts from the assets folder into an app files folder, whose path
 * getFontPath gives. copyFonts skips fonts already present with non-zero length, writes each other
 * one to a .tmp file and renames it into place. It returns false on an empty asset list, a folder
 * it can't make, a failed rename or any exception, which it logs.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.content.Context;

import com.rentedex.cmp.common.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 阅读控件使用的字体：从assets复制到应用目录
 */
public class PMFontUtils {

    /** The fonts' folder in the assets. */
    public static final String ASSET_FONTS = "pm_fonts";

    public static String getFontPath(Context context) {
        return new File(context.getFilesDir(), "pm" + File.separator + "fonts").getAbsolutePath();
    }

    /** Copies the fonts that are not there yet; true when all are in place. */
    public static synchronized boolean copyFonts(Context context) {
        File dir = new File(getFontPath(context));
        try {
            String[] names = context.getAssets().list(ASSET_FONTS);
            if (names == null || names.length == 0 || !(dir.isDirectory() || dir.mkdirs())) {
                return false;
            }
            for (String name : names) {
                File target = new File(dir, name);
                if (target.isFile() && target.length() > 0) {
                    continue;
                }
                File temp = new File(dir, name + ".tmp");
                try (InputStream in = context.getAssets().open(ASSET_FONTS + "/" + name);
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                // Stops at the first failed rename, so later fonts stay uncopied until the next
                // call.
                if (!temp.renameTo(target)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.e("PMFontUtils", e.getMessage(), e);
            return false;
        }
    }
}
