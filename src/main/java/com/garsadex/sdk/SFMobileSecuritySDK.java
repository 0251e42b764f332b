/*
 * Exposes the security SDK as one process-wide object whose methods each forward to the shared
 * SFMobileSecurityManager, fetched anew on every call rather than kept in a field. Through it
 * callers reach initialisation, authentication, logout listeners, options, whitelists, environment
 * checks and log access. Many methods are synchronized on this single instance, so those calls run
 * one at a time across threads. The unsynchronized ones, such as the login starters, environment
 * checks and version or log queries, can run alongside them. setSpaConfig is static and needs no
 * instance.
 */
package com.garsadex.sdk;

import android.content.Context;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.base.SFSetSpaConfigListener;
import com.garsadex.sdk.entry.SFLaunchEntry;

import java.util.Map;

public class SFMobileSecuritySDK {
    /**
     * Private so that the instance held by SingletonHolder is the only one.
     */
    private SFMobileSecuritySDK() {
    }

    /**
     * Holder-class singleton: the JVM creates the instance only when SingletonHolder is first
     * loaded, on the first getInstance call, and class initialisation guarantees this happens once
     * even under concurrent calls.
     */
    private static final class SingletonHolder {
        private final static SFMobileSecuritySDK instance = new SFMobileSecuritySDK();
    }

    public synchronized void cancelAuth() {
        SFMobileSecurityManager.getInstance().cancelAuth();
    }

    public synchronized void clearApplicationData(Context context) {
        SFMobileSecurityManager.getInstance().clearApplicationData(context);
    }

    /**
     * 清除设置的应用注销监听器。
     */
    public synchronized void clearLogoutListeners() {
        SFMobileSecurityManager.getInstance().clearLogoutListeners();
    }

    /**
     * The manager's Android 11 migration routine does the work, and isNeedMigrateData asks the
     * same manager whether this conversion is needed.
     */
    public synchronized void doMigrateSandBoxData(Context context) {
        SFMobileSecurityManager.getInstance().migrateAndroid11Data(context);
    }

    public synchronized void doSecondaryAuth(SFAuthType authType, Map<String, String> authParams) {
        SFMobileSecurityManager.getInstance().doSecondaryAuth(authType, authParams);
    }


    /**
     * 是否使能调试日志。
     */
    public void enableDebugLog(boolean enable) {
        // Not synchronized, unlike most setters here, so it can run while another thread holds the
        // instance lock, for example inside initSDK.
        SFMobileSecurityManager.getInstance().enableDebugLog(enable);
    }


    public synchronized SFAuthStatus getAuthStatus() {
        return SFMobileSecurityManager.getInstance().getAuthStatus();
    }

    /**
     * 获得SDK的日志目录。
     */
    public String getSDKLogDir() {
        return SFMobileSecurityManager.getInstance().getSdkLogDir();
    }

    public synchronized String getSDKOptions(SFSDKOptions option) {
        return SFMobileSecurityManager.getInstance().getOption(option);
    }

    /**
     * 获取当前sdk版本。
     */
    public String getSdkVersion() {
        return SFMobileSecurityManager.getInstance().getSdkVersion();
    }

    public synchronized String[] getWhiteAppList() {
        return SFMobileSecurityManager.getInstance().getWhiteAppList();
    }

    public synchronized String[] getWhiteSignatureList() {
        return SFMobileSecurityManager.getInstance().getWhiteSignatureList();
    }

    /**
     * Static and unsynchronized; the holder idiom alone ensures every caller gets the same object.
     */
    public static SFMobileSecuritySDK getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 初始化安全SDK。
     *
     * @param mode
     *            SDK运行模式
     * @param flags
     *            标记
     * @param overridableInitConfigs 覆盖初始化配置，key为SFSDKExtras。
     *
     */
    public synchronized void initSDK(Context context, SFSDKMode mode, int flags, Map<SFSDKExtras, String> overridableInitConfigs) {
        // Arguments are passed on unchanged; how the SFSDKExtras-keyed overrides are applied,
        // including a null map, is up to the manager.
        SFMobileSecurityManager.getInstance().initSDK(context, mode, flags, overridableInitConfigs);
    }

    /**
     * 设备是否root。
     *
     * @return true or false。
     */
    public boolean isDeviceRooted() {
        // Returns the negation of the manager's secure-environment check, so any environment the
        // manager judges insecure is reported as rooted.
        return !SFMobileSecurityManager.getInstance().isSecureEnvironment();
    }

    /**
     * 是否有锁屏密码
     *
     * @return 有返回true 没有返回false
     */
    public boolean isKeyguardSecure(Context context) {
        return SFMobileSecurityManager.getInstance().isKeyguardSecure(context);
    }

