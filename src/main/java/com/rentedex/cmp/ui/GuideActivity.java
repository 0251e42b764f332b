/*
 * A guide screen with no content of its own; it only supplies a null screenshot page title.
 */
package com.rentedex.cmp.ui;

import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;

/** 新版本的引导页；显示期间登录页不进入主页面。本应用没有引导内容，不会打开它。 */
public class GuideActivity extends CMPBaseActivity {

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
