/*
 * Stand-in for EasyProtector (emulator detection; not served here): reports an emulator when
 * the build properties name one.
 */
package com.lahm.library;

import android.content.Context;
import android.os.Build;

public class EasyProtectorLib {

    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
        if (callback != null) {
            callback.findEmulator("fingerprint=" + Build.FINGERPRINT + " hardware=" + Build.HARDWARE);
        }
        return emulator;
    }
}
