/*
 * A process-wide in-memory map shared by all callers. Entries live until they are removed or the
 * process ends. ConcurrentHashMap rejects null keys and null values with NullPointerException.
 */
package com.rentedex.cmp.m3_base.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 进程内的键值缓存。 */
public class CMPCacheUtil {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void set(String key, Object value) {
        CACHE.put(key, value);
    }

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
