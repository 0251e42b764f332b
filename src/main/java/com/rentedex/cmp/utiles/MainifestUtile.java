/*
 * Reads one entry from the application's manifest meta-data by name.
 */
package com.rentedex.cmp.utiles;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** 读清单文件 application 的 meta-data。 */
public class MainifestUtile {

    public static String getMetaValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null only when there is no meta-data bundle; a missing key goes through
            // String.valueOf and comes back as the text "null", not null.
            return info.metaData == null ? null : String.valueOf(info.metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found also yields null.
            return null;
        }
    }
}
