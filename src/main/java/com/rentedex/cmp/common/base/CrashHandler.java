/*
 * Logs every uncaught exception with its thread name, then hands it to the default handler that
 * was in place before init.
 */
package com.rentedex.cmp.common.base;

import com.rentedex.cmp.common.utils.LogUtils;

/** 调试时把未捕获的异常写进日志，再交给原来的处理。 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;

    public void init() {
        // Must be read before this handler is installed, or previous would point back at this
        // handler.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtils.e("crash in " + t.getName(), e);
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
