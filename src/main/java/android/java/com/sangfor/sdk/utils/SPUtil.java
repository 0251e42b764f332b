/*
 * Key-value store over one private SharedPreferences file, using the context set by init. prefs()
 * reopens the file on each call; while no context is set, put does nothing and get returns the
 * default.
 */
package android.java.com.sangfor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sdk的SharedPreferences工具（文件 "garsadex_sdk"），SFSecuritySDK.loadSDK 时传入Context。
 * 支持 String、Integer、Long、Boolean 类型的值；未初始化时 get 返回默认值，put 不保存。
 */
public final class SPUtil {
    private static final String SP_NAME = "garsadex_sdk";
    private static Context sContext;

    private SPUtil() {
    }

    public static synchronized void init(Context context) {
        // Keeps the application context when there is one, so the static field does not pin an
        // Activity; a later call replaces it.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static synchronized SharedPreferences prefs() {
        return sContext == null ? null : sContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Integer, Long and Boolean keep their type, null removes the key, and anything else is
        // stored as toString, e.g. 1.5f becomes "1.5".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static Object get(String key, Object defaultValue) {
        SharedPreferences prefs = prefs();
        // contains is checked first because getAll has no entry for a missing key; the value comes
        // back with the type it was put with.
        if (prefs == null || !prefs.contains(key)) {
            return defaultValue;
        }
        return prefs.getAll().get(key);
    }
}
