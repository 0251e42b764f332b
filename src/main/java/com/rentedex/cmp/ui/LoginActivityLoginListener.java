/*
 * Receives the results of a login started by LoginActivity and changes the activity's UI and
 * shared fields to match. On success it dismisses the dialog and clears the pending login
 * parameters. It moves on to the main screen only when requestOk says the update check passed.
 * After an interface login, the cookie sync is handed to LoginActivityServerCookieCallback. On
 * error it picks, by error code, one of offline login, device binding, an alert, one silent retry
 * or a plain error tip. Most paths record their result under KEY_LOGIN in requestOk, a map that
 * this class shares with the activity and the cookie callback.
 */
package com.rentedex.cmp.ui;

import android.content.res.Configuration;

import com.rentedex.cmp.R;
import com.rentedex.cmp.cmpex.CMPErrorCode;
import com.rentedex.cmp.common.utils.DisplayUtil;
import com.rentedex.cmp.common.utils.LoadLogUtils;
import com.rentedex.cmp.common.utils.StringUtils;
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.common.utils.safe.ShowDialogUtil;
import com.rentedex.cmp.lib_http.cookie.CookieManager;
import com.rentedex.cmp.lib_http.entity.SessionInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.entity.CMPResultCallback;
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl;
import com.rentedex.cmp.m3_base.utils.LanguageUtil;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;
import com.rentedex.cmp.manager.updateapp.CMPCheckUpdate;
import com.rentedex.cmp.manager.user.LoginUtile;
import com.rentedex.cmp.ui.fragment.OrgCodeFragment;
import com.rentedex.cmp.ui.login.OldLoginImpl;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;

import java.util.Collections;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.WebViewReady;
import org.json.JSONObject;

class LoginActivityLoginListener extends LoginUtile.LoginListener {
    final LoginActivity loginActivity;
    final String finalAccount;
    /**
     * Set by onServerChange. While it is true, onError first restores the login layout through
     * handleServerChange and only then handles the code.
     */
    boolean isServerChange = false;

    LoginActivityLoginListener(LoginActivity loginActivity, String finalAccount) {
        this.loginActivity = loginActivity;
        this.finalAccount = finalAccount;
    }

    @Override
    protected void onLoginInterfaceSuccess() {
        LoadLogUtils.loadLog("登录成功后，回调回来。");
        // The cookie sync waits until the web view is ready and then runs on the UI thread.
        // doAfterLogin below runs right away and does not wait for it.
        WebViewReady.listenOnUiThread(loginActivity, () -> {
            if (LoginActivity.loginUtile != null) {
                LoginActivity.loginUtile.sysCookie(loginActivity.appView, new LoginActivityServerCookieCallback(LoginActivityLoginListener.this));
            }
        });
        if (LoginActivity.loginUtile != null) {
            LoginActivity.loginUtile.doAfterLogin(null, false, true);
        }
    }

    @Override
    public void onServerChange(CMPResultCallback<Boolean> callback) {
        // Only records that the server changed and reports success at once; the layout is restored
        // later, in onError.
        isServerChange = true;
        callback.onSuccess(true);
    }

    /**
     * Rebuilds the login layout but keeps what the user typed. Account and password are read from
     * the current tab before reFreshContentLayout and written back to the new current tab. The
     * fixed current language is then applied again through onConfigurationChanged.
     */
    private void handleServerChange() {
        String account = loginActivity.contentLayout.getCurTab().getAccount();
        String password = loginActivity.contentLayout.getCurTab().getPassword();
        loginActivity.reFreshContentLayout(false);
        loginActivity.contentLayout.getCurTab().setAccountPassword(account, password);
        //重新应用当前语言配置
        Configuration config = loginActivity.getResources().getConfiguration();
        config.locale = Locale.forLanguageTag(LanguageUtil.getFixedCurLanguageTag());
        loginActivity.onConfigurationChanged(config);
    }

    @Override
    public void onSuccess() {
        // The dialog is dismissed on the calling thread, while every state change below is posted
        // to the UI thread.
        loginActivity.dialog.dismiss();
        loginActivity.runOnUiThread(() -> {
            loginActivity.isOnNewIntent = false;
            loginActivity.loginParmeter = null;
            // containsKey is checked first because get returns null for a missing key, and
            // unboxing that null would throw. The main screen opens only when the update check is
            // recorded as passed; otherwise only KEY_LOGIN is recorded.
            if (loginActivity.requestOk.containsKey(LoginActivity.KEY_CHECKUPDATE) && loginActivity.requestOk.get(LoginActivity.KEY_CHECKUPDATE)) {
                //保存登录 选项
                if (!isAuto) {
                    loginActivity.contentLayout.saveLoginType(!StringUtils.isEmpty(CMPUserInfoManager.getUserInfo().getPhoneNumber()));
                }
                // fastLogin is set by LoginActivityServerCookieCallback. In that case opening the
                // main screen waits for the web view; otherwise the request goes through the
                // activity's handler.
                if (loginActivity.fastLogin) {
                    WebViewReady.listenOnUiThread(loginActivity, () -> loginActivity.toMainActivity("", true, false));
                } else {
                    loginActivity.mHandler.sendEmptyMessage(LoginActivity.C_LoginAction_toMainActivity);
                }
            }
            loginActivity.requestOk.put(LoginActivity.KEY_LOGIN, true);
        });
    }

