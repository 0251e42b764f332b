/*
 * Sends startup messages to LogUtils at debug level under the "LoadLog" tag.
 */
package com.rentedex.cmp.common.utils;

/** 启动过程的日志。 */
public class LoadLogUtils {

    public static void loadLog(String msg) {
        LogUtils.d("LoadLog", msg);
    }
}
