package com.rentedex.cmp.utiles;

import android.os.Build;

public class ZwDeviceUtils {

    /** An Eben e-ink writing tablet (its pen libraries are the com.elnovex ones). */
    public static boolean isEben() {
        return "eben".equalsIgnoreCase(Build.MANUFACTURER) || "eben".equalsIgnoreCase(Build.BRAND);
    }
}
