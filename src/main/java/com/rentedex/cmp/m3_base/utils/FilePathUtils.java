package com.rentedex.cmp.m3_base.utils;

import android.content.Context;

import java.io.File;

/** Where the app keeps its users' files. */
public class FilePathUtils {

    /** The folder of the given name in the app's files, made if missing. */
    public static File getUserDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** The folder of the downloaded attachments. */
    public static File getAttachment(Context context) {
        return getUserDir(context, "attachment");
    }

    /** The file name to store an attachment under: characters no file name may hold become '_'. */
    public static String getFileName(String filename) {
        return filename.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }
}
