/*
 * Login screen variant that, while signing in, shows progress text on the login button and
 * disables the current tab. getInstance builds a new instance on each call.
 */
package com.rentedex.cmp.ui.login;

import com.rentedex.cmp.ui.LoginActivity;

/** 新版登录界面：登录中按钮上显示连接进度。 */
public class NewLoginImpl extends LoginInterface {

    private NewLoginImpl(LoginActivity activity) {
        super(activity);
    }

    public static NewLoginImpl getInstance(LoginActivity activity, boolean isFirst) {
        return new NewLoginImpl(activity);
    }

    /** 登录中的提示文字 */
    public void load(String text) {
        // The text replaces the button's label for as long as the login is running.
        btnLogin.setText(text);
        getCurTab().setEnabled(false, false);
    }
}
