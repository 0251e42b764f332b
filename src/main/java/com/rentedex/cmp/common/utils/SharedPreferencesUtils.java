/*
 * Wraps one private preferences file named by the caller. Writes use apply, so they show in memory
 * at once and reach disk later; the getter returns the default when the key is missing.
 */
package com.rentedex.cmp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** One named preferences file. */
public class SharedPreferencesUtils {

    private final SharedPreferences prefs;

    public SharedPreferencesUtils(Context context, String fileName) {
        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void putBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putStringValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
