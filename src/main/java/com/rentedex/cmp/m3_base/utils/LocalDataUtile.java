package com.rentedex.cmp.m3_base.utils;

/**
 * Local data by key, kept per server site (byServer) and per user (byUser); see
 * CMPSharedPreferenceUtil. The shorter forms keep the value per server and take the one flag as
 * byUser.
 */
public class LocalDataUtile {

    public static void saveDataForKey(String key, String value, boolean byServer, boolean byUser) {
        CMPSharedPreferenceUtil.putStringValue(key, value, byServer, byUser);
    }

    public static void saveDataForKey(String key, String value, boolean byUser) {
        saveDataForKey(key, value, true, byUser);
    }

    public static String getDataForKey(String key, boolean byServer, boolean byUser) {
        return CMPSharedPreferenceUtil.getStringValue(key, byServer, byUser);
    }

    public static String getDataForKey(String key, boolean byUser) {
        return getDataForKey(key, true, byUser);
    }

    public static String getDataForKey(String key) {
        return getDataForKey(key, true, true);
    }
}
