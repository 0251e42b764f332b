/*
 * One public static flag, shared across the process and changed without any synchronization.
 */
package com.rentedex.cmp.lib_http.utile;

/** 通用的请求错误处理：切换单位时暂时不提示会话失效。 */
public class HandlerCommonErrorUtile {
    public static boolean ignoreSessionValid = false;
}
