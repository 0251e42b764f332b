/*
 * Singleton facade that owns one inner SFSecuritySDK and drives login: each login call validates
 * the address, stores the address, parameters and mode in fields, then runs server-type selection,
 * line selection, or primary auth against the selected line address. Server selection is
 * asynchronous, and its callback may replace the inner SDK when the detected type differs before
 * line selection or auth continues; a successful line selection likewise stores lineUrl and starts
 * auth. Options, white lists and network white list are cached here and replayed onto every new
 * inner SDK, while the inner SDK's callbacks reach the app through private listener fields.
 * initSDK must run before login or auth calls, and many entry points only log and return while no
 * inner SDK exists. Every failure passed to dispatchAuthFailed clears the persisted server type,
 * stored address and line address, so the next login selects again.
 */
package com.garsadex.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.java.com.sangfor.sdk.utils.SPUtil;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.sdk.base.SFAuthMode;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLineResultListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFOnlineMessage;
import com.garsadex.sdk.base.SFOnlineResultListener;
import com.garsadex.sdk.base.SFOnlineState;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.base.SFSetSpaConfigListener;
import com.garsadex.sdk.base.serverselector.ServerInfo;
import com.garsadex.sdk.entry.SFLaunchEntry;
import com.garsadex.sdk.entry.SFLaunchInfo;
import com.garsadex.sdk.entry.SFServerSelector;
import com.garsadex.sdk.internal.config.SdpConfigManager;
import com.garsadex.sdk.internal.devicecheck.DeviceCheckTask;
import com.garsadex.sdk.root.RootChecker;
import com.garsadex.sdk.sandbox.business.file.jni.CryptoFilesManager;
import com.garsadex.sdk.utils.SFLogN;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 该类是移动安全sdk初始化的入口类，通过该类持有的实例对象可以执行相关操作，包括设置各种监听、登录认证、注销等
 */
public class SFMobileSecurityManager {
    /**
     * 获取单例对象，内部持有SFSecuritySDK的实例
     * @return  SFMobileSecurityManager的实例
     */
    public static SFMobileSecurityManager getInstance() {
        // The holder class is initialized by the JVM on first access, so the single instance is
        // created lazily and exactly once without explicit locking.
        return SFMobileSecurityManager.InstanceHolder.instance;
    }

    /**
     * 用户名密码认证
     *
     * @param serverUrl 接入地址
     * @param userName  用户名
     * @param password  密码
     */
    public void loginWithPassword(String serverUrl, String userName, String password) {
        // The keys are the parameter names the inner auth entry reads for a password login; the
        // map is stored in authParams and may be used later, after asynchronous selection
        // finishes.
        Map<String, String> para = new HashMap<>();
        para.put("svpn_name", userName);
        para.put("svpn_password", password);
        startPrimaryAuthByType(serverUrl, SFAuthType.AUTH_TYPE_PASSWORD, para, SFAuthMode.LoginAuth);
    }

    /**
     * 按认证路径进行认证
     *
     * @param serverUrl         接入地址
     * @param authenticatorPath 认证路径
     * @param userContentData   用户自定义数据，为null时传空字符串
     */
    public void loginWithAuthPath(String serverUrl, String authenticatorPath, String userContentData) {
        Map<String, String> para = new HashMap<>();
        // A null value is replaced by "" so the map never carries null for this key.
        para.put("kAuthKeyUserContentData", userContentData == null ? "" : userContentData);
        startPrimaryAuthByPath(serverUrl, authenticatorPath, para, SFAuthMode.LoginAuth);
    }

    /**
     * 带用户扩展数据（如组织编码）的用户名密码认证，接入地址为上次上线成功的地址
     *
     * @param userName        用户名
     * @param password        密码
     * @param userContentData 用户扩展数据，为null时传空字符串
     */
    public void loginWithUserContent(String userName, String password, String userContentData) {
        Map<String, String> para = new HashMap<>();
        para.put("svpn_name", userName);
        para.put("svpn_password", password);
        para.put("kAuthKeyUserContentData", userContentData == null ? "" : userContentData);
        // The address comes from preferences, where it was saved after the last successful online
        // event or server selection; after a failure it was reset to "", which isValidUrl rejects,
        // so this call then reports error 2007.
        startPrimaryAuthByType(getLastInputUrl(), SFAuthType.AUTH_TYPE_PASSWORD, para, SFAuthMode.LoginAuth);
    }

    /**
     * 证书认证
     *
     * @param serverUrl 接入地址
     * @param certPath  证书路径
     * @param certPass  证书密码
     */
    public void loginWithCertificate(String serverUrl, String certPath, String certPass) {
        Map<String, String> para = new HashMap<>();
        para.put("svpn_cert_path", certPath);
        para.put("svpn_cert_password", certPass);
        startPrimaryAuthByType(serverUrl, SFAuthType.AUTH_TYPE_CERTIFICATE, para, SFAuthMode.LoginAuth);
    }

    /**
     * 钉钉认证
     *
     * @param serverUrl  接入地址
     * @param authParams 认证参数
     */
    public void loginWithDingtalk(String serverUrl, Map<String, String> authParams) {
        // Delegates to the path-based flow with a fixed portal path; the caller's map is passed
        // through unchanged as the auth parameters.
        startPrimaryAuthByPath(serverUrl, "/por/login_dingtalk.csp", authParams, SFAuthMode.LoginAuth);
    }

