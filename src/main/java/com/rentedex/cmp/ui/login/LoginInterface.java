/*
 * Builds the login content from layout_login_content and routes its buttons to LoginActivity's
 * click handler, while hosting one login tab fragment in fl_login_tab. The tab starts as an
 * IpPhoneNumFragment, and refreshUi attaches it, or a new one when its view is elsewhere. Most
 * other methods pass work on to the current tab. Saved credentials come from the user-info store,
 * and the chosen login type is written to the "loginType" preferences.
 */
package com.rentedex.cmp.ui.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl;
import com.rentedex.cmp.ui.LoginActivity;
import com.rentedex.cmp.ui.fragment.IpPhoneNumFragment;
import com.rentedex.cmp.ui.fragment.LoginTabFragment;

/**
 * 登录页的内容：登录方式的页签（账号或手机号 + 密码 + 验证码）、登录按钮、服务器设置、
 * 忘记密码与魔盾扫码入口；按钮交给 LoginActivity.onClick 处理。
 */
public abstract class LoginInterface extends FrameLayout {
    protected final LoginActivity activity;
    protected final TextView btnLogin;
    /**
     * refreshUi can replace the tab, so a reference kept from getCurTab may go stale.
     */
    private LoginTabFragment curTab;
    private IsPrivacyRightListener isPrivacyRightListener;

    /** 隐私协议之外的同意条件 */
    public interface IsPrivacyRightListener {
        boolean isPrivacyRight();
    }

    protected LoginInterface(LoginActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.layout_login_content, this, true);
        btnLogin = findViewById(R.id.btn_login);
        // Every button shares the activity as its click listener, and the activity tells them
        // apart.
        btnLogin.setOnClickListener(activity);
        findViewById(R.id.img_login_server_set).setOnClickListener(activity);
        findViewById(R.id.tv_login_forget_password).setOnClickListener(activity);
        findViewById(R.id.tv_login_mokey_scan).setOnClickListener(activity);
        // The tab is only created here; refreshUi attaches it to the layout.
        curTab = new IpPhoneNumFragment();
    }

    public LoginTabFragment getCurTab() {
        return curTab;
    }

    public void performLogin() {
        btnLogin.performClick();
    }

    public boolean isAgreePrivacy() {
        CheckBox cb = activity.findViewById(R.id.cb_privacy_protection);
        // The checkbox is looked up in the activity, not in this layout. A missing checkbox counts
        // as not agreed, and a listener, if set, must also agree.
        return cb != null && cb.isChecked() && (isPrivacyRightListener == null || isPrivacyRightListener.isPrivacyRight());
    }

    public void addIsPrivacyRightListener(IsPrivacyRightListener listener) {
        // Only one listener is kept, so a second call replaces the first.
        isPrivacyRightListener = listener;
    }

    /** 页签显示在本布局中（布局已加入页面后） */
    public void refreshUi(boolean fromResume) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Re-attach only when the tab has no view or its view is not inside fl_login_tab.
        // Otherwise only the text is refreshed.
        if (curTab.getView() == null || curTab.getView().getParent() != findViewById(R.id.fl_login_tab)) {
            // A tab still added to the manager is removed and swapped for a new instance, so the
            // replace below gets a fresh, unattached fragment.
            if (curTab.isAdded()) {
                // commitNowAllowingStateLoss applies the change at once and also after state is
                // saved, so the following steps already see it.
                fm.beginTransaction().remove(curTab).commitNowAllowingStateLoss();
                curTab = new IpPhoneNumFragment();
            }
            curTab.setOnInputRightListener(this::setLoginEnabled);
            fm.beginTransaction().replace(R.id.fl_login_tab, curTab).commitNowAllowingStateLoss();
            // The button starts from the tab's current input; later changes come through the
            // listener set above.
            setLoginEnabled(curTab.isInputRight());
        }
        refreshLanguage();
    }

    /** 旧版界面：页签输入完整时登录按钮才可用（新版由 LoginActivity.login1 逐项提示） */
    private void setLoginEnabled(boolean isInputRight) {
        // With NewLoginImpl the button is always enabled, whatever the input.
        btnLogin.setEnabled(isInputRight || this instanceof NewLoginImpl);
    }

    public void restoreFragment() {
        refreshUi(false);
    }

    public void refreshLanguage() {
        btnLogin.setText(activity.getTString(R.string.login_btn));
        curTab.refreshLanguage();
    }

    public void refreshColors() {
        btnLogin.setTextColor(getResources().getColor(R.color.white_bg1));
    }

    public void hideVerify() {
        curTab.setVerifyVisible(false);
    }

    /** 登录结束（失败）后页签恢复可用 */
    public void dealLoginTabs() {
        curTab.setEnabled(true, false);
        btnLogin.setText(activity.getTString(R.string.login_btn));
    }

    /** 手机号登录：服务器支持且输入的是 11 位数字 */
    public boolean isPhoneLogin() {
        // For example, "12345678901" (1 followed by ten digits) matches, while ten digits or a
        // leading "+" do not.
        return FeatureSupportControl.isSupportPhoneLogin() && curTab.getAccount().matches("1\\d{10}");
    }

    /** 回填当前用户的账号（以及保存的密码） */
    public void backFill(boolean isIpLogin) {
        UserInfo user = CMPUserInfoManager.getUserInfo();
        // No saved user, or an empty login name, leaves the tab untouched.
        if (user == null || TextUtils.isEmpty(user.getLoginName())) {
            return;
        }
        try {
            // Both stored values are decoded before filling, so a failure on either one skips the
            // fill entirely.
            curTab.setAccountPassword(AndroidDesUtil.decode(user.getLoginName()), AndroidDesUtil.decode(user.getUserPassword()));
        } catch (Exception e) {
            // a value not kept by this app: nothing to fill
        }
    }

    /** 记下本次登录方式，下次启动时 getLastLoginInfo 读取 */
    public void saveLoginType(boolean hasPhoneNumber) {
        UserInfo user = CMPUserInfoManager.getUserInfo();
        SharedPreferences.Editor editor = activity.getSharedPreferences("loginType", Context.MODE_PRIVATE).edit();
        try {
            // The phone type is saved only when phone login applies, the caller confirms a number
            // and a user exists. Otherwise only "account" is written, and phone keys from earlier
            // logins stay in place.
            if (isPhoneLogin() && hasPhoneNumber && user != null) {
                editor.putString("lastLoginType", AndroidDesUtil.encode("phone"))
                        .putString("phoneNumber", AndroidDesUtil.encode(curTab.getAccount()))
                        .putString("userId", AndroidDesUtil.encode(user.getUserID()));
            } else {
                editor.putString("lastLoginType", AndroidDesUtil.encode("account"));
            }
        } catch (Exception e) {
            // If encoding fails, nothing is written and the earlier record stays.
            return;
        }
        editor.apply();
    }

    public Bundle getSaveInstanceStateBundle(Bundle outState) {
        // Only the account is kept when the activity is recreated, never the password.
        outState.putString("login_account", curTab.getAccount());
        return outState;
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        String account = savedInstanceState.getString("login_account");
        if (account != null) {
            // Restores the account with a null password.
            curTab.setAccountPassword(account, null);
        }
    }
}
