/*
 * Static pass-throughs to android.util.Log with the same tags, messages and throwables; the
 * private constructor prevents instances.
 */
package com.garsadex.atrust.SdpLog;

/**
 * SDP模块的日志工具
 */
public final class Log {

    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /** msg 为现象，reason 为原因 */
    public static void e(String tag, String msg, String reason) {
        // E.g. msg "connect failed" with reason "timeout" logs "connect failed, reason: timeout".
        android.util.Log.e(tag, msg + ", reason: " + reason);
    }
}
