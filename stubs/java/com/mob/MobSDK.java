/*
 * Stand-in for the Mob SDK (share/analytics service, not served here): keeps the app key it is
 * started with; it sends nothing.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    private static String appKey;

    public static void init(Context context, String key, String secret) {
        appKey = key;
    }
}
