package com.rentedex.cmp.m3_base.manager;

import com.rentedex.uc.AppContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

    /**
     * Unpacks a downloaded package (a zip) as productLine/appName/version, whole or not at all:
     * it is unpacked beside the apps first, then moved in.
     */
    public static void install(String productLine, String appName, String version, byte[] zip) throws IOException {
        File dir = new File(new File(new File(getAppsRoot(), productLine), appName), version);
        File part = new File(AppContext.getInstance().getCacheDir(), "app-" + System.nanoTime());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(part, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        dir.getParentFile().mkdirs();
        if (!part.renameTo(dir)) {
            throw new IOException("cannot install " + dir);
        }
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
