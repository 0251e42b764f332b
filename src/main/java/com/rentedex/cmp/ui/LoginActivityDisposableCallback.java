/*
 * Count callback for LoginActivity. onSubscribe stores the countdown's Disposable in the
 * activity's disposable field so the activity can cancel it later, and onJudge returns false for
 * every time value.
 */
package com.rentedex.cmp.ui;

import com.rentedex.cmp.common.extentions.AndroidUtil;

import io.reactivex.disposables.Disposable;

class LoginActivityDisposableCallback implements AndroidUtil.CountDisposableJudgeCallback {

    final LoginActivity loginActivity;

    LoginActivityDisposableCallback(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onSubscribe(Disposable d) {
        loginActivity.disposable = d;
    }

    @Override
    public boolean onJudge(int time) {
        return false;
    }
}