    @Override
    public void onError(CMPErrorCode errorCode) {
        loginActivity.dialog.dismiss();
        //校验服务地址失败时，恢复界面
        if (isServerChange) {
            handleServerChange();
        }
        // For code -10086 processing stops after the dialog is dismissed and any server change is
        // undone, so requestOk is not updated.
        if (errorCode.getCode() == -10086) { //不走下面的登录方法
            return;
        }
        loginActivity.runOnUiThread(() -> {
            loginActivity.isOnNewIntent = false;
            loginActivity.contentLayout.dealLoginTabs();

            // If KEY_TOMAIN is already present, the error is dropped and requestOk is left
            // unchanged.
            if (loginActivity.requestOk.containsKey(LoginActivity.KEY_TOMAIN)) {
                return;
            }
            //掉线登录入口。
            if (isAuto && (errorCode.getCode() == 13 || errorCode.getCode() == -1001 || errorCode.getCode() == -1009)) {
                //掉线登录
                loginActivity.offlineLogin(errorCode);
                // Automatic logins that fail with code 13, -1001 or -1009 fall back to offline
                // login and are recorded as failed.
                loginActivity.requestOk.put(LoginActivity.KEY_LOGIN, false);
                return;
            }

            // While the update check is recorded as not passed, no error UI is shown; only
            // KEY_LOGIN is set to false at the end.
            if (loginActivity.requestOk.containsKey(LoginActivity.KEY_CHECKUPDATE) && !loginActivity.requestOk.get(LoginActivity.KEY_CHECKUPDATE)) {
                //检测更新中。
            } else {
                if (loginActivity.presetFromThird) {
                    loginActivity.loadNote(false);
                }

                // The message may be JSON such as {"code":"-3010"}. If it is not, nestedCode stays
                // 0 and the exception is only printed.
                int nestedCode = 0;
                try {
                    JSONObject detail = new JSONObject(errorCode.getMessage());
                    nestedCode = Integer.parseInt(detail.getString("code"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Either the top-level code or the code nested in the message triggers device
                // binding. For example, code 0 with the message {"code":"-3010"} gives nestedCode
                // -3010 and takes this path.
                if (-3010 == errorCode.getCode() || -3010 == nestedCode) {
                    loginActivity.hideLoading();
                    loginActivity.mHandler.sendEmptyMessage(LoginActivity.C_LoginAction_requestDeviceBind);
                    loginActivity.requestOk.put(LoginActivity.KEY_LOGIN, false);
                    return;
                }
                // Only the top-level code is checked here, not nestedCode.
                if (-3005 == errorCode.getCode()) {  //绑定处理
                    loginActivity.hideLoading();
                    loginActivity.requestOk.put(LoginActivity.KEY_LOGIN, false);
                    ShowDialogUtil.showBindingDialog(loginActivity, errorCode.getMessage());
                    return;
                }
                if (errorCode.getCode() == -1001) {//登录超时
                    CMPDialogEntity alertview = new CMPDialogEntity();
                    alertview.setMessage(loginActivity.getResources().getString(R.string.login_time_out));
                    alertview.setButtonTitles(Collections.singletonList(loginActivity.getResources().getString(R.string.btn_ok)));
                    // Reached only by manual logins, because automatic ones with -1001 already
                    // took the offline path above. The alert's single button hides loading, and
                    // this path returns without writing KEY_LOGIN.
                    CMPDialogUtile.showAlertView(loginActivity, alertview, false, new LoginActivityHideLoadingButton(this));
                    return;
                }
                // For -3202 the stored password is cleared when the stored login name matches, and
                // the session token is emptied. Processing then goes on into the failure branch
                // below, which -3202 always enters.
                if (-3202 == errorCode.getCode()) {
                    UserInfo userInfo = CMPUserInfoManager.getUserInfo();
                    if (userInfo != null) {
                        try {
                            // The typed account is encoded before the comparison, because it is
                            // compared against getLoginName in that encoded form.
                            String name = AndroidDesUtil.encode(finalAccount);
                            if (name.equals(userInfo.getLoginName())) {
                                userInfo.setUserPassword("");
                                CMPUserInfoManager.setUserInfo(userInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    SessionInfo session = CookieManager.getSession();
                    if (session != null) {
                        session.setToken("");
                        CookieManager.setSession(session);
                    }
                }
                // This branch shows the error; the else branch gives a first failure one silent
                // retry. The retry is skipped when login parameters are pending, the org-code tab
                // is showing, the login is not a phone login, the previous attempt already failed,
                // or the code is -3202, 2 or -3203.
                if (loginActivity.loginParmeter != null || loginActivity.contentLayout.getCurTab() instanceof OrgCodeFragment || !loginActivity.contentLayout.isPhoneLogin() || loginActivity.loginFailedLast || -3202 == errorCode.getCode() || 2 == errorCode.getCode() || errorCode.getCode() == -3203) { //登录过程中有异常

                    loginActivity.hideLoading();

                    // assChangeFailed suppresses the message for this one failure and is cleared
                    // right after, whatever the code was.
                    if (!loginActivity.assChangeFailed) {
                        // Code 9 shows a tip only when the verify-code field is already visible
                        // and no login result has been recorded yet.
                        if (errorCode.getCode() == 9) {
                            if (loginActivity.contentLayout.getCurTab().getVerifyVisible()) {
                                if (!loginActivity.requestOk.containsKey(LoginActivity.KEY_LOGIN)) {
                                    loginActivity.showTipErrorMessage(errorCode);
                                }
                            }
                        } else if (errorCode.getCode() == 2002 && !FeatureSupportControl.isLoginNew()) { //非新登录，恢复fragment
                            CMPDialogEntity dialog = new CMPDialogEntity();
                            dialog.setMessage(errorCode.getMessage());
                            CMPDialogUtile.showAlertView(loginActivity, dialog, new LoginActivityRestoreFragmentButton(this)).setCancelable(false);
                        } else {
                            // The generic tip is skipped while an update prompt is showing or once
                            // a login result has been recorded.
                            if (!CMPCheckUpdate.isUpdateShow.get() && !loginActivity.requestOk.containsKey(LoginActivity.KEY_LOGIN)) {
                                loginActivity.showTipErrorMessage(errorCode);
                            }
                        }
                    }
                    loginActivity.assChangeFailed = false;
                    // The login form is shown again 300 ms later, posted through the activity's
                    // handler.
                    loginActivity.mHandler.postDelayed(() -> loginActivity.showLogin(), 300L);

                    // The error detail may carry a ticket, which becomes the new session id unless
                    // it is the text "null". It may also carry a verify-code flag and URL; the URL
                    // is saved and the verify field is made visible. Parse errors are swallowed,
                    // so a detail that is not JSON changes nothing here.
                    try {
                        JSONObject detail = new JSONObject(errorCode.getDetail());
                        if (detail.has("ticket"))//错误后服务端返回的票据
                        {
                            String ticket = detail.getString("ticket");
                            if (ticket != null && !ticket.equals("null")) {
                                SessionInfo info = new SessionInfo();
                                info.setJsessionId(ticket);
                                CookieManager.setSession(info);
                            }
                        }

                        boolean verifyCodeEnable = detail.optBoolean("verify_code_enable");
                        if (verifyCodeEnable) {
                            String verifyCodeUrl = detail.optString("verify_code_url");
                            if (!com.rentedex.uc.common.StringUtils.isEmpty(verifyCodeUrl)) { //登录失败保存验证码获取URL
                                LocalDataUtile.saveDataForKey("verify_code_url", verifyCodeUrl, true);
                                loginActivity.contentLayout.getCurTab().setVerifyVisible(true);
                            }
                        }
                    } catch (Exception e) {
                    }
                    //布局方向改变时，重建当前界面
                    if (loginActivity.lastRtl != null && loginActivity.lastRtl != DisplayUtil.isRTL()) {
                        // lastRtl is null after the first failure, so nothing is recreated then.
                        // Later, the activity is recreated only when the layout direction differs
                        // from the one last seen.
                        loginActivity.recreate();
                    }
                    loginActivity.lastRtl = DisplayUtil.isRTL();
                } else //第一次出错，再请求一次登录
                {
                    // The retry returns before the final lines, so KEY_LOGIN is not written and
                    // loginParmeter is kept for the next attempt.
                    loginActivity.loginFailedLast = true;
                    loginActivity.login(true);
                    return;
                }
            }
            // Reached by every error that did not return earlier, including the case where the
            // update check has not passed.
            loginActivity.requestOk.put(LoginActivity.KEY_LOGIN, false);
            loginActivity.loginParmeter = null;
        });
    }

    @Override
    public CordovaWebView onGetWebView() {
        return loginActivity.appView;
    }

    @Override
    public void onIntercept() {
        // onIntercept and onFinishIntercept change the loading indicator only for OldLoginImpl
        // layouts and leave other layouts alone.
        if (loginActivity.contentLayout instanceof OldLoginImpl) {
            loginActivity.hideLoading();
        }
    }

    @Override
    public void onFinishIntercept() {
        if (loginActivity.contentLayout instanceof OldLoginImpl) {
            loginActivity.showLoading();
        }
    }
}
