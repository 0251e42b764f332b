/*
 * Login screen variant that adds nothing of its own to LoginInterface. getInstance builds a new
 * instance on each call.
 */
package com.rentedex.cmp.ui.login;

import com.rentedex.cmp.ui.LoginActivity;

/** 旧版登录界面：登录中显示加载框。 */
public class OldLoginImpl extends LoginInterface {

    private OldLoginImpl(LoginActivity activity) {
        super(activity);
    }

    public static OldLoginImpl getInstance(LoginActivity activity, boolean isFirst) {
        return new OldLoginImpl(activity);
    }
}
