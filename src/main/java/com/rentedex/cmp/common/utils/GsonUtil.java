/*
 * Keeps one shared Gson for the whole app; the fromJson overloads parse a string or a JSONObject
 * to the asked class or type, and give null rather than throwing when Gson rejects the text.
 */
package com.rentedex.cmp.common.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.lang.reflect.Type;

/** Gson in one place; a text that does not parse gives null. */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // Gson reports malformed or mismatched text as runtime exceptions, so callers must check
        // for null.
        try {
            return GSON.fromJson(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        // A null object gives null; otherwise its text goes through the string overload above.
        return json == null ? null : fromJson(json.toString(), clazz);
    }
}
