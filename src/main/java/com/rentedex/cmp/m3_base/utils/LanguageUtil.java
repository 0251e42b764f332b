/*
 * Resolves the app language from the unscoped "language" preference and falls back to the system's
 * default locale when that is unset or empty. Applies the result to a Context. Also reconciles the
 * chosen language with the languages the current server supports, which are read from the
 * per-server "serverLanguages" entry.
 */
package com.rentedex.cmp.m3_base.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 应用语言：用户选定的语言，未选时跟随系统。 */
public class LanguageUtil {

    /** 当前语言的标签，如 zh-CN */
    public static String getFixedCurLanguageTag() {
        String tag = CMPSharedPreferenceUtil.getStringValue("language", false, false);
        return tag == null || tag.isEmpty() ? Locale.getDefault().toLanguageTag() : tag;
    }

    /** 以当前语言包装的 Context */
    public static Context attachBaseContext(Context context) {
        // Works on a copy of the configuration, so the original Context's resources are left
        // unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(getFixedCurLanguageTag()));
        return context.createConfigurationContext(config);
    }

    /** 服务器支持的语言（服务器地址校验时保存在 "serverLanguages"，逗号分隔） */
    public static List<String> getServerLanguageList() {
        List<String> list = new ArrayList<>();
        String saved = CMPSharedPreferenceUtil.getStringValue("serverLanguages", true, false);
        if (saved != null) {
            // Spaces are trimmed and blank entries are skipped: " zh-CN, ,en" gives [zh-CN, en].
            // With nothing saved, the list is empty.
            for (String tag : saved.split(",")) {
                if (!tag.trim().isEmpty()) {
                    list.add(tag.trim());
                }
            }
        }
        return list;
    }

    /** 所选语言不在服务器支持之列时改回跟随系统 */
    public static void reFreshLocalServerIntersectionLanguages(List<String> serverLanguages) {
        String tag = CMPSharedPreferenceUtil.getStringValue("language", false, false);
        // An empty server list clears nothing. The match is exact and case-sensitive, so "zh-cn"
        // does not match "zh-CN".
        if (tag != null && !serverLanguages.isEmpty() && !serverLanguages.contains(tag)) {
            // Writing null removes the entry, so getFixedCurLanguageTag then falls back to the
            // system language.
            CMPSharedPreferenceUtil.putStringValue("language", null, false, false);
        }
    }
}
