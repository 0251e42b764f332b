/*
 * On API 30 and up, moves the sandbox directory that sits beside the app's files directory into
 * files/garsadex_sandbox. Other threads can block until a move in progress ends. The migrating
 * flag is set under the object lock, the move runs without holding the lock, and a finally block
 * then clears the flag and wakes all waiters.
 */
package com.garsadex.sdk.sandbox.business.file.jni;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Android 11 起沙箱加密文件的迁移：旧目录 garsadex_sandbox（与 files 同级）移到 files/garsadex_sandbox
 */
public class CryptoFilesManager {
    private static final String SANDBOX_DIR = "garsadex_sandbox";
    private boolean mMigrating = false;

    private static final class Holder {
        private static final CryptoFilesManager INSTANCE = new CryptoFilesManager();
    }

    public static CryptoFilesManager getInstance() {
        return Holder.INSTANCE;
    }

    private static File oldDir(Context context) {
        return new File(context.getFilesDir().getParentFile(), SANDBOX_DIR);
    }

    public boolean isNeedConversionDataOnAndroid11(Context context) {
        return Build.VERSION.SDK_INT >= 30 && oldDir(context).isDirectory();
    }

    /**
     * 等待正在进行的迁移结束；interruptible 为true时被中断即返回false
     */
    public synchronized boolean waitingMigratingIfNeed(boolean interruptible) {
        // The loop rechecks the flag after each wake-up. When interruptible is false, an interrupt
        // is swallowed and the wait goes on.
        while (mMigrating) {
            try {
                wait();
            } catch (InterruptedException e) {
                if (interruptible) {
                    return false;
                }
            }
        }
        return true;
    }

    public void doConVersionDataAndMigrate(Context context) {
        synchronized (this) {
            mMigrating = true;
        }
        try {
            File target = new File(context.getFilesDir(), SANDBOX_DIR);
            target.mkdirs();
            File[] files = oldDir(context).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.renameTo(new File(target, file.getName()));
            }
            // Deletion succeeds only once the old directory is empty, so the directory stays if
            // any entry was not moved.
            oldDir(context).delete();
        } finally {
            synchronized (this) {
                mMigrating = false;
                notifyAll();
            }
        }
    }
}
