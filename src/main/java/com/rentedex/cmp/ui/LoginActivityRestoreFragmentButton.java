/*
 * Dialog button handler for the 2002 error alert shown when the new login is not enabled. On click
 * it asks the login activity's content layout to restore its fragment and does not dismiss the
 * dialog itself.
 */
package com.rentedex.cmp.ui;

import android.app.Dialog;

import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;

class LoginActivityRestoreFragmentButton implements CMPDialogUtil.DilagOnClickButton {

    final LoginActivityLoginListener listener;

    LoginActivityRestoreFragmentButton(LoginActivityLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void buttonOnClick(Dialog dialog, int which) {
        listener.loginActivity.contentLayout.restoreFragment();
    }
}
