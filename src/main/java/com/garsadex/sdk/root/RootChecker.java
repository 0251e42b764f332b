package com.garsadex.sdk.root;

import java.io.File;

/**
 * A tool class for checking rooted status of the device.
 */
public class RootChecker {

    private static final String[] SU_BINARY_PATHS = new String[] {
            "/system/bin",
            "/system/xbin",
            "/system/sbin",
            "/vendor/bin",
            "/sbin",
            "/data/local/xbin/",
            "/data/local/bin/"
    };

    /**
     * SU binary check.
     * @return true if exists.
     */
    public static boolean hasSuBinary() {
        for (final String suPath : SU_BINARY_PATHS) {
            // File(parent, child) inserts the separator itself, so trailing slashes on the /data
            // paths are harmless. The first match ends the search.
            if (new File(suPath, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
