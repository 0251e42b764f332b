/*
 * Reports root when a file exists at any of the fixed su paths listed. The search stops at the
 * first match and looks in no other place.
 */
package com.rentedex.cmp.common.utils;

import java.io.File;

/** 设备是否已 root：系统中能找到 su。 */
public class RootCheckUtils {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};

    public static boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
