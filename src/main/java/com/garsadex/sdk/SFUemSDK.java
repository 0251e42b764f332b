/*
 * Serves as the one entry object of the SDK: every instance method other than the four getters for
 * its helper objects forwards its arguments straight to the shared SFMobileSecurityManager and
 * returns that call's result, if any. The constructor hands the same manager to SFConfig, SFAuth
 * and SFLaunch, so these helpers and this facade work on one shared state, while SFLog is built
 * without it. The static setSpaConfig goes to SFMobileSecuritySDK instead.
 */
package com.garsadex.sdk;

import android.content.Context;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSetSpaConfigListener;

import java.util.Map;

/**
 * Emm Sdk，全局唯一业务入口类
 */
public class SFUemSDK {

    /**
     * Comes from SFMobileSecurityManager.getInstance() and is the same object passed to the three
     * helpers built in the constructor.
     */
    private final SFMobileSecurityManager mMobileSecurityManager;
    private final SFLog mSFLog;
    private final SFConfig mSFConfig;
    private final SFAuth mSFAuth;
    private final SFLaunch mSFLaunch;

    /**
     * Fetches the manager first because the SFConfig, SFAuth and SFLaunch constructors each take
     * it; being private, only SingletonHolder ever runs this.
     */
    private SFUemSDK() {
        mMobileSecurityManager = SFMobileSecurityManager.getInstance();
        mSFLog = new SFLog();
        mSFConfig = new SFConfig(mMobileSecurityManager);
        mSFAuth = new SFAuth(mMobileSecurityManager);
        mSFLaunch = new SFLaunch(mMobileSecurityManager);
    }

    // 静态内部类实现单例
    private static final class SingletonHolder {
        // 静态初始化器，由 JVM 来保证线程安全
        private static final SFUemSDK instance = new SFUemSDK();
    }

    public static SFUemSDK getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Static and routed to SFMobileSecuritySDK rather than the manager, so it can be used without
     * calling getInstance(); both arguments pass through unchanged.
     */
    public static void setSpaConfig(String spaConfig, SFSetSpaConfigListener setSpaConfigListener) {
        SFMobileSecuritySDK.setSpaConfig(spaConfig, setSpaConfigListener);
    }

    /**
     * 取消认证
     */
    public void cancelAuth() {

        mMobileSecurityManager.cancelAuth();
    }

    /**
     * 清除所有注销通知监听器
     */
    public void clearLogoutListeners() {
        mMobileSecurityManager.clearLogoutListeners();
    }

    /**
     * 进行二次认证
     */
    public void doSecondaryAuth(SFAuthType authType, Map<String, String> authParams) {
        mMobileSecurityManager.doSecondaryAuth(authType, authParams);
    }

    /**
     * 获取认证状态
     */
    public SFAuthStatus getAuthStatus() {
        return mMobileSecurityManager.getAuthStatus();
    }

    /**
     * 获取认证接口
     */
    public SFAuth getSFAuth() {
        // Returns the same SFAuth built in the constructor on every call, never a new one.
        return mSFAuth;
    }

    /**
     * 获取配置接口
     */
    public SFConfig getSFConfig() {
        return mSFConfig;
    }

    /**
     * 获取启动接口
     */
    public SFLaunch getSFLaunch() {
        return mSFLaunch;
    }

    /**
     * 获取日志接口
     */
    public SFLog getSFLog() {
        return mSFLog;
    }

    /**
     * 获得sdk版本号
     */
    public String getSdkVersion() {

        return mMobileSecurityManager.getSdkVersion();
    }

    /**
     * 初始化方法
     */
    public void initSDK(Context context, SFSDKMode sdkMode, int flags, Map<SFSDKExtras, String> extras) {
        // Passes context, mode, flags and extras through unchanged, adding no checks of its own.
        mMobileSecurityManager.initSDK(context, sdkMode, flags, extras);
    }

    /**
     * 退出登录
     */
    public void logout() {
        mMobileSecurityManager.logout();
    }

    /**
     * 注册注销通知监听器
     */
    public void registerLogoutListener(SFLogoutListener logoutListener) {
        mMobileSecurityManager.registerLogoutListener(logoutListener);
    }

    /**
     * 设置认证结果监听器
     */
    public void setAuthResultListener(SFAuthResultListener authResultListener) {
        mMobileSecurityManager.setAuthResultListener(authResultListener);
    }

    /**
     * 启动自动票据认证
     */
    public boolean startAutoTicket() {
        return mMobileSecurityManager.startAutoTicket();
    }

    /**
     * 采用账号密码进行一次认证登录
     */
    public void startPasswordAuth(String host, String userOrToken, String password) {
        // Maps to the manager's loginWithPassword, with userOrToken passed unchanged as its second
        // argument.
        mMobileSecurityManager.loginWithPassword(host, userOrToken, password);
    }

    /**
     * 采用短信验证码一次认证登录
     */
    public void startPrimarySmsAuth(String serverUrl, String phone) {
        mMobileSecurityManager.loginWithPrimarySms(serverUrl, phone);
    }

    /**
     * 移除注销通知监听器
     */
    public void unregisterLogoutListener(SFLogoutListener logoutListener) {
        // Counterpart of registerLogoutListener, forwarding the same listener object to the
        // manager.
        mMobileSecurityManager.unregisterLogoutListener(logoutListener);
    }
}
