/*
 * Static log wrappers over android.util.Log. info is written only after setDebug(true); warn and
 * error are always written.
 */
package com.garsadex.sdk.utils;

import android.util.Log;

/**
 * sdk的日志工具。info 级别只在打开调试日志（enableDebugLog）后输出
 */
public final class SFLogN {
    /**
     * Volatile, so a setDebug call on one thread is seen by logging on other threads. Off by
     * default.
     */
    private static volatile boolean sDebug = false;

    private SFLogN() {
    }

    public static void setDebug(boolean enable) {
        sDebug = enable;
    }

    public static void info(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (sDebug) {
            Log.i(tag, msg, tr);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    /** msg 为现象，reason 为原因 */
    public static void warn2(String tag, String msg, String reason) {
        // Joins the two parts, so warn2(tag, "load failed", "timeout") logs "load failed, reason:
        // timeout".
        Log.w(tag, msg + ", reason: " + reason);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** msg 为现象，reason 为原因 */
    public static void error2(String tag, String msg, String reason) {
        Log.e(tag, msg + ", reason: " + reason);
    }
}
