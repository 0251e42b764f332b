package com.rentedex.cmp.m3_base.manager;

import com.rentedex.uc.AppContext;

import java.io.File;

/**
 * The installed web-app packages: files/apps/&lt;productLine&gt;/&lt;appName&gt;/&lt;version&gt;/
 * (productLine "cmp" for the shell's own apps).
 */
public class MAppManager {

    public static File getAppsRoot() {
        return new File(AppContext.getInstance().getFilesDir(), "apps");
    }

    /** The root url (file://) of the highest installed version of the app, or null. */
    public static String getLatestVersion(String appName, String productLine) {
        File dir = new File(new File(getAppsRoot(), productLine == null || productLine.isEmpty() ? "cmp" : productLine), appName);
        File[] versions = dir.listFiles(File::isDirectory);
        File latest = null;
        if (versions != null) {
            for (File v : versions) {
                if (latest == null || compare(v.getName(), latest.getName()) > 0) {
                    latest = v;
                }
            }
        }
        return latest == null ? null : "file://" + latest.getAbsolutePath();
    }

    /** Whether any web-app package is installed, so the app can open without the server. */
    public static boolean checkAppDownloadComplete() {
        String[] lines = getAppsRoot().list();
        return lines != null && lines.length > 0;
    }

    private static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