    public synchronized boolean isNeedMigrateData(Context context) {
        return SFMobileSecurityManager.getInstance().isNeedConversionDataOnAndroid11(context);
    }

    /**
     * 设备是否为模拟器。
     *
     * @return true or false。
     */
    public boolean isRunOnEmulator() {

        return SFMobileSecurityManager.getInstance().isRunOnEmulator();
    }

    public synchronized void logout() {
        SFMobileSecurityManager.getInstance().logout();
    }

    /**
     * Returns whatever string the manager produces for the given output path; no check is made on
     * the path here.
     */
    public String packLog(String outPackLogPath) {
        return SFMobileSecurityManager.getInstance().packLog(outPackLogPath);
    }

    public void regetRandCode(SFRegetRandCodeListener listener) {
        SFMobileSecurityManager.getInstance().regetRandCode(listener);
    }

    public void regetSmsCode(SFRegetSmsListener listener) {
        SFMobileSecurityManager.getInstance().regetSmsCode(listener);
    }

    /**
     * 注册应用注销监听器。
     *
     * @param listener
     *            the listener
     */
    public synchronized void registerLogoutListener(SFLogoutListener listener) {
        SFMobileSecurityManager.getInstance().registerLogoutListener(listener);
    }

    /**
     * Same forwarding as SFLaunch.setAppLaunchListener, but serialised with the other synchronized
     * methods of this singleton.
     */
    public synchronized void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener appLaunchListener) {
        SFMobileSecurityManager.getInstance().setAppLaunchListener(appLaunchListener);
    }

    public synchronized void setAuthResultListener(SFAuthResultListener authResultListener) {
        SFMobileSecurityManager.getInstance().setAuthResultListener(authResultListener);
    }

    /**
     * The boolean comes straight from the manager; the config string is not parsed or validated
     * here.
     */
    public synchronized boolean setNetworkWhitelist(String config) {
        return SFMobileSecurityManager.getInstance().setNetworkWhitelist(config);
    }

    public synchronized void setSDKOptions(SFSDKOptions options, String value) {
        SFMobileSecurityManager.getInstance().setOption(options, value);
    }

    /**
     * 设置应用白名单及签名白名单。
     *
     */
    public synchronized void setWhiteAppList(String[] apps, String[] signatures){
        SFMobileSecurityManager.getInstance().setWhiteAppList(apps, signatures);
    }

    public synchronized boolean startAutoTicket() {
        return SFMobileSecurityManager.getInstance().startAutoTicket();

    }

    /**
     * The login starters are not synchronized; each calls a different manager login method,
     * passing the server URL and credentials or parameters unchanged.
     */
    public void startCertAuth(String serverUrl, String certPath, String certPwd) {
        SFMobileSecurityManager.getInstance().loginWithCertificate(serverUrl, certPath, certPwd);
    }

    /**
     * 用户名密码登录
     */
    public void startPasswordAuth(String serverUrl, String userName, String pwd) {
        SFMobileSecurityManager.getInstance().loginWithPassword(serverUrl, userName, pwd);
    }

    /**
     * Unlike the other starters this takes no server URL; the manager's user-content login
     * receives only name, password and orgCode.
     */
    public void startPrimaryAuth(String userName, String pwd, String orgCode) {
        SFMobileSecurityManager.getInstance().loginWithUserContent(userName, pwd, orgCode);
    }

    /**
     * Routed to the manager's third-party login with the URL and the parameter map as given.
     */
    public void startThirdAuth(String serverUrl, Map<String, String> authParams) {
        SFMobileSecurityManager.getInstance().loginWithDingtalk(serverUrl, authParams);
    }

    /**
     * 注销监听器。
     *
     * @param listener
     *            the listener
     */
    public synchronized void unregisterLogoutListener(SFLogoutListener listener) {
        SFMobileSecurityManager.getInstance().unregisterLogoutListener(listener);
    }

    /**
     * Unsynchronized; returns the manager's boolean result directly, as updatePolicy does for
     * policies.
     */
    public boolean updateConfig(String config) {
        return SFMobileSecurityManager.getInstance().updateConfig(config);
    }

    public boolean updatePolicy(String policy) {
        return SFMobileSecurityManager.getInstance().updatePolicy(policy);
    }

    /**
     * Static, so it forwards to the manager's static setSpaConfig without touching the singleton;
     * the listener is handed on together with the config.
     */
    public static void setSpaConfig(String config, SFSetSpaConfigListener listener){
        SFMobileSecurityManager.setSpaConfig(config, listener);
    }
}
