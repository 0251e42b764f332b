/*
 * Dialog button handler used by the login error flow. On click it reaches the login activity
 * through the listener, hides its loading indicator and then dismisses the dialog.
 */
package com.rentedex.cmp.ui;

import android.app.Dialog;

import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;

class LoginActivityHideLoadingButton implements CMPDialogUtil.DilagOnClickButton {
    final LoginActivityLoginListener listener;

    LoginActivityHideLoadingButton(LoginActivityLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void buttonOnClick(Dialog dialog, int which) {
        listener.loginActivity.hideLoading();
        dialog.dismiss();
    }
}
