/*
 * Shows the server's change-password page in the base web screen, loading the address from the
 * "url" extra after the base class has set up.
 */
package com.rentedex.cmp.ui;

import android.os.Bundle;

import com.rentedex.cmp.m3_base.activity.CMPBaseWebActivity;

/** 忘记密码：打开服务器的修改密码页面（extra "url"）。 */
public class ForgetPasswordActivity extends CMPBaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected String getScreenShotPageTitle() {
        return null;
    }
}
