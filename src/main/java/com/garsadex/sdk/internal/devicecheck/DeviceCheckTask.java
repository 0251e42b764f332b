/*
 * Runs a one-off root check on its own thread. When RootChecker.hasSuBinary() returns true, it
 * deletes the sdk log folder under the files directory and the whole cache directory, each
 * recursively; otherwise it only logs that the check passed.
 */
package com.garsadex.sdk.internal.devicecheck;

import android.content.Context;

import com.garsadex.sdk.root.RootChecker;
import com.garsadex.sdk.utils.SFLogN;

import java.io.File;

/**
 * 环境检测：在后台线程检查root，设备已root时清除sdk的日志和缓存文件
 */
public class DeviceCheckTask extends Thread {
    private static final String TAG = "DeviceCheckTask";
    private final Context mContext;

    public DeviceCheckTask(Context context) {
        super(TAG);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void run() {
        if (!RootChecker.hasSuBinary()) {
            SFLogN.info(TAG, "device check passed");
            return;
        }
        SFLogN.warn(TAG, "device is rooted, clear sdk data");
        delete(new File(mContext.getFilesDir(), "garsadex_log"));
        delete(mContext.getCacheDir());
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty. listFiles is null for a plain file, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