    /**
     * 主短信认证
     *
     * @param serverUrl 接入地址
     * @param phone     手机号
     */
    public void loginWithPrimarySms(String serverUrl, String phone) {
        Map<String, String> para = new HashMap<>();
        para.put("sms_phone", phone);
        // The pre-step type is sent with PrimarySmsAuth mode. The code itself is submitted later
        // through doSecondaryAuth with AUTH_TYPE_PRIMARY_SMS, which maps to the same mode.
        startPrimaryAuthByType(serverUrl, SFAuthType.AUTH_TYPE_PRIMARY_SMS_PRE, para, SFAuthMode.PrimarySmsAuth);
    }

    /**
     * 二次认证
     *
     * @param authType 认证类型
     * @param param 认证参数
     */
    public synchronized void doSecondaryAuth(SFAuthType authType, Map<String, String> param) {
        // Unlike primary auth, secondary auth skips server and line selection and goes straight to
        // the inner auth entry, so it relies on an inner SDK already created by initSDK or a
        // server selection.
        SFLogN.info(TAG, "doSecondaryAuth called");
        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "doSecondaryAuth called failed", "internal sdk is not initialized");
            return;
        }

        // Every type other than AUTH_TYPE_PRIMARY_SMS maps to LoginAuth, so any other second
        // factor is sent in the normal login mode.
        SFAuthMode authMode = toAuthMode(authType);
        SFLogN.info(TAG, "doSecondaryAuth," + "authType: " + authType + ",authMode: " + authMode);
        this.securitySDK.getAuthEntry().doSecondaryAuth(authType, param, authMode);
    }

    /**
     * 按认证路径发起主认证
     *
     * @param inputUrl      接入地址URL
     * @param authenticatorPath 认证地址路径
     * @param authParams        认证参数
     * @param authMode          当前认证模式
     */
    private synchronized void startPrimaryAuthByPath(String inputUrl, String authenticatorPath, Map<String,
            String> authParams, SFAuthMode authMode) {
        // Validation runs before any field is touched, so a rejected address leaves the previous
        // login state as it was apart from the reset done by dispatchAuthFailed.
        if (!isValidUrl(inputUrl)) {
            SFLogN.error2(TAG, "startPrimaryAuth failed", "invalid url");
            dispatchAuthFailed(new SFBaseMessage(SF_SDK_INTERNAL_ERROR_INVALID_INPUTURL,
                    SF_SDK_INTERNAL_ERROR_INVALID_INPUTURL_MSG, ""));
            return;
        }

        SFLogN.info(TAG, "startPrimaryAuth called, path:" + authenticatorPath);

        // These fields are the pending request; startLineAuth reads them later, possibly from an
        // asynchronous selector or line callback, so they must be set before any selection starts.
        this.lastInputUrl = inputUrl;
        this.authPath = authenticatorPath;
        this.authParams = authParams;
        this.authMode = authMode;
        // False makes startLineAuth use the path overload; the type-based entry point sets it to
        // true.
        this.useAuthTypeMode = false;

        // Order matters: server type is settled first because it can replace the inner SDK, and
        // line selection then runs on that SDK.
        if (shouldSelectServer()) {
            SFLogN.info(TAG, "startSelectServer now");
            startSelectServer(inputUrl);
            return;
        }
        // 如果地址跟上次选出的线路地址一样，则不需要进行选路
        if (shouldSelectLine(inputUrl)) {
            SFLogN.info(TAG, "startSelectLine now");
            startSelectLine(inputUrl);
            return;
        }

        // Reached only when neither selection is needed, meaning lineUrl already equals inputUrl,
        // so auth targets that cached line address.
        startLineAuth();
    }

    /**
     * 按认证类型发起主认证
     *
     * @param inputUrl    接入地址URL
     * @param authType    底层认证类型
     * @param authParams  认证参数
     * @param authMode    当前认证模式
     */
    private synchronized void startPrimaryAuthByType(String inputUrl, SFAuthType authType,
                                            Map<String, String> authParams, SFAuthMode authMode) {
        if (!isValidUrl(inputUrl)) {
            SFLogN.error2(TAG, "startPrimaryAuth failed", "invalid url");
            dispatchAuthFailed(new SFBaseMessage(SF_SDK_INTERNAL_ERROR_INVALID_INPUTURL,
                    SF_SDK_INTERNAL_ERROR_INVALID_INPUTURL_MSG, ""));
            return;
        }

        SFLogN.info(TAG, "startPrimaryAuth called, authType:" + authType);

        this.lastInputUrl = inputUrl;
        this.authType = authType;
        this.authParams = authParams;
        this.authMode = authMode;
        // True makes startLineAuth pass authType instead of authPath to the inner SDK.
        this.useAuthTypeMode = true;

        if (shouldSelectServer()) {
            SFLogN.info(TAG, "startSelectServer now");
            startSelectServer(inputUrl);
            return;
        }
        // 如果地址跟上次选出的线路地址一样，则不需要进行选路
        if (shouldSelectLine(inputUrl)) {
            SFLogN.info(TAG, "startSelectLine now");
            startSelectLine(inputUrl);
            return;
        }

        startLineAuth();
    }

    /**
     * 取消当前所有认证
     */
    public synchronized void cancelAuth() {
        SFLogN.info(TAG, "cancelAuth called");
        // Releasing the selector first stops a pending server selection from going on to line
        // selection or auth after the cancel.
        releaseServerSelector();

        if (this.securitySDK != null) {
            // Line selection is cancelled before the inner SDK's own cancel so both the line and
            // auth steps are stopped.
            this.securitySDK.getLineEntry().cancel();
            this.securitySDK.cancel();
        }
    }

    /**
     * 注销
     */
    public synchronized void logout() {
        SFLogN.info(TAG, "logout called");
        if (this.securitySDK != null) {
            this.securitySDK.logout();
        }
    }

    /**
     * 获取认证状态，认证成功但不在线时返回AuthStatusNone
     */
    public synchronized SFAuthStatus getAuthStatus() {
        SFLogN.info(TAG, "getAuthStatus called");
        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "getAuthStatus called failed", "internal sdk is not initialized");
            return SFAuthStatus.AuthStatusNone;
        }

        // Only an AuthOk status is checked further; any other status is returned as is.
        SFAuthStatus authStatus = this.securitySDK.getAuthEntry().getAuthStatus();
        if (authStatus != SFAuthStatus.AuthStatusAuthOk) {
            return authStatus;
        }

        // A completed auth without an online session reports AuthStatusNone, so callers see
        // success only while online.
        if (this.securitySDK.getOnlineEntry().queryState() != SFOnlineState.ONLINE_STATE_ONLINE) {
            return SFAuthStatus.AuthStatusNone;
        }

        return SFAuthStatus.AuthStatusAuthOk;
    }

    public boolean isNetworkChecked() {
        // Answer comes from the shared config manager, not from the inner SDK, so it works before
        // initSDK.
        return SdpConfigManager.getInstance().isNetworkChecked();
    }

    /**
     * Returns true when any one of the four build properties matches; a device matching none is
     * treated as real hardware.
     */
    public boolean isRunOnEmulator() {
        // 模拟器的构建属性：generic 指纹、Emulator 型号或 goldfish/ranchu 硬件
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    public boolean isSecureEnvironment() {
        // Reports a secure environment only when the root checker finds no su binary.
        return !RootChecker.hasSuBinary();
    }

    /**
     * 启动内部sdk的自动票据
     */
    public synchronized boolean startAutoTicket() {
        SFLogN.info(TAG, "startAutoTicket called");
        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "startAutoTicket called failed", "internal sdk is not initialized");
            return false;
        }

        return this.securitySDK.startAutoTicket();
    }

    /**
     * 获取当前sdk版本号
     */
    public String getSdkVersion() {
        return SFSecuritySDK.getSdkVersion();
    }

    /**
     * 获取sdk日志目录
     */
    public String getSdkLogDir() {
        return SFSecuritySDK.getSDKLogDir();
    }

    /**
     * 打包日志
     *
     * @param logPath 日志路径
     */
    public String packLog(String logPath) {
        return SFSecuritySDK.packLog(logPath);
    }

    /**
     * 设置sdk的属性，内部sdk创建后也会重新设置
     */
    public synchronized void setOption(SFSDKOptions option, String value) {
        // The value is cached even without an inner SDK, and updateInnerSdk replays the whole map
        // onto each new instance so options survive a type switch.
        this.sdkOptions.put(option, value);
        if (this.securitySDK != null) {
            this.securitySDK.setOption(option, value);
        }
    }

    /**
     * 获取sdk的属性值
     */
    public synchronized String getOption(SFSDKOptions option) {
        // Reads only the local cache; a value never set through setOption returns null.
        return this.sdkOptions.get(option);
    }

    /**
     * 更新配置
     */
    public boolean updateConfig(String sdpConfig) {
        SFLogN.info(TAG, "updateConfig called");

        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "updateConfig called failed", "internal sdk is not initialized");
            return false;
        }

        // Delegates to the sandbox entry; false is returned both when no inner SDK exists and when
        // the sandbox rejects the config.
        return this.securitySDK.getSandboxEntry().updateConfig(sdpConfig);
    }

    /**
     * 更新策略
     */
    public boolean updatePolicy(String policy) {
        SFLogN.info(TAG, "updatePolicy called");

        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "updatePolicy called failed", "internal sdk is not initialized");
            return false;
        }

        return this.securitySDK.getSandboxEntry().updatePolicy(policy);
    }

    /**
     * 获取白名单应用列表
     */
    public synchronized String[] getWhiteAppList() {
        SFLogN.info(TAG, "getWhiteAppList called");
        // Returns the array reference stored by setWhiteAppList, or null if it was never set.
        return this.whiteAppList;
    }

    /**
     * 获取白名单应用签名列表
     */
    public synchronized String[] getWhiteSignatureList() {
        SFLogN.info(TAG, "getWhiteSignatureList called");
        return this.whiteSignatureList;
    }

    /**
     * 判断是否需要在Android 11上转换数据
     */
    public synchronized boolean isNeedConversionDataOnAndroid11(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context参数不能为空！");
        } else {
            // Throws IllegalArgumentException on a null context; otherwise the crypto files
            // manager decides whether data conversion is needed.
            return CryptoFilesManager.getInstance().isNeedConversionDataOnAndroid11(context);
        }
    }

    public synchronized void migrateAndroid11Data(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context参数不能为空！");
        } else {
            // 等待迁移失败时退出进程
            if (!CryptoFilesManager.getInstance().waitingMigratingIfNeed(false)) {
                SFLogN.info(TAG, "migrating android 11 data error!");
                System.exit(0);
            }

            // Runs only after a successful wait, so conversion never overlaps a migration in
            // progress.
            CryptoFilesManager.getInstance().doConVersionDataAndMigrate(context);
        }
    }

    /**
     * 判断当前系统是否有锁屏密码
     */
    public boolean isKeyguardSecure(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context参数不能为空！");
        }

        // Throws IllegalArgumentException on a null context; true means the device has a PIN,
        // pattern or password lock.
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * 开启或关闭调试日志
     */
    public void enableDebugLog(boolean enable) {
        SFSecuritySDK.enableDebugLog(enable);
    }

    public void regetSmsCode(SFRegetSmsListener listener) {
        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "regetSmsCode called failed", "internal sdk is not initialized");
            return;
        }

        // Requires an inner SDK; without one the listener is never called.
        this.securitySDK.getAuthEntry().reGetSmsCode(listener);
    }

    public void regetRandCode(SFRegetRandCodeListener listener) {
        if (this.securitySDK == null) {
            SFLogN.warn2(TAG, "regetRandCode called failed", "internal sdk is not initialized");
            return;
        }

        this.securitySDK.getAuthEntry().reGetRandCode(listener);
    }

    /**
     * 透传spa配置给sdk
     */
    public static void setSpaConfig(String spaConfig, SFSetSpaConfigListener listener) {
        SFLogN.info(TAG, "setSpaConfig called");
        // Static and independent of initSDK, so it can be called before the manager is
        // initialized.
        SFSecuritySDK.setSpaConfig(spaConfig, listener);
    }

    /**
     * 启动环境检测
     */
    public synchronized void initEnvironmentCheck(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context参数不能为空！");
        }

        // Each call creates and starts a new check task; repeated calls start separate tasks.
        DeviceCheckTask deviceCheckTask = new DeviceCheckTask(context);
        deviceCheckTask.start();
    }

    /**
     * 清除应用数据，同系统设置中的清除数据
     */
    public void clearApplicationData(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Clears this app's user data the same way the system settings action does.
        activityManager.clearApplicationUserData();
    }

    /**
     * 移动安全sdk的初始化
     *
     * @param context               上下文
     * @param sdkMode               sdk模式
     * @param serverType            服务器类型标志位，0x20000为SDP，0x10000为VPN，都未指定或同时指定时按照上次保存的类型
     * @param extra                 初始化参数
     */
    public synchronized void initSDK(Context context, SFSDKMode sdkMode, int serverType,
                                     Map<SFSDKExtras, String> extra) {
        Log.i(TAG, "initSDK called");
        // A second call is ignored, so the context, mode, flags and extras from the first call
        // stay in force.
        if (this.initialized) {
            SFLogN.warn2(TAG, "initialization SDK ignored", "You have initialized this " +
                    "object and cannot be initialized twice");
            return;
        }

        // Falls back to the given context when it has no application context, so appContext is
        // never left null by a non-null argument.
        if (context.getApplicationContext() == null) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }

        this.sdkMode = sdkMode;
        this.initFlags = serverType;
        this.sdkExtras = extra;
        SFSecuritySDK.loadSDK(context, sdkMode, serverType, extra);

        // Example: serverType 0x20000 gives SDK_TYPE_SDP, 0x10000 gives SDK_TYPE_VPN, and 0x30000
        // or 0 give SDK_TYPE_UNKNOWN.
        this.inputSdkType = toServerType(this.initFlags);
        this.sdkType = this.inputSdkType;
        SFSDKType lastSdkType = SFServerSelector.getLastServerType();
        //如果传入的类型和保存类型都为SDK_TYPE_UNKNOWN，则默认采用SDK_TYPE_SDP
        //如果传入的类型和保存类型有一个不等于SDK_TYPE_UNKNOWN，则对应采用传入或者保存类型
        if (this.inputSdkType == SFSDKType.SDK_TYPE_UNKNOWN) {
            // Example: flags 0 with no saved type gives SDP; flags 0 with a saved VPN type gives
            // VPN.
            this.sdkType = (lastSdkType == SFSDKType.SDK_TYPE_UNKNOWN) ? SFSDKType.SDK_TYPE_SDP : lastSdkType;
        } else {
            // An explicit type from the caller is persisted so later launches without flags reuse
            // it.
            SFServerSelector.setLastServerType(this.inputSdkType);
        }

        if (this.sdkType != SFSDKType.SDK_TYPE_UNKNOWN) {
            // On first init there is no inner SDK yet, so updateInnerSdk always creates one here
            // regardless of the two types.
            updateInnerSdk(lastSdkType, this.sdkType);
        }
        SFLogN.info(TAG, "initSDK suc, sdkVersion: " + getSdkVersion());

        // Set last, so a failure thrown earlier leaves the manager open to another initSDK
        // attempt.
        this.initialized = true;
    }

    /**
     * 注册登出回调的监听
     *
     * @param listener 监听登出回调的接口
     */
    public synchronized void registerLogoutListener(SFLogoutListener listener) {
        if (listener == null) {
            SFLogN.warn2(TAG, "listener is null", "");
            return;
        }
        SFLogN.info(TAG, "registerLogoutListener called, litener " + listener);
        // Stored in a HashSet, so registering the same listener twice adds it once, and callbacks
        // come in no fixed order.
        this.logoutListeners.add(listener);
    }

    /**
     * 清除注册的登出监听
     */
    public synchronized void clearLogoutListeners() {
        SFLogN.info(TAG, "clearLogoutListeners called");
        this.logoutListeners.clear();
    }

    /**
     * 取消注册登出回调的监听
     *
     * @param listener 监听登出回调的接口
     */
    public synchronized void unregisterLogoutListener(SFLogoutListener listener) {
        if (listener == null) {
            SFLogN.warn2(TAG, "listener is null", "");
            return;
        }
        SFLogN.info(TAG, "unregisterLogoutListener called, litener " + listener);
        // Removing a listener that was never registered has no effect.
        this.logoutListeners.remove(listener);
    }

    /**
     * 设置白名单应用
     *
     * @param whiteAppList        应用的包名
     * @param whiteSignatureList  应用的签名
     */
    public synchronized void setWhiteAppList(String[] whiteAppList, String[] whiteSignatureList) {
        SFLogN.info(TAG, "setWhiteAppList called");
        // Cached so updateInnerSdk can apply the lists to a newly created inner SDK.
        this.whiteAppList = whiteAppList;
        this.whiteSignatureList = whiteSignatureList;

        if (securitySDK != null) {
            securitySDK.setWhiteAppList(this.whiteAppList, this.whiteSignatureList);
        }
    }

    /**
     * 设置网络白名单
     */
    public synchronized boolean setNetworkWhitelist(String networkWhitelist) {
        SFLogN.info(TAG, "setNetworkWhitelist called");
        this.networkWhitelist = networkWhitelist;
        if (this.securitySDK != null) {
            // With an inner SDK the result is its answer; without one the value is only cached and
            // true is returned.
            return this.securitySDK.setNetworkWhitelist(this.networkWhitelist);
        }
        return true;
    }

    /**
     * 设置认证结果的监听类
     *
     * @param listener 接收认证结果的监听类
     */
    public synchronized void setAuthResultListener(SFAuthResultListener listener) {
        SFLogN.info(TAG, "setAuthResultListener called");
        if (listener == null) {
            SFLogN.info(TAG, "setAuthResultListener listener is null");
        } else {
            SFLogN.info(TAG, "setAuthResultListener listener is not null");
        }
        // Read without copying by dispatchAuthFailed and the private listeners, so a replacement
        // takes effect for the next callback.
        this.authResultListener = listener;
    }

    /**
     * 设置app启动回调监听类
     *
     * @param appLaunchListener app启动回调监听类
     */
    public synchronized void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener appLaunchListener) {
        SFLogN.info(TAG, "setAppLaunchListener called");
        if (appLaunchListener == null) {
            SFLogN.warn2(TAG, "setAppLaunchListener is null", "");
        }
        // The inner SDK always calls launchListener, which forwards to this field, so the app
        // listener may be set before or after the inner SDK exists.
        this.appLaunchListener = appLaunchListener;
    }

    private void registerSdkListeners() {
        // Registers the private forwarding listeners, not the app's, so this manager sees every
        // result first and can reset state or persist the address before notifying the app.
        this.securitySDK.setLineResultListener(this.lineResultListener);
        this.securitySDK.setAuthResultListener(this.authListener);
        this.securitySDK.setLogoutListener(this.logoutListener);
        this.securitySDK.setOnlineListener(this.onlineListener);
        this.securitySDK.getLaunchEntry().setAppLaunchListener(this.launchListener);
    }

    private synchronized boolean shouldSelectLine(String url) {
        //入参与已选线路地址一致
        if (!TextUtils.isEmpty(lineUrl) && lineUrl.equals(url)) {
            return false;
        }

        SFLogN.info(TAG, "shouldSelectLine:"+url);
        return true;
    }

    private synchronized void startSelectLine(String url) {

        SFLogN.info(TAG, "startSelectLine called, inputUrl: " +url);
        // The result comes back asynchronously through lineResultListener, which stores lineUrl
        // and starts auth.
        this.securitySDK.getLineEntry().startSelectLine(url);
    }

    private synchronized void startLineAuth() {
        // Auth is always sent to lineUrl, the selected line address, not to the address the user
        // typed.
        if (this.useAuthTypeMode) {
            this.securitySDK.getAuthEntry().startPrimaryAuth(this.lineUrl, this.authType, this.authParams, this.authMode);
        } else {
            this.securitySDK.getAuthEntry().startPrimaryAuth(this.lineUrl, this.authPath, this.authParams, this.authMode);
        }
    }

    /**
     * 判断是否需要选择服务器
     *
     * @return true 输入类型未指定，且服务器类型未知或接入地址与上次保存的不同  false 其他情况
     */
    private synchronized boolean shouldSelectServer() {
        // An explicit server type given to initSDK disables server selection entirely.
        if (this.inputSdkType != SFSDKType.SDK_TYPE_UNKNOWN) {
            SFLogN.info(TAG, "should not SelectServer, mInputSdkType is "+this.inputSdkType);
            return false;
        }
        // This is the address persisted after the last successful selection or online event; the
        // lastInputUrl field already holds the new input at this point.
        String currentUrl = getLastInputUrl();
        if (this.sdkType != SFSDKType.SDK_TYPE_UNKNOWN && TextUtils.equals(this.lastInputUrl, currentUrl)) {
            SFLogN.info(TAG, "should not SelectServer, lastInputUrl equal currentInputUrl");
            return false;
        }

        SFLogN.info(TAG, "shouldSelectServer called");
        return true;
    }

    private synchronized void startSelectServer(final String inputUrl) {
        // Any earlier selector is cancelled first, so only one selection is in flight and a stale
        // result cannot start auth.
        releaseServerSelector();

        this.serverSelector = SFServerSelector.create(inputUrl, new SFServerSelector.Callback() {
            @Override
            public void onResult(SFBaseMessage message, ServerInfo info) {
                // The callback runs on the selector's thread and takes the manager lock because it
                // reads and rewrites sdkType, lineUrl and the inner SDK.
                synchronized (SFMobileSecurityManager.this) {
                    // A null info or unknown type counts as failure; message is reported to the
                    // app and the saved server state is reset.
                    if (info == null || info.type == SFSDKType.SDK_TYPE_UNKNOWN) {
                        SFLogN.error2(TAG, "start SelectServer failed", message.toString());
                        dispatchAuthFailed(message);
                    } else {
                        SFSDKType oldSdkType = sdkType;
                        // 不管input的serverType类型是什么，最终都以服务器的实际类型为准
                        sdkType = info.type;
                        SFServerSelector.setLastServerType(sdkType);
                        // The address is persisted on success so later logins to the same address
                        // with a known type skip server selection.
                        saveLastInputUrl(inputUrl);

                        // 如果类型不一致，则需要将上次保存的线路地址清空
                        if (oldSdkType != sdkType) {
                            // A line address chosen for the other server type must not be reused,
                            // so a type change forces line selection.
                            lineUrl = null;
                        }

                        SFLogN.info(TAG, "start SelectServer onResult called, mSdkType:" + sdkType + ",url:" + inputUrl + ",lastSdkType: " + SFServerSelector.getLastServerType());
                        // Recreates the inner SDK only when the type changed; otherwise the
                        // existing instance and its state are kept.
                        updateInnerSdk(oldSdkType, sdkType);
                        // 如果地址跟上次选出的线路地址一样，则不需要进行选路
                        if (!shouldSelectLine(info.inputUrl)) {
                            startLineAuth();
                        } else {
                            startSelectLine(info.inputUrl);
                        }
                    }
                }
            }
        });

        // The constant is passed unchanged as the selector's timeout argument.
        this.serverSelector.execute(SF_SDK_INTERNAL_SELECT_SERVER_TIMEOUT);
    }

    /**
     * 内部取消和清空服务器选择器
     */
    private void releaseServerSelector() {
        if (this.serverSelector != null) {
            // Cancel comes before destroy so a running selection stops before its instance is torn
            // down; the field is then cleared so a second release does nothing.
            this.serverSelector.cancel();
            this.serverSelector.destoryInstance();
            this.serverSelector = null;
        }
    }

    private synchronized void updateInnerSdk(SFSDKType lastType, SFSDKType curType) {
        SFLogN.info(TAG, "init SecuritySDK lastType:"+lastType + ",currentType:"+curType);
        if (this.securitySDK != null) {
            // Same type keeps the existing instance, so its auth and online state survive; a
            // different type tears it down first.
            if (lastType == curType) {
                SFLogN.info(TAG, "init SecuritySDK lastType and currentType are equal");
                return;
            } else {
                SFLogN.info(TAG, "init SecuritySDK lastType and currentType are not equal，destroy last inner sdk");
                releaseSecuritySDK();
            }
        }

        this.securitySDK = new SFSecuritySDK();
        // The factory is updated before initSDK so code that reads the instance from the factory
        // sees the new one.
        SFSecuritySDKFactory.getInstance().updateSecuritySDK(this.securitySDK);
        this.securitySDK.initSDK(this.appContext, curType, this.sdkMode, this.initFlags, this.sdkExtras);
        // Listeners are registered right after init so no result of the new instance goes
        // unrouted.
        registerSdkListeners();

        // Replays cached settings in order options, white app lists, network white list, so a
        // recreated inner SDK matches what the app set earlier.
        if (!this.sdkOptions.isEmpty()) {
            for(Map.Entry<SFSDKOptions, String> entry : this.sdkOptions.entrySet()) {
                this.securitySDK.setOption(entry.getKey(), entry.getValue());
            }
        }

        // Applied if either list is set; the other may be passed as null.
        if (this.whiteAppList != null || this.whiteSignatureList != null) {
            this.securitySDK.setWhiteAppList(this.whiteAppList, this.whiteSignatureList);
        }

        if (!TextUtils.isEmpty(this.networkWhitelist)) {
            this.securitySDK.setNetworkWhitelist(this.networkWhitelist);
        }
    }

    private void releaseSecuritySDK() {
        // Listeners are detached first so callbacks the old instance raises while being cancelled
        // and uninitialized no longer reach this manager.
        clearSdkListeners();
        // Also cancels any pending server selection, whose result would refer to the released
        // instance.
        releaseServerSelector();

        if (this.securitySDK != null) {
            this.securitySDK.cancel();
            this.securitySDK.unInit();
            this.securitySDK = null;
        }
    }

    private void clearSdkListeners() {
        // Precondition: securitySDK must be non-null; the only caller runs it when updateInnerSdk
        // has found an existing instance.
        this.securitySDK.setLineResultListener(null);
        this.securitySDK.setAuthResultListener(null);
        this.securitySDK.setLogoutListener(null);
        this.securitySDK.setOnlineListener(null);
        this.securitySDK.getLaunchEntry().setAppLaunchListener(null);
    }

    private void saveLastInputUrl(String url) {
        // Stored in shared preferences under LAST_INPUT_URL_KEY so the address outlives the
        // process.
        SPUtil.put(LAST_INPUT_URL_KEY, url);
    }

    private String getLastInputUrl() {
        // Defaults to "" when nothing was saved; a stored value of any other type makes this
        // return null.
        Object url = SPUtil.get(LAST_INPUT_URL_KEY, "");
        if (url instanceof String) {
            return (String) url;
        }

        return null;
    }

    private boolean isValidUrl(String url) {
        // An empty string is rejected before parsing; a null argument is not handled here.
        if (url.isEmpty()) {
            SFLogN.error2(TAG, "invalid url format", "url is empty");
            return false;
        }

        // Lowercased only for the checks; the caller's original string is what gets stored and
        // used.
        String input = url.toLowerCase();
        if (!input.startsWith("https://") && !input.startsWith("http://")) {
            SFLogN.error2(TAG, "invalid url protocal", "url: " + url);
            return false;
        }

        // 用URL判断端口和地址是不是合法的
        try {
            URL tmpUrl = new URL(input);
            int port = tmpUrl.getPort();
            if (port == 0 || port > 0xFFFF) {// 端口为0或超过65535时无效
                SFLogN.error2(TAG, "invalid url port", "url: " + url);
                return false;
            }
        } catch (MalformedURLException e) {
            SFLogN.error2(TAG, "invalid url format", "url: " + url);
            return false;
        }

        return true;
    }

    private synchronized void dispatchAuthFailed(SFBaseMessage message) {
        SFLogN.error2(TAG, "dispatchAuthFailed called", "message: " + message);

        if (this.authResultListener != null) {
            // The app listener is called while the manager lock is held.
            this.authResultListener.onAuthFailed(message);
        } else {
            SFLogN.warn2(TAG, "not callback AuthFailed", "mAuthResultListener is null");
        }

        // Reset runs whether or not a listener exists, so every failure forces fresh server and
        // line selection on the next login.
        resetLastServerState();
    }

    private void resetLastServerState() {
        // Clears the persisted type, the saved address and the cached line address; the in-memory
        // sdkType is kept.
        SFServerSelector.setLastServerType(SFSDKType.SDK_TYPE_UNKNOWN);
        saveLastInputUrl("");
        this.lineUrl = null;
    }

    private synchronized SFSDKType toServerType(int serverType) {
        SFSDKType sdkType = SFSDKType.SDK_TYPE_UNKNOWN;

        // 0x20000为SDP标志位，0x10000为VPN标志位
        if (((serverType & 0x20000) != 0) && ((serverType & 0x10000) != 0)) {
            SFLogN.info(TAG, "The VPN and SDP types are set simultaneously, so inputServerType is reset to SDK_TYPE_UNKNOWN");
        } else if ((serverType & 0x20000) != 0) {
            sdkType = SFSDKType.SDK_TYPE_SDP;
        } else if ((serverType & 0x10000) != 0) {
            sdkType = SFSDKType.SDK_TYPE_VPN;
        }

        SFLogN.info(TAG, "inputServerType is " + sdkType);
        return sdkType;
    }

    private SFAuthMode toAuthMode(SFAuthType authType) {
        // Overwritten in every switch branch, so Unknown is never returned.
        SFAuthMode authMode = SFAuthMode.Unknown;

        switch (authType) {
            case AUTH_TYPE_PRIMARY_SMS:
                authMode = SFAuthMode.PrimarySmsAuth;
                break;
            default:
                authMode = SFAuthMode.LoginAuth;
                break;
        }

        return authMode;
    }

    private static final String TAG = "SFMobileSecuritySDK";
    /**
     * Error code reported with the message below when isValidUrl rejects an address.
     */
    private static final long SF_SDK_INTERNAL_ERROR_INVALID_INPUTURL = 2007L;
    private static final String SF_SDK_INTERNAL_ERROR_INVALID_INPUTURL_MSG = "接入地址格式有误";
    private static final int SF_SDK_INTERNAL_SELECT_SERVER_TIMEOUT = 15;
    private static final String LAST_INPUT_URL_KEY = "SP_LAST_SERVER_INPUT_URL";

    private Context appContext = null;
    private SFSecuritySDK securitySDK = null;
    private boolean initialized = false;
    // 输入的serverType,可能是 SVPN,SDP,Unknown
    private SFSDKType inputSdkType = SFSDKType.SDK_TYPE_UNKNOWN;
    // 实际使用的服务器类型
    private SFSDKType sdkType = SFSDKType.SDK_TYPE_UNKNOWN;
    private SFSDKMode sdkMode = null;
    // 初始化标志位
    private int initFlags = 1;
    private Map<SFSDKExtras, String> sdkExtras = null;
    // 用户输入的服务器选线地址
    private String lastInputUrl = null;
    // 选择的线路地址
    private String lineUrl = null;

    private String authPath = null;
    // 当前的认证模式
    private SFAuthMode authMode = SFAuthMode.Unknown;
    // 底层sdk认证类型
    private SFAuthType authType = SFAuthType.AUTH_TYPE_UNKNOWN;
    /**
     * True for type-based logins, false for path-based ones; chooses the startPrimaryAuth overload
     * in startLineAuth.
     */
    private boolean useAuthTypeMode;
    private Map<String, String> authParams = null;
    /**
     * Cache replayed onto each new inner SDK; never cleared here.
     */
    private Map<SFSDKOptions, String> sdkOptions = new HashMap<>();
    private String[] whiteAppList = null;
    private String[] whiteSignatureList = null;
    private String networkWhitelist = null;

    private SFAuthResultListener authResultListener = null;
    private SFLaunchEntry.SFAppLaunchListener appLaunchListener = null;
    /**
     * Guarded by the manager lock; onLogout copies it before calling out.
     */
    private Set<SFLogoutListener> logoutListeners = new HashSet<>();
    private SFServerSelector serverSelector = null;

    /**
     * Routes line-selection results: failure goes through dispatchAuthFailed, success stores the
     * line address and continues auth.
     */
    private final SFLineResultListener lineResultListener = new SFLineResultListener() {
        @Override
        public void onSelectLineFailed(SFBaseMessage msg) {
            SFLogN.warn2(TAG, "onSelectLineFailed", "message: "+msg);
            dispatchAuthFailed(msg);
        }

        @Override
        public void onSelectLineSuccess(String lineAddress) {
            SFLogN.info(TAG, "onSelectLineSuccess, lineUrl: "+lineAddress);

            synchronized (SFMobileSecurityManager.this) {
                // Only the store is locked; startLineAuth takes the lock itself.
                lineUrl = lineAddress;
            }
            startLineAuth();
        }
    };

    private final SFLogoutListener logoutListener = new SFLogoutListener() {
            @Override
            public void onLogout(SFLogoutType logoutType, SFBaseMessage message) {
                SFLogN.info(TAG, "onLogout:"+logoutType);
                int count;
                SFLogoutListener[] listenerList;

                synchronized (SFMobileSecurityManager.this) {
                    // With no registered listeners the event is only logged and dropped.
                    if (logoutListeners.isEmpty()) {
                        SFLogN.warn2(TAG, "not callback onLogout", "mLogoutListeners is empty");
                        return;
                    }

                    // Listeners are copied under the lock and called outside it, so a listener can
                    // register or unregister from its callback without changing the set being
                    // iterated or holding the lock.
                    count = logoutListeners.size();
                    listenerList = new SFLogoutListener[count];
                    logoutListeners.toArray(listenerList);
                }

                for (int i = 0; i < count; i++) {
                    SFLogoutListener listener = listenerList[i];

                    SFLogN.info(TAG, "callback onLogout, listener: "+listener);
                    listener.onLogout(logoutType, message);
                }
            }
        };

    private final SFAuthResultListener authListener = new SFAuthResultListener() {
        @Override
        public void onAuthSuccess(SFBaseMessage msg) {
            // Only logged here; the app's onAuthSuccess fires from onlineListener, once the
            // session is online.
            SFLogN.info(TAG, "onAuthSuccess:"+msg.toString());
        }

        @Override
        public void onAuthFailed(SFBaseMessage msg) {
            SFLogN.info(TAG, "onAuthFailed:"+msg.toString());
            // Auth failures get the same reset of saved server state as selection failures.
            dispatchAuthFailed(msg);
        }

        @Override
        public void onAuthProgress(SFAuthType authType, SFBaseMessage msg) {
            SFLogN.info(TAG, "onAuthProgress:"+authType);
            if (authResultListener != null) {
                // Progress, unlike success, is forwarded to the app at once.
                authResultListener.onAuthProgress(authType, msg);
            } else {
                SFLogN.warn2(TAG, "not callback onAuthProgress", "mAuthResultListener is null");
            }
        }
    };

    private final SFOnlineResultListener onlineListener = new SFOnlineResultListener() {
        @Override
        public void onOnlineSuccess(SFBaseMessage msg) {
            SFLogN.info(TAG, "onOnlineSuccess");

            // Saved only on online success, so an address that authenticates but never comes
            // online is not remembered through this path.
            if (!TextUtils.isEmpty(lastInputUrl)) {
                saveLastInputUrl(lastInputUrl);
            }

            if (authResultListener != null) {
                authResultListener.onAuthSuccess(msg);
            } else {
                SFLogN.warn2(TAG, "not callback onAuthSuccess", "mAuthResultListener is null");
            }
        }

        @Override
        public void onOnlineFailed(SFOnlineMessage msg) {
            SFLogN.info(TAG, "onOnlineFailed:"+msg.toString());
            // An online failure is reported to the app as an auth failure and resets saved server
            // state.
            dispatchAuthFailed(msg);
        }
    };

    private final SFLaunchEntry.SFAppLaunchListener launchListener = new SFLaunchEntry.SFAppLaunchListener() {
        @Override
        public void onAppLaunched(SFLaunchInfo info) {
            // Forwards to whatever app listener is set at the time of the launch event.
            if (appLaunchListener != null) {
                appLaunchListener.onAppLaunched(info);
            } else {
                SFLogN.warn2(TAG, "onAppLaunched do nothing", "mAppLaunchListener is null");
            }
        }
    };

    /**
     * Private so the holder's instance is the only one.
     */
    private SFMobileSecurityManager() {
    }

    private static final class InstanceHolder {
        private static final SFMobileSecurityManager instance = new SFMobileSecurityManager();
    }
}
