/*
 * Keeps one static account marker, which removeMultiAccount resets to null.
 */
package com.rentedex.cmp.utiles;

/**
 * 统计：多账号登录时记下的账号标识。
 */
public class StatUtil {
    private static String multiAccount;

    /** 退出登录时清除统计的账号标识 */
    public static void removeMultiAccount() {
        multiAccount = null;
    }
}
