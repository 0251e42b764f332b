/*
 * Completion callback for the cookie sync that starts after a successful interface login; action
 * handles success and error in the same way.
 */
package com.rentedex.cmp.ui;

import com.rentedex.cmp.cmpex.CMPErrorCode;
import com.rentedex.cmp.m3_base.entity.CMPResultCallback;
import com.rentedex.cmp.m3_base.manager.ConnectionManager;

class LoginActivityServerCookieCallback extends CMPResultCallback<Boolean> {

    final LoginActivityLoginListener listener;

    LoginActivityServerCookieCallback(LoginActivityLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Boolean obj) {
        action();
    }

    @Override
    public void onError(CMPErrorCode errorCode) {
        action();
    }

    private void action() {
        // If the server status is disconnect or the network type is none, the activity falls back
        // to offline login. Otherwise it sets fastLogin, opens the main screen only when the
        // update check is recorded as passed, and records the login as succeeded. containsKey is
        // checked before get so that a missing key is not unboxed as null.
        if ("disconnect".equals(ConnectionManager.getCmpNetinfo().getServerStatus()) || "none".equals(ConnectionManager.getCmpNetinfo().getNetworkType())) {
            listener.loginActivity.offlineLogin(null);
        } else {
            listener.loginActivity.fastLogin = true;
            if (listener.loginActivity.requestOk.containsKey(LoginActivity.KEY_CHECKUPDATE) && listener.loginActivity.requestOk.get(LoginActivity.KEY_CHECKUPDATE)) {
                listener.loginActivity.toMainActivity("", true, false);
            }
            listener.loginActivity.requestOk.put(LoginActivity.KEY_LOGIN, true);
        }
    }
}
