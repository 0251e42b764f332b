/*
 * Returns the locally saved navigation bar JSON stored under the preference key "navBar".
 */
package com.rentedex.cmp.ui.main.utile;

import com.rentedex.cmp.m3_base.utils.CMPSharedPreferenceUtil;

/** 主页面底部导航：登录后从服务器取回并保存在本地，离线时使用。 */
public class NavBarUtile {

    /** 本地保存的导航（JSON），没有时为 null */
    public static String getLocalNavBar() {
        return CMPSharedPreferenceUtil.getStringValue("navBar", true, true);
    }
}
