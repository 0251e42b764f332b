/*
 * Thin wrappers over android.util.Log. Unlike SFLogN, debug and info are always written, with no
 * switch to turn them off.
 */
package com.garsadex.sdk.sandbox.log;

import android.util.Log;

/**
 * 沙箱模块的日志工具
 */
public final class SandboxLog {

    private SandboxLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
