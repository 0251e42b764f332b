/*
 * Static device queries: the screen size class, the maker, the time zone, and a per-installation
 * id. The id is kept in the "device" preferences file, so later calls return the same value.
 */
package com.rentedex.cmp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {

    /** A tablet: the screen's size class is large or more. */
    public static boolean isPad(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // xlarge, so >= LARGE also accepts xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHUAWEI() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** This installation's device code, made once and kept. */
    public static String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // A new random UUID is made only on the first call, or after the preferences are cleared.
        // apply writes it to disk in the background.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getTimeZoneID() {
        return TimeZone.getDefault().getID();
    }
}
