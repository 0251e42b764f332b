package com.rentedex.cmp.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The developer's url mapping: while on, web-app urls containing a key load from the mapped
 * address instead of the installed package.
 */
public class CMPDebugUtil {

    private static final Map<String, String> MAP = new LinkedHashMap<>();

    public static boolean isMapping() {
        return !MAP.isEmpty();
    }

    public static Map<String, String> getMap() {
        return MAP;
    }
}
