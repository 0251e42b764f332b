/*
 * Remembers the last version string recorded for each KEY in unscoped preferences. Callers use it
 * to tell whether something was already shown for the current version.
 */
package com.rentedex.cmp.m3_base.utils;

/** 记录某项内容在哪个应用版本已显示过，用于“升级后首次”的判断。 */
public class VersionStateHelper {

    public enum KEY {
        LOGIN_BG
    }

    /**
     * 该版本是否首次：首次返回 true；record 为 true 时记下本版本，之后返回 false。
     */
    public static boolean isUpdateFirst(KEY key, String version, boolean record) {
        String done = CMPSharedPreferenceUtil.getStringValue("versionState_" + key.name(), false, false);
        // Any stored value that differs counts as first, whether it is older or newer, and so does
        // nothing stored. A null version throws NullPointerException.
        boolean first = !version.equals(done);
        if (first && record) {
            CMPSharedPreferenceUtil.putStringValue("versionState_" + key.name(), version, false, false);
        }
        return first;
    }
}
