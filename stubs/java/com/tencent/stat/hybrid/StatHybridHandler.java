/*
 * Stand-in for Tencent's hybrid page statistics (an analytics service, not served here): it is
 * started and records nothing.
 */
package com.tencent.stat.hybrid;

import android.content.Context;

public class StatHybridHandler {
    private static boolean started;

    public static void init(Context context) {
        started = true;
    }
}
