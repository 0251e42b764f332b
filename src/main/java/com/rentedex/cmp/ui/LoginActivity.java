/*
 * Runs the login screen and decides where the app goes after launch. The first onResume builds the
 * form through reFreshContentLayout, then a worker thread running checkLauncher reads the intent
 * for push data and deep-link or extra login parameters, and then finishes, jumps to the main
 * screen, asks for device binding, or starts the privacy, gesture, session and update-check chain.
 * A login click goes through presetLogin to login1, which fills a LoginUtile.LoginListener and
 * hands it to LoginUtile, unless a VPN step comes first and its SFUemSDK callbacks resend it. The
 * shared requestOk map records which of the update check, login and navigation have reported, and
 * hasPermissionToMain opens the main screen only after its gate checks pass, with a 10-second
 * timer and offline login covering an unreachable server. Loading state, language, orientation and
 * theme changes are reflected in the form, the background image and the privacy checkbox.
 */
package com.rentedex.cmp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.services.core.ServiceSettings;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.lahm.library.EasyProtectorLib;
import com.mob.MobSDK;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.rentedex.cmp.R;
import com.rentedex.cmp.SpeechApp;
import com.rentedex.cmp.cmpex.CMPErrorCode;
import com.rentedex.cmp.common.base.BaseApplication;
import com.rentedex.cmp.common.base.CrashHandler;
import com.rentedex.cmp.common.extentions.AndroidKt;
import com.rentedex.cmp.common.extentions.AndroidUtil;
import com.rentedex.cmp.common.utils.CMPStatusBarUtiles;
import com.rentedex.cmp.common.utils.DeviceUtils;
import com.rentedex.cmp.common.utils.DisplayUtil;
import com.rentedex.cmp.common.utils.FullScreenKeyBoardResizeHelper;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.common.utils.LoadLogUtils;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.common.utils.RootCheckUtils;
import com.rentedex.cmp.common.utils.StringUtils;
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.common.view.ordereddialog.OrderedDialogShowUtil;
import com.rentedex.cmp.common.view.ordereddialog.OrderedDialogWrapper;
import com.rentedex.cmp.lib_http.cookie.CookieManager;
import com.rentedex.cmp.lib_http.glide.GlideApp;
import com.rentedex.cmp.lib_http.glide.GlideRequest;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.activity.CMPBaseWebActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerUrlKt;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.db.object.ServerInfoRealmObject;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.entity.CMPResultCallback;
import com.rentedex.cmp.m3_base.entity.SimpleCallBack;
import com.rentedex.cmp.m3_base.manager.ConnectionManager;
import com.rentedex.cmp.m3_base.manager.MAppManager;
import com.rentedex.cmp.m3_base.skinlibrary.skins.SkinResource;
import com.rentedex.cmp.m3_base.utils.CMPCacheUtil;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.m3_base.utils.CMPSharedPreferenceUtil;
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl;
import com.rentedex.cmp.m3_base.utils.LanguageUtil;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;
import com.rentedex.cmp.m3_base.utils.M3StaticValue;
import com.rentedex.cmp.m3_base.utils.OrientationControl;
import com.rentedex.cmp.m3_base.utils.UrlInterceptParserUtil;
import com.rentedex.cmp.m3_base.utils.VersionStateHelper;
import com.rentedex.cmp.manager.AppConfingManager;
import com.rentedex.cmp.manager.bg.CMPBackgroundRequestsManager;
import com.rentedex.cmp.manager.bg.LoginStyle;
import com.rentedex.cmp.manager.updateapp.CMPCheckUpdate;
import com.rentedex.cmp.manager.user.LoginUtile;
import com.rentedex.cmp.plugins.barcode.HmsScanActivity;
import com.rentedex.cmp.plugins.uc.CMPChatPlugin;
import com.rentedex.cmp.ui.fragment.IpPhoneNumFragment;
import com.rentedex.cmp.ui.fragment.MokeyFragment;
import com.rentedex.cmp.ui.fragment.MokeyFragmentNew;
import com.rentedex.cmp.ui.fragment.OrgCodeFragment;
import com.rentedex.cmp.ui.fragment.PhoneVerifyFragment;
import com.rentedex.cmp.ui.fragment.PhoneVerifyFragmentByMsg;
import com.rentedex.cmp.ui.login.LoginInterface;
import com.rentedex.cmp.ui.login.NewLoginImpl;
import com.rentedex.cmp.ui.login.OldLoginImpl;
import com.rentedex.cmp.ui.main.MainActivity;
import com.rentedex.cmp.ui.main.PadMainActivity;
import com.rentedex.cmp.ui.main.utile.NavBarUtile;
import com.rentedex.cmp.ui.main.utile.PMLoginUtil;
import com.rentedex.cmp.ui.mokey.MokeyCallBack;
import com.rentedex.cmp.ui.mokey.Mokey_Manger;
import com.rentedex.cmp.ui.serversite.AccountMsgManager;
import com.rentedex.cmp.ui.serversite.ServerSiteActivity;
import com.rentedex.cmp.ui.serversite.ServerSiteCheckUtil;
import com.rentedex.cmp.utiles.CheckAuthUtil;
import com.rentedex.cmp.utiles.MainifestUtile;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;
import com.rentedex.cmp.utiles.http.utile.CertificatesHelper;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;
import com.rentedex.push.manager.CMPHuaweiConnectManager;
import com.rentedex.push.utiles.NotifierIntentUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.hybrid.StatHybridHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.disposables.Disposable;
import io.rong.push.notification.PushNotificationMessage;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.WebViewReady;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends CMPBaseWebActivity implements View.OnClickListener, SFLogoutListener, SFAuthResultListener {
    /**
     * The active login form, a NewLoginImpl or OldLoginImpl chosen by
     * FeatureSupportControl.isLoginNew(). reFreshContentLayout replaces it when the theme or the
     * layout mode changes. Most handlers here read the current tab, account and password through
     * it, so they expect initView to have run first.
     */
    public LoginInterface contentLayout;
    private boolean mFastLogin;
    /**
     * Credentials and login-mode flags rebuilt by getLastLoginInfo from the saved last login type.
     * While both this and mLastLoginType are set, login1 takes the account, password and mode from
     * here instead of the form. A login click clears both so the typed values are used.
     */
    private LoginUtile.LoginListener mLoginListener;
    /**
     * The listener most recently handed to LoginUtile; the VPN callbacks onAuthSuccess and
     * onLogout resubmit it once the VPN step has reported.
     */
    private LoginUtile.LoginListener loginListener;
    /**
     * Decoded from the "lastLoginType" entry of the "loginType" preferences and compared against
     * the KEY_*_TYPE constants. It picks the saved-credential branch in getLastLoginInfo and
     * decides in login whether the attempt counts as a mokey login.
     */
    private String mLastLoginType;
    private String mHideIds;
    /**
     * Null means the intent did not say. checkIntent fills it from the extra with a default of
     * true in onCreate, and checkLauncher overwrites it only when the extra exists. A null that
     * survives is turned into TRUE before the launch sequence goes on.
     */
    private Boolean autoLogin = null;
    /**
     * Set by isFromPush and forwarded to the main screen together with pushData and pushOptions.
     */
    private boolean isPush = false;
    /**
     * Raised by checkTokenSession when a saved token is reused instead of sending credentials. The
     * update-finish callback then opens the main screen with fastLogin true once the web view is
     * ready. A login click resets it.
     */
    boolean fastLogin = false;
    /**
     * Read-only flag forwarded to the main screen. It comes from the push options' "readOnly"
     * entry, or is set to "readonly" when the options text is present but yields no map.
     */
    private String readOnly = null;
    private String pushOptions;
    /**
     * Third-party login parameters as a JSON string, taken from a deep link or the "loginParams"
     * extra. While it is non-empty, the form is not back-filled, the gesture check and offline
     * login are skipped, and login1 sends these parameters instead of typed credentials.
     */
    String loginParmeter;
    /**
     * Latch for onNewIntent. Once it is set, later new intents are ignored until login1 or
     * onNewIntent itself clears it.
     */
    boolean isOnNewIntent;
    /**
     * Layout direction recorded at the first language change. When a later check finds the current
     * direction differs, the activity is recreated so views mirror correctly.
     */
    Boolean lastRtl;
    /**
     * Subscription driving the animated "connecting" text of the new login form. It is disposed
     * before each new animation starts and in hideLoading.
     */
    Disposable disposable;
    /**
     * Carries launch actions and security warnings from worker threads to the main thread; see
     * LoadHandler.
     */
    public LoadHandler mHandler;

    /**
     * Message codes handled by LoadHandler, next to C_CHECK_ROOT_ and C_CHECK_EMULATOR.
     */
    static final int C_LoginAction_toMainActivity = 6;
    static final int C_LoginAction_requestDeviceBind = 7;
    /**
     * Keys of requestOk: KEY_CHECKUPDATE for the update check, KEY_LOGIN for the login request,
     * and KEY_TOMAIN for the jump to the main screen.
     */
    static final String KEY_CHECKUPDATE = "checkUpdate";
    static final String KEY_LOGIN = "login";
    static final String KEY_TOMAIN = "toMain";
    /**
     * True while this activity is in the foreground; cleared in onPause and just before leaving
     * for the main screen.
     */
    public boolean isFront = true;
    /**
     * The notification payload extra, read by isFromPush and forwarded to the main screen on a
     * push launch.
     */
    private Parcelable pushData;
    /**
     * True when third-party parameters supplied a serverUrl. It forces presetLogin to verify that
     * address even when a server is already configured, and makes a login click clear the preset
     * address.
     */
    boolean presetFromThird = false;
    /**
     * Static, so the value carries over across activity instances. A third-party serverUrl
     * overwrites it, and a login click after such a preset empties it. An empty string makes
     * presetLogin skip server verification and log in against the current server.
     */
    public static String PRESET_SERVER_ADDR = "https://www.server.example:443";

    /**
     * Completion state shared by the update check, the login flow, the timeout and navigation;
     * worker and UI threads both touch it. A missing key means that step has not reported. For
     * KEY_TOMAIN, true means navigation has begun and false, written by showLogin, means the form
     * was shown. Either value blocks hasPermissionToMain until a new attempt clears the map.
     */
    final ConcurrentHashMap<String, Boolean> requestOk = new ConcurrentHashMap<>();

    /**
     * False while the gesture check started by checkGesture is pending. Until it is true again,
     * hasPermissionToMain and the delayed offline fallback do nothing.
     */
    private AtomicBoolean isAuthRight = new AtomicBoolean(true);

    /**
     * Set by a login click. It stops checkTokenSession from reusing a saved token and stops the
     * 10-second timer from trying offline login.
     */
    boolean loginFromClick = false;

    /**
     * If set, notified when the guide screen returns under C_RequestKey_showGuide.
     */
    private OrderedDialogWrapper.OnDismissListener guideDismissListener;
    /**
     * Keyboard resize helper. It is kept for the old layout, or on pads, while the window is full
     * screen, and it is reset and dropped when switching to the new phone layout.
     */
    private FullScreenKeyBoardResizeHelper helper;

    /**
     * Static holder of the LoginUtile for the current attempt. It is recreated for each attempt,
     * and the VPN callbacks read it to resend the login.
     */
    public static LoginUtile loginUtile;

    private CheckBox privacyCb;

    /**
     * Set when a manually started login request is about to be sent.
     */
    AtomicBoolean logining = new AtomicBoolean(false);

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    private static final int C_RequestKey_setServerSite = 1001;
    private static final int C_RequestKey_showGuide = 1002;
    /**
     * Makes onResume build the views only once; later resumes just refresh state.
     */
    private boolean isInit = false;
    /**
     * The configuration seen by the previous postConfigChange call. Null marks the first call,
     * which decides whether the background image loads at all.
     */
    private Configuration oldConfig;
    /**
     * Language and country last applied to the UI text; postConfigChange re-localizes when either
     * one differs.
     */
    private String lastLang;
    private String lastCountry;

    /**
     * Forwarded as isPhoneLoginFaildLast with each login; a login click resets it.
     */
    boolean loginFailedLast = false;

    /**
     * False while the new form's loading animation runs. During that time a login click is
     * ignored, and Back cancels the pending request instead of closing the app.
     */
    private boolean loginEnable = true;
    /**
     * Context built for the chosen language at the last language change. getTString reads strings
     * from it, so labels follow the in-app language.
     */
    private Context languageChangedContext;
    /**
     * "1" for dark mode and "0" otherwise, as of the last reFreshContentLayout. A change forces
     * the form to be rebuilt.
     */
    private String lastRequestTheme;

    /**
     * Without read access to external storage, this returns the given context unchanged instead of
     * the base class's language context.
     */
    @Override
    protected Context getCmpLanguageContext(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return context;
        }
        return super.getCmpLanguageContext(context);
    }

    /**
     * Sets up the handler and layout and reads autoLogin. View building and the launch checks wait
     * for the first onResume through initView. requestOk is cleared and the update-dialog flag
     * lowered, so state left by an earlier instance cannot block navigation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LoadLogUtils.loadLog("进入登录页面。。。。。");
        LogUtils.stopLogIfOverTime();
        super.onCreate(savedInstanceState);
        LoadLogUtils.loadLog("登录页面预加载完成。。。。。");
        LoadLogUtils.loadLog("登录页面开始加载。。。。。");
        setFullScreen(true);

        // Created before anything that may post to it, because checkLauncher and the root check
        // run on worker threads and send their messages here.
        mHandler = new LoadHandler(this);

        setContentView(R.layout.acitivity_login);
        requestOk.clear();
        CMPCheckUpdate.isUpdateShow.set(false);
        checkIntent(getIntent());
        showLoginNew();
    }

    @Override
    protected void setOrientationByScreen() {
        OrientationControl.setOrientationByScreen(this, true);
    }

    /**
     * Runs on a worker thread started by openThreadPool and decides how the launch goes on. It
     * detects push and deep-link launches, extracts third-party login parameters, and then
     * finishes, jumps to the main screen, asks for device binding, triggers verification, or
     * starts the privacy and auto-login sequence. UI work goes back through runOnUiThread or the
     * handler.
     */
    private void checkLauncher(Intent intent) {
        LoadLogUtils.loadLog("登录信息验证开始。。。。。");
        if (intent.hasExtra("autoLogin")) {
            autoLogin = intent.getBooleanExtra("autoLogin", true);
        }

        // Also fills pushData, pushOptions and NotifierIntentUtils.mapOptions as side effects.
        isPush = isFromPush(intent);
        if (!isPush) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getAuthority();
                // Only a link with the app's own scheme and the host "m3" is treated as a login
                // link. Any other URI falls through with loginParmeter unchanged.
                if ("rentedex".equals(scheme) && "m3".equals(host)) {
                    Set<String> names = uri.getQueryParameterNames();
                    if (names != null && names.size() > 0) {
                        String parms = uri.getQueryParameter("loginParams");
                        String goTo = uri.getQueryParameter("gotoParams");

                        // When the query holds just loginParams, or loginParams plus gotoParams,
                        // the decoded loginParams value becomes the JSON text. Otherwise every
                        // query parameter is packed into one JSON object. Example:
                        // ?loginParams=%7B%22a%22%3A1%7D gives {"a":1}, while ?user=x&code=y gives
                        // an object with user "x" and code "y", in HashMap key order.
                        if (names.size() == ((goTo == null) ? 1 : 2) && parms != null) {
                            loginParmeter = parms;
                            try {
                                // If decoding fails, the undecoded value assigned just above is
                                // kept.
                                loginParmeter = URLDecoder.decode(parms, "utf-8");
                            } catch (Exception e2) {
                            }
                        } else {
                            Map<String, String> loginParamsMap = new HashMap<>();
                            for (String name : names) {
                                loginParamsMap.put(name, uri.getQueryParameter(name));
                            }
                            loginParmeter = GsonUtil.toJson(loginParamsMap);
                        }
                    }

                    // A login link that produced no parameters ends the launch here. If other
                    // activities are open, this instance also finishes so the running app stays in
                    // front.
                    if (StringUtils.isEmpty(loginParmeter)) {
                        if (BaseApplication.getInstance().getActivityStack().size() > 1) {
                            runOnUiThread(() -> finish());
                        }
                        return;
                    }
                }
            } else {
                String params = intent.getStringExtra("loginParams");
                if (!TextUtils.isEmpty(params)) {
                    loginParmeter = params;
                    try {
                        loginParmeter = URLDecoder.decode(params, "utf-8");
                    } catch (Exception e) {
                    }
                }
            }
        }
        // A null or non-JSON loginParmeter makes the JSONObject constructor throw, and the
        // exception is ignored. An empty serverUrl leaves the preset address untouched.
        try {
            //获取第三方登录参数
            JSONObject json = new JSONObject(loginParmeter);
            String url = json.optString("serverUrl");
            if (!url.isEmpty()) {
                PRESET_SERVER_ADDR = url;
                presetFromThird = true;
            }
        } catch (Exception e) {
        }

        // A plain relaunch into an app that is already running (no autoLogin extra, no push, no
        // parameters) just closes this instance.
        if (BaseApplication.getInstance().getActivityStack().size() > 1 && autoLogin == null && !isPush && TextUtils.isEmpty(loginParmeter)) {
            runOnUiThread(() -> finish());
            return;
        }

        if (autoLogin == null) autoLogin = Boolean.TRUE;

        // A push while the app is already running skips login and hands the payload straight to
        // the main screen.
        if (BaseApplication.getInstance().getActivityStack().size() > 1 && isPush) {
            runOnUiThread(() -> {
                toMainActivity("", false, false);
                finish();
            });
            return;
        }

        // Third-party login replaces the running session, so every other activity in the stack is
        // closed.
        if (!TextUtils.isEmpty(loginParmeter)) {
            runOnUiThread(() -> {
                for (Activity activity : BaseApplication.getInstance().getActivityStack()) {
                    if (!(activity instanceof LoginActivity)) {
                        activity.finish();
                    }
                }
            });
        }
        // When this check reports true, the rest of the launch sequence is skipped.
        if (CMPHuaweiConnectManager.checkHuaweiService(this)) {
            return;
        }

        if (getIntent().getBooleanExtra("requestDeviceBind", false)) {
            //request device binding
            mHandler.sendEmptyMessage(C_LoginAction_requestDeviceBind);
            return;
        }
        if (getIntent().getBooleanExtra("showVerify", false)) {
            //弹出验证弹窗
            mHandler.postDelayed(() -> {
                assChangeFailed = true;
                contentLayout.performLogin();
            }, 500);
            return;
        }
        // With autoLogin off, operLogin runs at once and ends at the login form. With it on, the
        // privacy agreement is checked first, and its success leads to the same operLogin on the
        // auto-login path.
        if (!autoLogin) {
            intiM3datauprage();
        } else {
            showPrivacyProtection();
        }

        // Listeners registered on SFUemSDK are cleared before this activity registers itself as
        // the VPN login callback and logout listener.
        SFUemSDK.getInstance().clearLogoutListeners(); //清除第三方注册

        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        GarsaDexVPNUtils.getInstance().registVPNLogout(this);
    }

    /**
     * While a request is running (loginEnable false), Back cancels it and hides loading. Otherwise
     * it finishes every activity in the stack, which closes the app.
     */
    @Override
    public void onBackPressed() {
        if (!loginEnable) {
            OkHttpRequestUtil.cancelRequest();
            hideLoading();
            return;
        }
        for (Activity activity : BaseApplication.getInstance().getActivityStack()) {
            activity.finish();
        }
    }

    /**
     * Builds the screen on the first onResume. init runs once the web view reports ready, after
     * the local page is requested. privacyCb must be found before reFreshContentLayout, which
     * sizes and tints it. The two tasks at the end each start their own thread, so launch checking
     * and SDK setup run in parallel with no fixed order.
     */
    private void initView() {
        WebViewReady.listenOnUiThread(LoginActivity.this, () -> init());
        loadUrl("file:///android_asset/m3datauprage.html?auto=false");

        privacyCb = findViewById(R.id.cb_privacy_protection);
        findViewById(R.id.ll_checkbox_parent).setOnClickListener((v) -> {
            privacyCb.setChecked(!privacyCb.isChecked());
        });
        reFreshContentLayout(true);
        // The privacy box starts unchecked each time the screen is built.
        privacyCb.setChecked(false);
        AndroidUtil.throttleFirstClick(findViewById(R.id.btn_privacy_protection), (v) -> {
            startActivity(new Intent(LoginActivity.this, PrivacyProtectionActivity.class));
        });

        ViewGroup.LayoutParams params = findViewById(R.id.img_login_bg).getLayoutParams();
        params.height = DisplayUtil.getScreenHeight(LoginActivity.this);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(R.id.img_login_bg).setLayoutParams(params);
        findViewById(R.id.img_login_bg_mask).setLayoutParams(params);
        // The background scroll view swallows touches, so only onKeyBoardChange moves it.
        findViewById(R.id.sv_login_bg).setOnTouchListener((v, event) -> true);
        // The old layout keeps the space of the top spacer (INVISIBLE), while the new layout
        // removes it (GONE).
        findViewById(R.id.view_login_top).setVisibility(FeatureSupportControl.isLoginNew() ? View.GONE : View.INVISIBLE);

        refreshPadUi();
        openThreadPool();
        addTaskByID(C_TaskId_InitData);
    }

    /**
     * On the old layout, or on a pad, scrolls the background by the keyboard height so the form
     * stays visible.
     */
    @Override
    protected void onKeyBoardChange(boolean isKeyBoardShow, int softKeyboardHeight) {
        super.onKeyBoardChange(isKeyBoardShow, softKeyboardHeight);

        if (!FeatureSupportControl.isLoginNew() || DeviceUtils.isPad(LoginActivity.this)) {
            scrollToBottom(findViewById(R.id.sv_login_bg), softKeyboardHeight);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        postConfigChange(newConfig, false);
    }

    /**
     * Resizes the background and logo for the new orientation, re-localizes the texts when the
     * locale changed or forceDo is set, and reloads the background when needed. Logo example,
     * portrait 1080x2340: top margin 2340/7 = 334; width 1080/2 = 540, because 2340*9/1080 = 19 is
     * not below 16; height 540*114/570 = 108. At 1080x1620, 1620*9/1080 = 13 is below 16, so the
     * width is 1080*2/5 = 432 and the height 86.
     */
    private void postConfigChange(Configuration newConfig, boolean forceDo) {
        LogUtils.d(TAG, "onConfigurationChanged");
        int width = DisplayUtil.getScreenWidth(this);
        int height = DisplayUtil.getScreenHeight(this);
        ViewGroup.LayoutParams params = findViewById(R.id.img_login_bg).getLayoutParams();
        // Landscape takes the shorter screen side as the height and portrait the longer one,
        // whichever way the display currently reports its sides.
        params.height = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(height, width) : Math.max(height, width);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(R.id.img_login_bg).setLayoutParams(params);
        findViewById(R.id.img_login_bg_mask).setLayoutParams(params);
        View icon = findViewById(R.id.img_login_bg_icon);
        if (icon.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                iconParams.topMargin = height / 7;
            } else {
                iconParams.topMargin = width / 7;
            }

            iconParams.width = width / 2;
            if (height > width) {
                if (height * 9 / width < 16) {
                    iconParams.width = width * 2 / 5;
                }
            }
            iconParams.height = iconParams.width * 114 / 570;

            icon.setLayoutParams(iconParams);
        }
        //configuration changed
        if (forceDo || !newConfig.locale.getLanguage().equals(lastLang) || !newConfig.locale.getCountry().equals(lastCountry)) {
            if (isDestroyed()) {
                return;
            }
            // languageChangedContext must be refreshed before the getTString calls below, which
            // read from it.
            languageChangedContext = LanguageUtil.attachBaseContext(this);
            if (lastRtl == null) {
                lastRtl = DisplayUtil.isRTL();
            }
            lastLang = newConfig.locale.getLanguage();
            lastCountry = newConfig.locale.getCountry();

            ((TextView) findViewById(R.id.read_and_agree)).setText(getTString(R.string.read_and_agree));
            ((TextView) findViewById(R.id.btn_privacy_protection)).setText(getTString(R.string.privacy_protection_agreement));

            contentLayout.refreshLanguage();
        }
        // The first call loads the background unless autoLogin is explicitly false. Later calls
        // reload it only when the orientation changed and versionCompare(V_7_1_SP1) is true,
        // because the image is then picked per screen ratio by getSuitableImageUrl.
        if (oldConfig == null || (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_1_SP1) && oldConfig.orientation != newConfig.orientation)) {
            if (oldConfig == null) {
                if (autoLogin == null || autoLogin) {
                    loadLoginPageImage();
                }
            } else {
                loadLoginPageImage();
            }
        }

        oldConfig = newConfig;
    }

    /**
     * Lets the form add its own state to the bundle before the base class saves it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(contentLayout.getSaveInstanceStateBundle(outState));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring is skipped if the form has not been created yet.
        if (contentLayout != null) {
            contentLayout.restoreInstanceState(savedInstanceState);
        }
    }

    private void loadNotePageImage() {//load guide image
        LoadLogUtils.loadLog("引导图片开始加载。。。。。");
        findViewById(R.id.rl_main_bg).setVisibility(View.VISIBLE);
        ImageView iv = findViewById(R.id.img_main_bg);
        String url = CMPBackgroundRequestsManager.getStartStyle().getBg();
        if (isDestroyed()) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!TextUtils.isEmpty(url) && ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_1_SP1)) {
            url = getSuitableImageUrl(url);
            ServerInfo serverInfo = ServerInfoManager.getServerInfo();
            if (serverInfo != null && !StringUtils.isEmpty(url)) {
                url = serverInfo.getServerurl() + url;
            }
        }
        if (!TextUtils.isEmpty(url)) {
            GlideApp.with(this)
                    .asBitmap()
                    .load(url)
                    .into(iv);
        }
    }

    /**
     * Shows the login background. In dark mode the image is cleared and nothing loads. Otherwise
     * the login-style URL is used, blanked the first time after an update when
     * versionCompare(V_8_0) is true, narrowed to the best size variant and joined to the server
     * address. With no URL the bundled drawable loads. The logo view is hidden on every path shown
     * here.
     */
    private void loadLoginPageImage() {
        if (isDestroyed()) {
            return;
        }
        ImageView iv = findViewById(R.id.img_login_bg);
        if (SkinResource.isDarkMode()) {
            iv.setImageBitmap(null);
            findViewById(R.id.img_login_bg_icon).setVisibility(View.GONE);
            return;
        }
        String url = CMPBackgroundRequestsManager.getLoginStyle().getLoginBg();
        if (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_8_0)) {
            // isUpdateFirst with the LOGIN_BG key and "3.4.0" decides whether the server image is
            // dropped in favour of the bundled drawable on this run.
            if (VersionStateHelper.isUpdateFirst(VersionStateHelper.KEY.LOGIN_BG, "3.4.0", false)) {
                url = "";
            }
        }
        if (!TextUtils.isEmpty(url) && ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_1_SP1)) {
            url = getSuitableImageUrl(url);
        }
        GlideRequest<Bitmap> bitmapGlideRequest = GlideApp.with(this).asBitmap();
        if (!TextUtils.isEmpty(url)) {
            ServerInfo serverInfo = ServerInfoManager.getServerInfo();
            // With no configured server the URL is loaded as given; otherwise it is joined to the
            // server address after removeRentedex strips its prefix.
            bitmapGlideRequest = bitmapGlideRequest.load(serverInfo != null
                    ? serverInfo.getServerurlForRentedex() + ServerUrlKt.removeRentedex(url) : url);
            findViewById(R.id.img_login_bg_icon).setVisibility(View.GONE);
        } else {
            if (!FeatureSupportControl.isLoginNew()) {
                String lang = Locale.getDefault().getLanguage();
                // The cache signature combines the update version and the system language, so
                // Glide decodes the bundled image again when either one changes.
                bitmapGlideRequest = bitmapGlideRequest.load(R.drawable.login_bg).apply(RequestOptions.signatureOf(new ObjectKey(M3StaticValue.CHECK_UPDATE_VERSION + lang)));
                findViewById(R.id.img_login_bg_icon).setVisibility(View.GONE);
            } else {
                String lang = Locale.getDefault().getLanguage();
                bitmapGlideRequest = bitmapGlideRequest.load(R.drawable.login_bg).apply(RequestOptions.signatureOf(new ObjectKey(M3StaticValue.CHECK_UPDATE_VERSION + lang)));
                findViewById(R.id.img_login_bg_icon).setVisibility(View.GONE);
            }
        }
        bitmapGlideRequest.into(iv);
    }

    /**
     * Places the web view, at full size, inside a hidden container of the login layout. Scripts
     * such as setV5Product run in it without the page being shown.
     */
    @Override
    protected void createViews() {
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AndroidKt.safetyAddView((ViewGroup) findViewById(R.id.ll_login_hide_web), appView.getView());
    }

    /**
     * Handles the login button, server settings, forgot password and mokey scan. For login, a
     * progress dialog appears first, and the privacy and log-mode returns dismiss it again.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_login) {
            dialog = CMPDialogUtile.showProgressDialog(LoginActivity.this, getTString(R.string.common_string_loading));
            if (!contentLayout.isAgreePrivacy()) {
                Toast.makeText(LoginActivity.this, R.string.login_show_privacy_no, Toast.LENGTH_LONG).show();
                AndroidKt.safetyDismiss(dialog);
                return;
            }
            // An account with either log-mode prefix, together with a password ending in the magic
            // suffix, does not log in. Instead it turns on verbose file logging and clears both
            // fields.
            if ((contentLayout.getCurTab().getAccount().startsWith("seeyoncmp:log")
                    || contentLayout.getCurTab().getAccount().startsWith("+-~`cmp:log"))
                    && contentLayout.getCurTab().getPassword().endsWith("seeyonmagic")) {
                // The text after the prefix is read as the number of hours, with a floor of 72.
                // Example: "120" gives 120 hours and "24" gives 72. Non-numeric text fails
                // parseInt, leaves 0 and also gives 72.
                String timeStr = contentLayout.getCurTab().getAccount().replace("seeyoncmp:log", "").replace("+-~`cmp:log", "");
                int hours = 0;
                try {
                    hours = Integer.parseInt(timeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (hours < 72) {
                    hours = 72;
                }
                AndroidUtil.toastShort("已开启日志输出模式，将在" + hours + "小时后自动失效");
                LogUtils.setWriteToFileLevel(Log.VERBOSE, hours);
                contentLayout.getCurTab().setAccountPassword("", "");
                AndroidKt.safetyDismiss(dialog);
                return;
            }
            if (!loginEnable) {
                return;
            }
            // Starts a fresh attempt. The update check counts as done, so only the login result
            // gates navigation; the auth gate is opened and the fast-login path is barred.
            requestOk.clear();
            requestOk.put(KEY_CHECKUPDATE, true);
            isAuthRight.set(true);
            loginFromClick = true;
            fastLogin = false;//不能走快速登录
            // A third-party preset is dropped, so presetLogin goes straight to login against the
            // current server.
            if (presetFromThird) {
                PRESET_SERVER_ADDR = "";
            }
            loginFailedLast = false;
            OkHttpRequestUtil.cancelRequest();//取消之前的请求
            // Saved credentials are dropped so login1 reads the typed values.
            mLoginListener = null;
            mLastLoginType = null;
            presetLogin(false);
        } else if (viewId == R.id.img_login_server_set) {
            toSetServerSite(false);
        } else if (viewId == R.id.tv_login_forget_password) {
            // Needs at least one saved server. When versionCompare(V_7_0_SP3) is true, the
            // server's reset page opens with the current language; otherwise only a notice is
            // shown.
            if (ServerInfoManager.getServerInfoList().size() == 0) {
                AndroidUtil.toastShort(getTString(R.string.forget_password_not_allow));
                return;
            }
            if (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_0_SP3)) {
                Intent in = new Intent();
                in.putExtra("url", M3UrlUtile.getRequestM3PathForRentedex("/m3/apps/m3/my/udate-psw.html?lang=" + Locale.getDefault().getLanguage()));
                in.setClass(this, ForgetPasswordActivity.class);
                startActivity(in);
            } else {
                CMPDialogEntity entity = new CMPDialogEntity();
                entity.setTitle(getTString(R.string.common_tip));
                entity.setMessage(getTString(R.string.login_forget_alert));
                CMPDialogUtile.showAlertView(this, entity, new CMPDialogUtil.DilagOnClickButton() {
                    @Override
                    public void buttonOnClick(Dialog alert, int i) {
                        alert.dismiss();
                    }
                });
            }
        } else if (viewId == R.id.tv_login_mokey_scan) {
            // Scanning needs an account first, because the scan result is processed against the
            // account typed in the current tab. The result comes back under request code 9527.
            if (contentLayout.getCurTab().getAccount().length() > 0) {
                startActivityForResult(new Intent(this, HmsScanActivity.class), 9527);
            } else {
                AndroidUtil.toastShort(getTString(R.string.login_mokey_login_name_null));
            }

        }
    }


    /**
     * The first new intent that arrives while loginParmeter is set restarts completion tracking,
     * with the update check marked done. If loginParmeter is empty, the latch is released again.
     * While the latch is held, further new intents change nothing here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.i("PushInfo", "new");
        if (!isOnNewIntent) {
            isOnNewIntent = true;
            LogUtils.i("PushInfo", "alunch");
            if (StringUtils.isEmpty(loginParmeter)) {
                isOnNewIntent = false;
                loginParmeter = null;
                return;
            } else {
                LogUtils.i("PushInfo", "login");
                requestOk.clear();
                requestOk.put(KEY_CHECKUPDATE, true);
            }
        }
    }

    @Override
    protected void onStart() {
        // Swipe-back is turned off, and FLAG_SECURE blocks screenshots and screen recording of the
        // login screen.
        super.onStart();
        setSwipeAble(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        // Builds the screen on the first resume. The VPN callbacks are registered on every resume
        // because onPause removes the SFUemSDK listeners. The saved login info is re-read and
        // back-filled each time, then any paperless-meeting login flagged in the intent is
        // handled.
        super.onResume();
        LoadLogUtils.loadLog("登录页面webview开始加载。。。。。");
        if (!isInit) {
            initView();
        }
        LoadLogUtils.loadLog("登录页面webview完成加载。。。。。");
        isInit = true;
        isFront = true;

        OrderedDialogShowUtil.refresh(this);
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        GarsaDexVPNUtils.getInstance().registVPNLogout(this);

        LoadLogUtils.loadLog("登录页面页面刷新完成。。。。。");

        getLastLoginInfo();
        checkPMLogin();
    }

    @Override
    protected void onPause() {
        // Removes this activity as SFUemSDK logout and auth listener so callbacks do not reach a
        // paused screen; onResume adds them back.
        super.onPause();
        SFUemSDK.getInstance().unregisterLogoutListener(this);
        SFUemSDK.getInstance().setAuthResultListener(null);
        isFront = false;
    }

    /**
     * Entry point for leaving to the main screen. It records privacy consent for the map and
     * location services, ignoring any exception, then hands off to hasPermissionToMain, which may
     * refuse.
     */
    final void toMainActivity(String hideIds, boolean isFastLogin, boolean isOffline) {
        LoadLogUtils.loadLog("登录成功后， 开始准备进入首页。。。。。");
        try {
            MapsInitializer.updatePrivacyShow(this, true, true);
            MapsInitializer.updatePrivacyAgree(this, true);
            ServiceSettings.updatePrivacyShow(this, true, true);
            ServiceSettings.updatePrivacyAgree(this, true);
        } catch (Exception e) {
        }
        hasPermissionToMain(hideIds, isFastLogin, isOffline);
    }

    /**
     * Navigation is silently refused while the gesture check is pending, while an update dialog is
     * shown, once requestOk holds KEY_TOMAIN, or while the guide screen is on top. A refused call
     * is not queued, so a later event such as the update finishing or the guide closing must call
     * again. An offline entry cancels the update check before going on.
     */
    protected void hasPermissionToMain(String hideIds, boolean isFastLogin, boolean isOffline) {
        if (!isAuthRight.get()) {
            LogUtils.d("offline", "to mian failed authing");
            return;
        }
        if (CMPCheckUpdate.isUpdateShow.get()) {
            LogUtils.d("offline", "to mian failed show updating");
            return;
        }
        if (requestOk.containsKey(KEY_TOMAIN)) {
            LogUtils.d("offline", "to mian failed toMained");
            return;
        }
        if (BaseApplication.getInstance().getTopActivity() instanceof GuideActivity) {
            LogUtils.d("offline", "to mian failed guiding");
            return;
        }
        CMPUserInfoManager.setIsOffLineLogin(isOffline);
        if (isOffline) {
            CMPCheckUpdate.cancel();
        }
        runOnUiThread(() -> reallyToMain(hideIds, isFastLogin));
    }

    /**
     * Pushes the stored V5 product into the web view, builds the main-screen intent with the push
     * payload and flags, and starts it. hasPermissionToMain runs it on the UI thread.
     */
    private void reallyToMain(String hideIds, boolean isFastLogin) {
        LoadLogUtils.loadLog("准备进入首页 -> 同步V5数据到H5。。。。。");
        UrlInterceptParserUtil.clear();
        // The stored value may be a JSON object or a plain string. The first parse tries the
        // object form and the second the string, so the script receives either re-serialised JSON
        // or the raw text.
        String v5ProductType = CMPSharedPreferenceUtil.getStringValue("v5ProductType", true, false);
        Object v5Product = GsonUtil.fromJson(v5ProductType, UrlInterceptParserUtil.V5Product.class);
        if (v5Product == null) {
            v5Product = GsonUtil.fromJson(v5ProductType, String.class);
        }
        if (v5Product != null && appView != null) {
            loadUrl("javascript:setV5Product('"
                    + (v5Product instanceof UrlInterceptParserUtil.V5Product ? GsonUtil.toJson(v5Product) : v5Product)
                    + "')");
        }
        // Written before the activity starts, so any other toMainActivity call stops at
        // hasPermissionToMain.
        requestOk.put(KEY_TOMAIN, true);
        LocalDataUtile.saveDataForKey("show_rp", "false", true, false);
        isFront = false;
        Intent intent = new Intent();
        if (FeatureSupportControl.isPadLayout(this)) {
            intent.setClass(this, PadMainActivity.class);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        intent.putExtra("isPush", isPush);
        if (isPush) {
            intent.putExtra("data", pushData);
            intent.putExtra("pushOptions", pushOptions);
            // A push login stamps pushLoginTime; a normal login removes any old stamp.
            CMPCacheUtil.set("pushLoginTime", System.currentTimeMillis());
        } else {
            CMPCacheUtil.remove("pushLoginTime");
        }
        intent.putExtra("readOnly", readOnly);
        intent.putExtra("hideIds", hideIds);
        intent.putExtra("fastLogin", isFastLogin);
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the main screen
        // does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        LogUtils.i("=======================================toMainActivity================" + System.currentTimeMillis());
        //设置了VPN时需等VPN连接后才进入首页
        if (GarsaDexVPNUtils.getInstance().isSetVPN() && GarsaDexVPNUtils.getInstance().isConnectVPN()) {
            // The main screen starts when a VPN is set and connected, or when none is set. When a
            // VPN is set but not connected, neither branch runs and this activity stays, with
            // KEY_TOMAIN already recorded.
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (!GarsaDexVPNUtils.getInstance().isSetVPN()) {
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
        LoadLogUtils.loadLog("准备进入首页 -> 跳转页面MainActivity。。。。。");
    }

    /**
     * Opens server settings with toScan passed as "1" or "0"; the result is handled under
     * C_RequestKey_setServerSite.
     */
    public void toSetServerSite(boolean toScan) {
        Intent intent = new Intent(this, ServerSiteActivity.class);
        intent.putExtra("toScan", toScan ? "1" : "0");
        startActivityForResult(intent, C_RequestKey_setServerSite);
    }

    @Override
    public void onDestroy() {
        // Dismisses any loading dialog or animation so it does not outlive the window.
        super.onDestroy();
        hideLoading();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Messages that arrive after the activity is gone or destroyed are dropped.
     */
    static class LoadHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        LoadHandler(LoginActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null) {
                return;
            }
            final LoginActivity loginActivity = mActivity.get();
            if (loginActivity == null || loginActivity.isDestroyed()) {
                return;
            }
            // Codes not listed here, such as the 0 sent after request code 1000, fall to default
            // and do nothing.
            switch (msg.what) {
                case C_LoginAction_toMainActivity:
                    loginActivity.toMainActivity("", false, false);
                    break;
                case C_LoginAction_requestDeviceBind:
                    //request device binding
                    loginActivity.requestDeviceBind();
                    break;
                case C_CHECK_ROOT_:
                    loginActivity.showRootMsg();
                    break;
                case C_CHECK_EMULATOR:
                    loginActivity.showEmulatorMsg();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Decides whether the launch came from a notification. A PushNotificationMessage payload
     * counts at once. Otherwise the "options" JSON is parsed into NotifierIntentUtils.mapOptions,
     * using the nested appData JSON when present. For options {"appData":"{\"serverId\":\"s1\"}"}
     * the map becomes {serverId=s1}, and the launch counts as push only if the current server ID
     * is s1. Options that cannot be parsed show a toast and return false.
     */
    private boolean isFromPush(Intent intent) {
        pushData = intent.getParcelableExtra("data");
        if (pushData != null && pushData instanceof PushNotificationMessage) {
            return true;
        }
        pushOptions = intent.getStringExtra("options");
        if (pushOptions != null && !"".equals(pushOptions.trim())) {
            try {
                Gson gson = new Gson();
                final Map tempMapOptions = gson.fromJson(pushOptions, Map.class);
                if (tempMapOptions.containsKey("appData")) {
                    Object appData = tempMapOptions.get("appData");
                    if (appData != null) {
                        NotifierIntentUtils.mapOptions = gson.fromJson(appData.toString(), Map.class);
                    } else {
                        NotifierIntentUtils.mapOptions = tempMapOptions;
                    }
                } else {
                    NotifierIntentUtils.mapOptions = tempMapOptions;
                }
            } catch (Exception e) {
                AndroidUtil.toastShort(getTString(R.string.param_format_error) + pushOptions);
                NotifierIntentUtils.mapOptions = null;
                return false;
            }
            // Reached when the nested appData yields no map. The non-empty options then still
            // count as a push, opened read-only.
            if (NotifierIntentUtils.mapOptions == null) {
                if (!TextUtils.isEmpty(pushOptions)) {
                    readOnly = "readonly";
                    return true;
                }
                return false;
            }
            //判断是否登录到正确的服务器
            if (NotifierIntentUtils.mapOptions.containsKey("serverId")) {
                String serverId = NotifierIntentUtils.mapOptions.get("serverId").toString();
                ServerInfo serverInfo = ServerInfoManager.getServerInfo();
                if (serverInfo == null) {
                    return false;
                }
                String currentLoginServerID = serverInfo.getServerID();
                if (!serverId.equals(currentLoginServerID)) {
                    return false;
                }
            }
            //获取readonly字段
            if (NotifierIntentUtils.mapOptions.containsKey("readOnly")) {
                readOnly = NotifierIntentUtils.mapOptions.get("readOnly").toString();
            }
        } else {
            NotifierIntentUtils.mapOptions = null;
            return false;
        }
        return true;
    }

    @Override
    public void showSessionInvalidAlert(CMPDialogEntity entity) {

    }

    @Override
    public void showRobortButton() {
        super.showRobortButton();
    }

    @Override
    public void hideRobortButton() {
        super.hideRobortButton();
    }

    /**
     * Starts the update check and reacts to its outcome. The result is joined with the login
     * result through requestOk, so whichever finishes second triggers navigation.
     */
    private void checkUpload() {
        CMPCheckUpdate.check(new CMPCheckUpdate.DownloadListener() {
            @Override
            public void isDownloadStart() {

            }

            @Override
            public void isDownloadError(int errorcode) {
                // Once navigation is recorded, errors are ignored. Otherwise the check is marked
                // failed; error code 13 leads to an offline login attempt, and any other code
                // brings up the form after 300 ms.
                if (requestOk.containsKey(KEY_TOMAIN)) {
                    return;
                }
                requestOk.put(KEY_CHECKUPDATE, false);
                if (errorcode == 13) {
                    offlineLogin(null);
                } else {
                    mHandler.postDelayed(() -> showLogin(), 300);
                }
            }

            @Override
            public void isDownloadFinish(boolean protal) {
                // Navigation is already under way, so there is nothing more to do.
                if (requestOk.containsKey(KEY_TOMAIN) && requestOk.get(KEY_TOMAIN)) {
                    return;
                }
                // If login finished first, navigation happens now. A fast login waits for the web
                // view and passes fastLogin true; a normal one goes through LoadHandler. Either
                // call can still be refused by hasPermissionToMain.
                if (requestOk.containsKey(KEY_LOGIN) && requestOk.get(KEY_LOGIN)) {
                    if (fastLogin) {
                        WebViewReady.listenOnUiThread(LoginActivity.this, () -> toMainActivity("", true, false));
                    } else {
                        mHandler.sendEmptyMessage(C_LoginAction_toMainActivity);
                    }
                }
                // Marks the check passed so a login that finishes later can navigate, then lets
                // the form update its tabs if the activity is still alive.
                requestOk.put(KEY_CHECKUPDATE, true);
                if (!isDestroyed()) {
                    contentLayout.dealLoginTabs();
                }
            }
        }, 10000L, true);
    }

    private void operLogin() {
        // Back-fills the form. Only when auto-login is on and a server is configured does it start
        // the update check together with the gesture check; otherwise it just reveals the form.
        initViewData(false);
        //检查手势密码
        if (autoLogin && ServerInfoManager.getServerInfo() != null) {
            checkUpload();
            checkGesture();
        } else {
            showLogin();
        }
    }

    /**
     * Skipped when third-party parameters are present, so the form is not overwritten. The work is
     * posted to the UI thread because some callers run on worker threads.
     */
    private void initViewData(boolean isIpLogin) {
        if (!TextUtils.isEmpty(loginParmeter)) return;
        runOnUiThread(() -> {
            contentLayout.backFill(isIpLogin);
        });
    }

    /**
     * 检查手势密码
     */
    private void checkGesture() {
        // Third-party parameters skip the gesture check. Otherwise the auth gate is closed while
        // CheckAuthUtil runs, and each outcome opens it again: skip and success go on to
        // checkTokenSession, while failure back-fills the form, shows it and clears queued ordered
        // dialogs.
        LoadLogUtils.loadLog("登录数据回填结束，手势密码验证。。。。。");
        if (!TextUtils.isEmpty(loginParmeter)) {
            checkTokenSession();
            return;
        }
        isAuthRight.set(false);
        CheckAuthUtil.check4login(this, new CheckAuthUtil.CallBack() {

            @Override
            public void skip() {
                isAuthRight.set(true);
                checkTokenSession();
            }

            @Override
            public void onSuccess() {
                checkTokenSession();
                isAuthRight.set(true);
            }

            @Override
            public void onFailed(int code) {
                isAuthRight.set(true);
                initViewData(false);
                showLogin();
                OrderedDialogShowUtil.clear(LoginActivity.this);
            }

            @Override
            public boolean needDismissWhenSuccess() {
                return false;
            }
        });
    }

    /**
     * 切换登录的服务器地址
     *
     * @param presetLogin 是否为自动登录
     */
    private void presetLogin(boolean presetLogin) {
        LoadLogUtils.loadLog("获取最后登录IP，账号信息结束，"
                + " 开始准备登录（登录数据拼接）。。。。。");
        String serverAddress = PRESET_SERVER_ADDR;
        if (!serverAddress.equals("") && (ServerInfoManager.getServerInfo() == null || presetFromThird)) {
            String[] rentedex_urls;
            if (serverAddress.startsWith("http") || serverAddress.startsWith("https")) {
                rentedex_urls = new String[]{serverAddress};
            } else {
                rentedex_urls = new String[]{"http://" + serverAddress, "https://" + serverAddress};
            }
            if (!presetLogin) {
                showLoading();
            }
            ServerSiteCheckUtil.Params params = new ServerSiteCheckUtil.Params();
            params.context = getBaseContext();
            params.presetSwitchIfExists = true;
            params.urls = rentedex_urls;
            params.verifyResult = new ServerSiteCheckUtil.VerifyResult() {
                @Override
                public void onSuccess(ServerInfoRealmObject serverInfo) {
                    // Certificates are refreshed for the newly selected server before the login
                    // request uses it.
                    CertificatesHelper.reFreshCertificates();
                    doAfter();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    loginParmeter = null;
                    AndroidUtil.toastShort(errorMsg);
                    showLogin();
                }

                private void doAfter() {
                    login(false);
                }
            };
            ServerSiteCheckUtil.verifyServer(params);
        } else {
            login(presetLogin);
        }
    }

    /**
     * Falls back to the base context until a language change has produced languageChangedContext.
     */
    public Context getLanguageContext() {
        return languageChangedContext == null ? getBaseContext() : languageChangedContext;
    }

    @Override
    public String getTString(int stringId) {
        return getLanguageContext().getString(stringId);
    }

    /**
     * 登录处理
     */
    final void login(boolean isAuto) {

        // With no saved login type, the login counts as mokey when the current tab is a mokey
        // fragment. With a saved type, it counts as mokey when that type is "mokey".
        boolean isMokey = TextUtils.isEmpty(mLastLoginType) ? (contentLayout.getCurTab() instanceof MokeyFragment || contentLayout.getCurTab() instanceof MokeyFragmentNew) : KEY_MOKEY_TYPE.equals(mLastLoginType);

        login1(isAuto, isMokey);

    }

    private void login1(boolean isAuto, boolean isMokey) {

        // A manual mokey login hides the guide background and shows loading before any validation.
        if (isMokey && !isAuto) {
            hideNote();
            showLoading();
        }

        LogUtils.dStack(TAG, () -> ("=======================================登录=================" + System.currentTimeMillis()));
        //登录处理
        String account = null, passWord = null, verify = null;
        // Saved credentials take priority when a login type was stored and getLastLoginInfo built
        // a listener; the verify code is then not sent.
        if (!TextUtils.isEmpty(mLastLoginType) && mLoginListener != null) {
            account = mLoginListener.account;
            passWord = mLoginListener.passWord;
            verify = null;
        } else if (TextUtils.isEmpty(loginParmeter)) {
            account = contentLayout.getCurTab().getAccount();
            passWord = contentLayout.getCurTab().getPassword();
            verify = contentLayout.getCurTab().getVerify2();

            if (!FeatureSupportControl.isLoginNew()) {
                // Old layout: && binds tighter than ||, so this fails on an empty account, an
                // empty password, or an empty verify code on any tab except MokeyFragment. Auto
                // logins reveal the form after 1 s without a message, while manual ones toast the
                // first missing field. Both release the onNewIntent latch and drop the third-party
                // parameters.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(passWord)
                        || TextUtils.isEmpty(verify) && !(contentLayout.getCurTab() instanceof MokeyFragment)) {
                    if (isAuto) {
                        mHandler.postDelayed(() -> showLogin(), 1000);
                    } else {
                        AndroidUtil.toastShort(getTString(TextUtils.isEmpty(account) ? R.string.server_hint_user_name
                                : TextUtils.isEmpty(passWord) ? R.string.server_hint_user_pwd : R.string.server_hint_user_verify));
                        hideLoading();
                    }
                    isOnNewIntent = false;
                    loginParmeter = null;
                    return;
                }
            } else {//new login
                // The new layout checks manual logins only; each failure toasts the missing field
                // and hides loading.
                if (!isAuto) {
                    // An org-code tab must have its org code before anything else is checked.
                    if (contentLayout.getCurTab() instanceof OrgCodeFragment && StringUtils.isEmpty(((OrgCodeFragment) contentLayout.getCurTab()).getOrgCode())) {
                        AndroidKt.toast(getTString(R.string.server_hint_orgcode));
                        hideLoading();
                        return;
                    }
                    // The IpPhoneNumFragment branch (the else) requires account, password and
                    // verify code. Other tabs require what their type needs; for example,
                    // PhoneVerifyFragment needs only the phone number.
                    if (!(contentLayout.getCurTab() instanceof IpPhoneNumFragment)) {
                        if (contentLayout.getCurTab() instanceof OrgCodeFragment) {
                            if (StringUtils.isEmpty(account)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_name));
                                hideLoading();
                                return;
                            }
                            if (StringUtils.isEmpty(passWord)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_pwd));
                                hideLoading();
                                return;
                            }
                            if (StringUtils.isEmpty(verify)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_verify));
                                hideLoading();
                                return;
                            }
                        } else if (contentLayout.getCurTab() instanceof PhoneVerifyFragment) {
                            if (StringUtils.isEmpty(account)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_phoneNumber));
                                hideLoading();
                                return;
                            }
                        } else if (contentLayout.getCurTab() instanceof MokeyFragmentNew || contentLayout.getCurTab() instanceof MokeyFragment) {
                            if (StringUtils.isEmpty(account)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_name));
                                hideLoading();
                                return;
                            }
                        } else if (contentLayout.getCurTab() instanceof PhoneVerifyFragmentByMsg) {
                            if (StringUtils.isEmpty(account)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_phoneNumber));
                                hideLoading();
                                return;
                            }
                            if (StringUtils.isEmpty(contentLayout.getCurTab().getVerify())) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_verify));
                                hideLoading();
                                return;
                            }
                            if (StringUtils.isEmpty(account)) {
                                AndroidUtil.toastShort(getTString(R.string.server_hint_user_phoneNumber));
                                hideLoading();
                                return;
                            }
                        }
                    } else {
                        if (StringUtils.isEmpty(account)) {
                            AndroidUtil.toastShort(getTString(R.string.server_hint_user_name));
                            hideLoading();
                            return;
                        }
                        if (StringUtils.isEmpty(passWord)) {
                            AndroidUtil.toastShort(getTString(R.string.server_hint_user_pwd));
                            hideLoading();
                            return;
                        }
                        if (StringUtils.isEmpty(verify)) {
                            AndroidUtil.toastShort(getTString(R.string.server_hint_user_verify));
                            hideLoading();
                            return;
                        }
                    }
                    // After the per-tab checks, any tab that shows its verify field also needs
                    // that field filled.
                    if (contentLayout.getCurTab().getVerifyVisible() && StringUtils.isEmpty(contentLayout.getCurTab().getVerify())) {
                        AndroidUtil.toastShort(getTString(R.string.server_hint_user_verify));
                        hideLoading();
                        return;
                    }
                }
            }
        }
        //登录处理业务
        if (MainActivity.hasMain) {
            // When a main screen already exists, its chat session is logged out before the new
            // login.
            CMPChatPlugin.doLogoutThings(this, true);
        }
        if (!isAuto) {
            showLoading();
        }
        // Cancelling the progress dialog aborts the HTTP request, and touching outside the dialog
        // does not cancel it.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(di -> OkHttpRequestUtil.cancelRequest());
        }

        // Each attempt gets a new LoginUtile in the static field, which the VPN callbacks use
        // later.
        loginUtile = new LoginUtile(this);

        if (!isAuto) {
            logining.set(true);
        }

        // Fills the listener with the credentials, the third-party parameters and the login mode.
        // Example: an auto login on the new layout with an existing session sets onlyLogin to
        // true.
        LoginUtile.LoginListener loginInterface = new LoginActivityLoginListener(this, account);
        loginInterface.isAuto = isAuto;
        loginInterface.isPhoneLoginFaildLast = loginFailedLast;
        loginInterface.account = account;
        loginInterface.passWord = passWord;
        loginInterface.smsCode = verify;
        loginInterface.isMokey = isMokey;
        loginInterface.threeLoginPar = loginParmeter;
        loginInterface.onlyLogin = isAuto && FeatureSupportControl.isLoginNew() && CookieManager.getSession() != null;
        // The mode flags come from the restored listener when one exists, and otherwise from the
        // type of the current tab.
        if (mLoginListener != null) {
            loginInterface.isPhoneLogin = mLoginListener.isPhoneLogin;
            loginInterface.isPhoneVerifyLogin = mLoginListener.isPhoneVerifyLogin;
            loginInterface.orgCode = mLoginListener.orgCode;
            loginInterface.isPhoneVerifyLoginByMsg = mLoginListener.isPhoneVerifyLoginByMsg;
        } else {
            loginInterface.isPhoneLogin = contentLayout.isPhoneLogin();
            loginInterface.isPhoneVerifyLogin = contentLayout.getCurTab() instanceof PhoneVerifyFragment;
            loginInterface.verify = contentLayout.getCurTab().getVerify();
            loginInterface.orgCode = contentLayout.getCurTab() instanceof OrgCodeFragment ? ((OrgCodeFragment) contentLayout.getCurTab()).getOrgCode() : "";
            loginInterface.isPhoneVerifyLoginByMsg = contentLayout.getCurTab() instanceof PhoneVerifyFragmentByMsg;
        }

        // VPN settings are looked up for the current server and installed, or cleared when there
        // are none, before deciding whether a VPN login must come first.
        VPNInfoRealmObject infoRealmObject = null;
        if (ServerInfoManager.getServerInfo() != null) {
            infoRealmObject = GarsaDexVPNUtils.getInstance().getVPN(ServerInfoManager.getServerInfo().getServerID(), this);
        }

        if (infoRealmObject != null) {
            GarsaDexVPNUtils.getInstance().setVPNInfo(infoRealmObject.getUrlVPN(), infoRealmObject.getUserNameVPN(), infoRealmObject.getPwVPN());
        } else {
            GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
        }

        loginListener = loginInterface;

        // If needChangeVPN returns true, the request is not sent here; onAuthSuccess or onLogout
        // sends loginListener once the VPN step reports.
        if (!GarsaDexVPNUtils.getInstance().needChangeVPN(this, this)) {
            if (LoginActivity.loginUtile != null)
                LoginActivity.loginUtile.login(loginInterface);
        }
    }

    /**
     * Rebuilds or refreshes the form and what surrounds it. The form is recreated when the theme
     * flipped, when none exists, or when the layout mode no longer matches its class. A rebuild
     * also resets loginEnable, resizes the privacy checkbox and re-runs postConfigChange with
     * forceDo so texts and images match. Colors, the background mask, the status bar and the
     * background image are refreshed on every call.
     */
    final void reFreshContentLayout(boolean fromResume) {
        String requestTheme = SkinResource.isDarkMode() ? "1" : "0";
        if (!requestTheme.equals(lastRequestTheme)) {
            contentLayout = null;
        }
        lastRequestTheme = requestTheme;
        if (contentLayout == null || FeatureSupportControl.isLoginNew() != contentLayout instanceof NewLoginImpl) {
            ((ViewGroup) findViewById(R.id.ll_login_content)).removeAllViews();
            // The second argument tells getInstance whether there was no previous form.
            contentLayout = FeatureSupportControl.isLoginNew() ? NewLoginImpl.getInstance(this, contentLayout == null) : OldLoginImpl.getInstance(this, contentLayout == null);
            loginEnable = true;
            AndroidKt.safetyAddView((ViewGroup) findViewById(R.id.ll_login_content), contentLayout);
            // The privacy-state check registered with the form always reports true.
            contentLayout.addIsPrivacyRightListener(() -> true);
            if (FeatureSupportControl.isLoginNew() && !DeviceUtils.isPad(this)) {
                if (helper != null) {
                    helper.reset();
                }
                helper = null;
            } else {//就只是为了监听键盘弹出收起问题，所以在全屏下才进行监听
                if (helper == null && CMPStatusBarUtiles.isFullScreen(getWindow())) {
                    helper = FullScreenKeyBoardResizeHelper.assistActivity(LoginActivity.this);
                }
            }
            ((TextView) findViewById(R.id.btn_privacy_protection)).setText(FeatureSupportControl.isLoginNew() ? ("《" + getTString(R.string.privacy_protection_agreement) + "》") : getTString(R.string.privacy_protection_agreement));
            // The new layout uses a 16 dp checkbox with a 6 dp gap; the old one uses 14 dp with 3
            // dp.
            if (FeatureSupportControl.isLoginNew()) {
                privacyCb.getLayoutParams().width = DisplayUtil.dip2px(16);
                privacyCb.getLayoutParams().height = DisplayUtil.dip2px(16);
                ((LinearLayout.LayoutParams) privacyCb.getLayoutParams()).rightMargin = DisplayUtil.dip2px(6);
            } else {
                privacyCb.getLayoutParams().width = DisplayUtil.dip2px(14);
                privacyCb.getLayoutParams().height = DisplayUtil.dip2px(14);
                ((LinearLayout.LayoutParams) privacyCb.getLayoutParams()).rightMargin = DisplayUtil.dip2px(3);
            }
            privacyCb.postInvalidate();

            postConfigChange(getResources().getConfiguration(), true);
        }
        // The checkbox drawable is tinted with the theme color through SRC_ATOP, so it keeps its
        // shape but takes that color.
        Drawable d = FeatureSupportControl.isLoginNew() ? getResources().getDrawable(R.drawable.round_checkbox_bg) : getResources().getDrawable(R.drawable.checkbox_bg);
        d.setColorFilter(getResources().getColor(R.color.theme_bgc), PorterDuff.Mode.SRC_ATOP);
        privacyCb.setBackground(d);

        ((TextView) findViewById(R.id.btn_privacy_protection)).setTextColor(getResources().getColor(R.color.theme_bgc));
        contentLayout.refreshUi(fromResume);
        contentLayout.hideVerify();
        findViewById(R.id.img_login_bg).setBackgroundColor(getResources().getColor(R.color.white_bg1));
        LoginStyle loginStyle = CMPBackgroundRequestsManager.getLoginStyle();
        View maskView = findViewById(R.id.img_login_bg_mask);
        try {
            // 设置透明度
            float alpha = loginStyle.getMaskAlpha();
            // maskAlpha is a percentage clamped to the range 0..1. Example: 40 gives 0.4, 150
            // gives 1 and -5 gives 0.
            alpha = alpha / 100;
            alpha = alpha > 1 ? 1 : alpha;
            alpha = alpha < 0 ? 0 : alpha;
            maskView.setAlpha(alpha);
            // 设置颜色
            String maskColor = loginStyle.getMaskColor();
            // Color.parseColor throws on a null or malformed value; the catch then makes the mask
            // transparent, keeping the alpha already set.
            int color = Color.parseColor(maskColor);
            maskView.setBackgroundColor(color);
        } catch (Exception e) {
            maskView.setBackgroundColor(Color.TRANSPARENT);
        }
        Window window = getWindow();
        boolean isLight;
        if (StringUtils.isBlank(loginStyle.getStatusType())) {
            isLight = !SkinResource.isDarkMode();
        } else {
            // With no status type, isLight follows the theme and is true unless dark mode is on.
            // Otherwise it is true exactly when the type is "white".
            isLight = "white".equals(loginStyle.getStatusType());
        }
        CMPStatusBarUtiles.setStatusBarTextStyle(window, isLight);
        contentLayout.refreshColors();
        loadLoginPageImage();
    }

    /**
     * 离线登录
     */
    final void offlineLogin(CMPErrorCode errorMessage) {
        // Offline entry requires all of these: versionCompare(V_6_1_SP2) is true; there is a saved
        // session with either no token but a jsessionId other than null or the text "null", or a
        // token that isTokenOk accepts; the token has not expired; all apps are downloaded; there
        // are no third-party parameters; a nav bar is cached; and the last login type is not
        // mokey.
        if (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_6_1_SP2) && CookieManager.getSession() != null && ((StringUtils.isEmpty(CookieManager.getSession().getToken()) && CookieManager.getSession().getJsessionId() != null && !CookieManager.getSession().getJsessionId().equals("null")) || !StringUtils.isEmpty(CookieManager.getSession().getToken()) && CookieManager.isTokenOk()) && !LoginUtile.checkTokenExpired() && MAppManager.checkAppDownloadComplete() && TextUtils.isEmpty(loginParmeter) && NavBarUtile.getLocalNavBar() != null && !"mokey".equals(AndroidKt.getDecodedString(getSharedPreferences("loginType", Context.MODE_PRIVATE), "lastLoginType"))) {
            // Skipped once navigation is recorded in requestOk.
            if (!requestOk.containsKey(KEY_TOMAIN)) {
                // Marks the config, app list and user flags of AppConfingManager as returned,
                // switches to offline mode, starts the chat login, syncs config into the web view
                // and stops the update check, then navigates 200 ms later.
                AppConfingManager.configBack = true;
                AppConfingManager.applistBack = true;
                AppConfingManager.userBack = true;
                CMPUserInfoManager.setIsOffLineLogin(true);//设置无网状态
                CMPBackgroundRequestsManager.ucLogin(this);
                AppConfingManager.sysAll(appView);
                CMPCheckUpdate.cancel();
                AndroidUtil.delayThenRunOnUiThread(200, () -> toMainActivity("", false, true));
            }
        } else {
            LogUtils.d("offline", "off failed");
            // Without the offline conditions, any given error is shown. After 300 ms the form is
            // revealed if the guide background is still visible; otherwise loading is only hidden.
            // Nothing happens while the gesture check is pending.
            if (errorMessage != null)
                showTipErrorMessage(errorMessage);

            mHandler.postDelayed(() -> {
                if (!isAuthRight.get()) return;
                if (findViewById(R.id.rl_main_bg).getVisibility() == View.VISIBLE) {
                    showLogin();
                } else {
                    hideLoading();
                }
            }, 300);
        }
    }

    /**
     * request device binding
     */
    private void requestDeviceBind() {
        // Asks whether to bind this device. Confirming sends the bind request for the current
        // tab's account. A true result shows the form and clicks the verify view if it is visible;
        // an error shows the form and the message. Either button ends with an RTL check that
        // recreates the activity if the direction flipped since it was last recorded.
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setTitle(getTString(R.string.common_tip));
        entity.setMessage(getTString(R.string.login_bindtip));
        List<String> buttonTitleList = new ArrayList<>();
        buttonTitleList.add(getTString(R.string.common_sure));
        buttonTitleList.add(getTString(R.string.common_cancel));
        entity.setButtonTitles(buttonTitleList);
        CMPDialogUtile.showAlertView(LoginActivity.this, entity, new CMPDialogUtil.DilagOnClickButton() {

            @Override
            public void dismiss() {
                showLogin();
            }

            @Override
            public void buttonOnClick(Dialog alert, int index) {
                if (index == 0) {
                    LoginUtile.requestDeviceBind(LoginActivity.this, contentLayout.isPhoneLogin(), contentLayout.getCurTab().getAccount(), new CMPResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (result) {
                                showLogin();
                                if (contentLayout.getCurTab().getVerifyView().getVisibility() == View.VISIBLE) {
                                    contentLayout.getCurTab().getVerifyView().performClick();
                                }
                            }
                        }

                        @Override
                        public void onError(CMPErrorCode errorCode) {
                            showLogin();
                            showTipErrorMessage(errorCode);
                        }
                    });
                } else {
                    showLogin();
                }
                if (lastRtl != null && lastRtl != DisplayUtil.isRTL()) {
                    recreate();
                }
                lastRtl = DisplayUtil.isRTL();
            }
        });

    }

    /**
     * Shared progress dialog, used by onClick, showLoading and hideLoading.
     */
    Dialog dialog;

    /**
     * Shown when the privacy agreement is declined. Agreeing reopens the agreement, and declining
     * finishes the activity.
     */
    private void showTip() {
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setMessage(getString(R.string.common_privacy_show));
        List<String> buttonTitleList = new ArrayList<>();
        buttonTitleList.add(getTString(R.string.common_privacy_sure));
        buttonTitleList.add(getTString(R.string.common_privacy_cancel));

        entity.setButtonTitles(buttonTitleList);
        CMPDialogUtile.showAlertView(this, entity, false, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog alert, int index) {
                if (index == 0) {
                    showPrivacyProtection();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Idempotent. The first call records KEY_TOMAIN as false, which makes hasPermissionToMain
     * refuse from then on until a login click or a new intent clears requestOk. The guide
     * background and loading are then hidden on the UI thread.
     */
    final void showLogin() {
        if (requestOk.containsKey(KEY_TOMAIN)) {
            return;
        }
        requestOk.put(KEY_TOMAIN, false);
        runOnUiThread(() -> {
            hideNote();
            hideLoading();
        });
    }

    long lastShowNoteTime;

    /**
     * With auto-login on, the guide background stays visible until at least 500 ms after
     * lastShowNoteTime. Example: hiding 200 ms after that time delays the hide by 300 ms, while
     * hiding 600 ms after it happens at once.
     */
    private void hideNote() {
        long nowTime = System.currentTimeMillis();
        if (autoLogin && (nowTime - lastShowNoteTime) <= 500) {
            AndroidUtil.delayThenRunOnUiThread(lastShowNoteTime + 500 - nowTime, this, () -> findViewById(R.id.rl_main_bg).setVisibility(View.GONE));
        } else {
            findViewById(R.id.rl_main_bg).setVisibility(View.GONE);
        }
    }

    private void showLoginNew() {
    }

    /**
     * Scrolls to an absolute offset equal to the keyboard height rather than by a delta, so
     * repeated calls do not add up.
     */
    private void scrollToBottom(View scroll, int changeHeight) {
        scroll.scrollTo(0, changeHeight);
    }

    /**
     * The URL text is JSON mapping "width*height" keys to image paths, under "pad" and "phone";
     * the entry whose ratio is closest to the screen's portrait ratio wins. Example: 1080x2340
     * gives 0.4615, and "1080*1920" (0.5625, off by 0.101) loses to "1080*2400" (0.45, off by
     * 0.0115). Non-JSON text returns "", and a malformed key returns the best match found before
     * it.
     */
    private String getSuitableImageUrl(String url) {
        String loginBgUrlJson = url;
        String suitableLoginBg = "";
        try {
            JSONObject allUrl = new JSONObject(loginBgUrlJson);
            JSONObject pad = allUrl.optJSONObject("pad");
            JSONObject phone = allUrl.optJSONObject("phone");
            float screenRate = ((float) DisplayUtil.getScreenWidth(this) / DisplayUtil.getScreenHeight(this));
            // In landscape the ratio is inverted, so keys are always compared as portrait ratios.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenRate = 1 / screenRate;
            }
            // Starting at 100 lets the first valid key win its comparison.
            float min = 100;
            if (DeviceUtils.isPad(this)) {
                if (pad != null) {
                    Map<String, String> padMap = GsonUtil.fromJson(pad, Map.class);
                    for (Object key : padMap.keySet()) {
                        String[] str = key.toString().split("\\*");
                        float keyRate = (Float.valueOf(str[0])) / (Float.valueOf(str[1]));
                        float diff = keyRate - screenRate;
                        if (Math.abs(diff) < min) {
                            min = Math.abs(diff);
                            suitableLoginBg = padMap.get(key);
                        }
                    }
                }
            } else {
                if (phone != null) {
                    Map<String, String> phoneMap = GsonUtil.fromJson(phone, Map.class);
                    for (Object key : phoneMap.keySet()) {
                        String[] str = key.toString().split("\\*");
                        float keyRate = (Float.valueOf(str[0])) / (Float.valueOf(str[1]));
                        float diff = keyRate - screenRate;
                        if (Math.abs(diff) < min) {
                            min = Math.abs(diff);
                            suitableLoginBg = phoneMap.get(key);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return suitableLoginBg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guide has returned. The listener is notified, the guide is dropped from the app's
        // stack record if it is still on top, and navigation is retried once both login and the
        // update check have reported.
        if (requestCode == C_RequestKey_showGuide) {
            if (guideDismissListener != null) {
                guideDismissListener.notifyDismiss();
            }
            Activity activity = BaseApplication.getInstance().getTopActivity();
            if (activity instanceof GuideActivity) {
                BaseApplication.getInstance().getActivityStack().remove(activity);
            }
            if (requestOk.containsKey(KEY_LOGIN) && requestOk.containsKey(KEY_CHECKUPDATE)) {
                toMainActivity("", CookieManager.isTokenOk(), false);
            }
        } else if (requestCode == C_RequestKey_setServerSite) {
            // Server settings have returned. The spacer and orientation are restored first. Result
            // 2 rebuilds the form and applies the fixed language. Result 1 also back-fills as an
            // IP login, reapplies the language with forceDo, recreates on an RTL flip and resumes
            // a pending paperless QR scan. RESULT_OK closes this screen.
            findViewById(R.id.view_login_top).setVisibility(FeatureSupportControl.isLoginNew() ? View.GONE : View.INVISIBLE);
            setOrientationByScreen();
            if (resultCode == 2) {
                reFreshContentLayout(true);
                Configuration config = getResources().getConfiguration();
                // Edits the Configuration object held by the resources in place before passing it
                // on.
                config.locale = Locale.forLanguageTag(LanguageUtil.getFixedCurLanguageTag());
                onConfigurationChanged(config);
            } else if (resultCode == 1) {
                reFreshContentLayout(true);
                initViewData(true);
                loadNote(false);

                Configuration config = getResources().getConfiguration();
                config.locale = Locale.forLanguageTag(LanguageUtil.getFixedCurLanguageTag());
                postConfigChange(config, true);

                // Returns right after recreate, so nothing runs against the old views.
                if (lastRtl != null && lastRtl != DisplayUtil.isRTL()) {
                    recreate();
                    return;
                }
                lastRtl = DisplayUtil.isRTL();
                if (PMLoginUtil.getInstance().isQRCodeScaning()) {
                    PMLoginUtil.getInstance().init(LoginActivity.this, new PMLoginUtil.OnPMLoginListener() {
                        @Override
                        public void onSuccess() {
                            PMLoginUtil.getInstance().gotoMeetingH5();
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    WebViewReady.listenOnUiThread(LoginActivity.this, () ->
                            PMLoginUtil.getInstance().showPaperlessDeviceInfo());
                }
            } else if (resultCode == RESULT_OK) {
                finish();
            }
            return;
        }
        if (requestCode == 1000) {
            mHandler.sendEmptyMessage(0);
            if (resultCode == RESULT_OK && data.getIntExtra("intent.extra.RESULT", 0) != 0) {

            }
        } else if (requestCode == 9527 && resultCode == RESULT_OK) {
            // The scan result must be JSON holding opType and qrData. opType "4" starts key
            // initialization for the typed account, "2" only shows a hint, and anything else, or
            // text that is not JSON, shows a scan error.
            try {
                String result = data.getStringExtra("SCAN_RESULT");
                String account = contentLayout.getCurTab().getAccount();
                JSONObject scanObject = new JSONObject(result);
                if (!scanObject.has("opType") || !scanObject.has("qrData")) {
                    AndroidUtil.toastShort(getTString(R.string.server_scan_err));
                    return;
                }
                if ("4".equals(scanObject.optString("opType"))) {//密钥初始化
                    String qrData = scanObject.optString("qrData");
                    // reqMokeyKeyId looks up the account's key. onUse runs doMokey with 2, the key
                    // UUID and qrData. Error 160105 with a message runs doMokey with 0 and that
                    // message, 811033 shows its own toast, and any other error is shown as a tip.
                    Mokey_Manger.reqMokeyKeyId(this, account, new ServerSiteCheckUtil.VerifyInUseResult() {
                        @Override
                        public void onUse(String keyID, String keyUUID) {
                            new Mokey_Manger().doMokey(LoginActivity.this, 2, keyUUID, qrData, new MokeyCallBack() {

                                @Override
                                public void onSuccess(String result) {
                                    AndroidUtil.toastShort(getTString(R.string.app_mokey_activate_reset_success));
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    showTipErrorMessage(new CMPErrorCode(errorCode, errorMessage, errorMessage));
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (160105 == errorCode && errorMessage != null) {
                                new Mokey_Manger().doMokey(LoginActivity.this, 0, errorMessage, "", new MokeyCallBack() {

                                    @Override
                                    public void onSuccess(String result) {
                                        AndroidUtil.toastShort(result);
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        showTipErrorMessage(new CMPErrorCode(errorCode, errorMessage, errorMessage));
                                    }
                                });
                            } else if (811033 == errorCode) {//不是同一个魔盾
                                AndroidUtil.toastShort(getTString(R.string.app_mokey_QR_code_difference));
                            } else {
                                showTipErrorMessage(new CMPErrorCode(errorCode, errorMessage, errorMessage));
                            }
                        }
                    });
                } else if ("2".equals(scanObject.optString("opType"))) {
                    AndroidUtil.toastShort(getTString(R.string.app_mokey_m3_login_scan));
                } else {
                    AndroidUtil.toastShort(getTString(R.string.server_scan_err));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AndroidUtil.toastShort(getTString(R.string.server_scan_err));
            }
        }
    }

    /**
     * Error messages may contain HTML, so they are turned into plain text, and a missing message
     * falls back to the generic login failure. Code -10086 suppresses the toast, but loading is
     * still hidden.
     */
    final void showTipErrorMessage(CMPErrorCode errorCode) {
        String errorMessage = errorCode.getMessage();
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(errorMessage == null ? getTString(R.string.login_fail) : errorMessage, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(errorMessage == null ? getTString(R.string.login_fail) : errorMessage);
        if (errorCode.getCode() != -10086) {
            AndroidUtil.toastShort(spanned.toString());
        }
        hideLoading();
    }

    private void intiM3datauprage() {
        operLogin();
    }

    /**
     * Chooses between a fast login with the saved token and a full login guarded by a timeout. The
     * fast path needs no login click, a saved user not flagged for forced login, no third-party
     * parameters, and a token accepted by isTokenOk(true). With no network it goes to offline
     * login after 1 s. Otherwise the post-login steps run, and once the web view is ready the
     * update result leads to the main screen (passed), offline login (failed), or waiting for the
     * update callback (not yet reported).
     */
    private void checkTokenSession() {
        LoadLogUtils.loadLog("手势密码验证结束，"
                + " 开始验证session。。。。。");
        // Third-party logins do not wait for the update check.
        if (presetFromThird) {
            requestOk.put(KEY_CHECKUPDATE, true);
        }
        UserInfo userInfo = CMPUserInfoManager.getUserInfo();
        if (!loginFromClick && userInfo != null && !userInfo.isForceLogin()
                && StringUtils.isEmpty(loginParmeter) && CookieManager.isTokenOk(true)) {
            String netType = ConnectionManager.getCmpNetinfo().getNetworkType();

            if ("none".equals(netType)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                offlineLogin(null);
                return;
            }
            fastLogin = true;
            loginUtile = new LoginUtile(LoginActivity.this);
            loginUtile.doAfterLogin(null, true, true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            WebViewReady.listenOnUiThread(LoginActivity.this, () -> {
                if (requestOk.containsKey(KEY_CHECKUPDATE)) {
                    if (requestOk.get(KEY_CHECKUPDATE)) {
                        toMainActivity("", true, false);
                    } else {
                        offlineLogin(null);
                    }
                }
                // Marks login finished, so a later update-finish callback navigates.
                requestOk.put(KEY_LOGIN, true);
            });
            return;
        }
        // Full-login path. After 10 s, any step that has not reported is marked failed, and
        // offline login is tried unless the user started this attempt with a click. The saved
        // login info is reloaded into the form right away.
        runOnUiThread(() -> {
            //超时后仍未完成检查更新或登录时，尝试离线登录
            AndroidUtil.delayThenRunOnUiThread(10000, LoginActivity.this, () -> {
                if (!requestOk.containsKey(KEY_CHECKUPDATE)) {
                    requestOk.put(KEY_CHECKUPDATE, false);
                }
                if (!requestOk.containsKey(KEY_LOGIN)) {
                    requestOk.put(KEY_LOGIN, false);
                }
                if (!loginFromClick) {
                    offlineLogin(null);
                }
            });
        });
        getLastLoginInfo();
    }

    boolean assChangeFailed;

    /**
     * On the new layout, the form shows "连接中" followed by dots that change every 500 ms, and login
     * is disabled. On the old layout, a progress dialog appears unless one is already showing.
     * Dots example: count 0 gives ".  ", 1 gives ".. " and 2 gives "...", then the cycle repeats.
     */
    public void showLoading() {
        runOnUiThread(() -> {
            if (contentLayout instanceof NewLoginImpl) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                AndroidUtil.intervalUntilSuccessOnMain(500, true, this, i -> {
                    ((NewLoginImpl) contentLayout).load("连接中  "
                            + (i % 3 == 0 ? ".  " : (i % 3 == 1 ? ".. " : "...")));
                    return ++i;
                }, new LoginActivityDisposableCallback(this));
                loginEnable = false;
                return;
            }
            if (dialog == null || !dialog.isShowing()) {
                if (!isDestroyed()) {
                    dialog = CMPDialogUtile.showProgressDialog(LoginActivity.this, getTString(R.string.common_string_loading));
                }
            }
        });
    }

    /**
     * On the new layout this stops the animation and re-enables login. It then dismisses the
     * dialog and any open auth prompt.
     */
    public void hideLoading() {
        runOnUiThread(() -> {
            if (contentLayout instanceof NewLoginImpl) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                loginEnable = true;
            }
            AndroidKt.safetyDismiss(dialog);
            CheckAuthUtil.dismiss();
        });
    }


    /**
     * 显示隐私协议
     */
    private void showPrivacyProtection() {
        // Asks for the privacy agreement while the stored flag says it is needed. Agreeing stores
        // the flag and continues with login, and declining leads to showTip. Without the flag it
        // continues at once.
        LoadLogUtils.loadLog("登录信息验证完成，判断隐私协议。。。。。");
        if (isShowPrivacyProtection()) {
            runOnUiThread(() -> PrivacyProtectionCheckUtil.showPrivacyProtectionCheck(LoginActivity.this, new SimpleCallBack() {
                @Override
                public void onSuccess() {
                    privacyProtectionAgree();
                    privacyProtectionSuccess();
                }

                @Override
                public void onFailed() {
                    showTip();
                }
            }));
        } else {
            privacyProtectionSuccess();
        }
    }

    /** 隐私协议处理成功 */
    private void privacyProtectionSuccess() {
        LoadLogUtils.loadLog("判断隐私协议，"
                + " 开启友盟等第三方SDK初始化以及登录数据回填。。。。。");
        intiM3datauprage();
    }

    /** 是否需要显示隐私协议 */
    private boolean isShowPrivacyProtection() {
        // Defaults to true, so a fresh install asks.
        SharedPreferences sharedPreferences = SpeechApp.getInstance().getSharedPreferences();
        return sharedPreferences.getBoolean("IS_SHOW_PRIVACY_SYSTEM", true);
    }

    /** 同意隐私协议 */
    private void privacyProtectionAgree() {
        // Uses apply, so the flag is written asynchronously.
        SpeechApp.getInstance().getSharedPreferences().edit().putBoolean("IS_SHOW_PRIVACY_SYSTEM", false).apply();
    }

    /**
     * Runs on the init thread. Starts analytics with the app ID from resources and MobSDK with the
     * manifest keys. Crash reports go to the local CrashHandler when file logging is at DEBUG or
     * more verbose, and to CrashReport otherwise.
     */
    private void startUM() {
        /*友盟的时间统计*/
        UMConfigure.init(this, getApplicationContext().getString(R.string.umengAppId),
                "testdemo", 1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        MobSDK.init(getApplicationContext(), getAppkey(), getAppSecret());

        if (LogUtils.writeToFileLevel <= Log.DEBUG) {
            CrashHandler crashHandler = new CrashHandler();
            crashHandler.init();
        }else{
            CrashReport.initCrashReport(getApplicationContext(), getApplicationContext().getString(R.string.crashAppId), false);
        }

        StatHybridHandler.init(this);
    }

    /**
     * Read from the manifest meta-data "mob_appKey"; getAppSecret does the same for
     * "mob_appSecret".
     */
    public String getAppkey() {
        return MainifestUtile.getMetaValue(getApplicationContext(), "mob_appKey");
    }

    public String getAppSecret() {
        return MainifestUtile.getMetaValue(getApplicationContext(), "mob_appSecret");
    }

    //root及模拟器检测
    private void initRootEmulator() {
        // A rooted device gets only the root warning. The emulator check runs only on non-Huawei
        // devices, and any exception from it ends the check silently. Warnings go through mHandler
        // because this runs on a worker thread.
        if (RootCheckUtils.isDeviceRooted()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(C_CHECK_ROOT_);
                return;
            }
        }
        if (!DeviceUtils.isHUAWEI()) {
            try {
                boolean isEmu = EasyProtectorLib.checkIsRunningInEmulator(this, msg -> LogUtils.i(TAG, msg));
                if (isEmu && mHandler != null) {
                    mHandler.sendEmptyMessage(C_CHECK_EMULATOR);
                }
            } catch (Exception e) {
                return;
            }

        }
    }

    /**
     * Message codes for the security warnings handled by LoadHandler.
     */
    private static final int C_CHECK_ROOT_ = 1004;//检查是否root过手机
    private static final int C_CHECK_EMULATOR = 1005;//检查是否模拟器

    /** 提示手机已root */
    public void showRootMsg() {
        // isShowDialog keeps only one security warning open at a time, and the OK button clears
        // it. showEmulatorMsg follows the same pattern.
        if (isShowDialog) return;
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setTitle(getTString(R.string.secure_warning));
        entity.setMessage(getTString(R.string.secure_warning_root_content));
        List<String> buttonTitleList = new ArrayList<>();
        buttonTitleList.add(getTString(R.string.common_sure));
        entity.setButtonTitles(buttonTitleList);
        isShowDialog = true;
        CMPDialogUtile.showAlertView(LoginActivity.this, entity, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog alert, int index) {
                alert.dismiss();
                rootEmuDialogDismiss();
            }
        });
    }

    /** 提示手机是模拟器 */
    public void showEmulatorMsg() {
        if (isShowDialog) return;
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setTitle(getTString(R.string.secure_warning));
        entity.setMessage(getTString(R.string.secure_warning_emulator_content));
        List<String> buttonTitleList = new ArrayList<>();
        buttonTitleList.add(getTString(R.string.common_sure));
        entity.setButtonTitles(buttonTitleList);
        isShowDialog = true;
        CMPDialogUtile.showAlertView(LoginActivity.this, entity, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog alert, int index) {
                alert.dismiss();
                rootEmuDialogDismiss();
            }
        });
    }

    private boolean isShowDialog = false;

    private void rootEmuDialogDismiss() {
        isShowDialog = false;
    }

    private void refreshPadUi() {
        // On pads the privacy row is half the short screen side wide; for example, 800 px on a
        // 1600x2560 screen.
        if (DeviceUtils.isPad(this)) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int widthPixels = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels); //竖屏
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.ll_privacy_protection).getLayoutParams();
            params.width = widthPixels / 2;
            params.leftMargin = 0;
            findViewById(R.id.ll_privacy_protection).setLayoutParams(params);
        }
    }

    private void openThreadPool() {
        addTaskByID(C_TaskId_threadPoolForInitData);
    }

    private static final int C_TaskId_threadPoolForInitData = -111;
    private static final int C_TaskId_InitData = -222;

    private boolean isSet = false;

    /**
     * Each known ID starts a new plain thread. C_TaskId_InitData runs SDK setup, stops
     * associated-message polling and runs the security checks; C_TaskId_threadPoolForInitData runs
     * checkLauncher on the current intent. Unknown IDs do nothing.
     */
    public void addTaskByID(int taskId) {
        switch (taskId) {
            case C_TaskId_InitData:
                new Thread(() -> {
                    checkGuide();
                    startUM();
                    AccountMsgManager.stopPollAssociatedMsg();
                    initRootEmulator();
                    LoadLogUtils.loadLog("友盟等第三方SDK初始化完成。。。。。");
                }).start();
                break;
            case C_TaskId_threadPoolForInitData:
                new Thread(() -> checkLauncher(getIntent())).start();
                break;
            default:
                break;
        }
    }

    private void checkGuide() {
    }

    /**
     * Values stored under "lastLoginType"; getLastLoginInfo switches on them.
     */
    private static final String KEY_PHONE_LOGIN_TYPE = "phone";//手机号登陆
    private static final String KEY_IP_LOGIN_TYPE = "org";
    private static final String KEY_PHONE_MSG_LOGIN_TYPE2 = "phoneVerify";//验证码登陆
    private static final String KEY_MOKEY_TYPE = "mokey";

    private void getLastLoginInfo() {
        // Rebuilds mLoginListener from the saved last login type and the stored user records,
        // decoding stored values with AndroidDesUtil, then back-fills the form. With no saved
        // type, the listener is left as it was.
        LoadLogUtils.loadLog("验证session结束，"
                + " 获取最后登录IP，账号信息。。。。。");
        try {
            SharedPreferences preferences = getSharedPreferences("loginType", Context.MODE_PRIVATE);
            mLastLoginType = AndroidKt.getDecodedString(preferences, "lastLoginType");
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(mLastLoginType)) {
            mLoginListener = new LoginUtile.LoginListener() {
                @Override
                protected void onSuccess() {
                }
                @Override
                protected void onError(CMPErrorCode errorCode) {
                }
            };
            UserInfo userInfo = CMPUserInfoManager.getUserInfo(false);
            String password = "";
            // By default it takes the current user's decoded login name and password; a password
            // that fails to decode becomes "".
            if (userInfo != null) {
                String encodedAccount = userInfo.getLoginName();
                if (!TextUtils.isEmpty(encodedAccount)) {
                    String account;
                    try {
                        account = AndroidDesUtil.decode(encodedAccount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        account = null;
                    }
                    String savedPassword = userInfo.getUserPassword();
                    if (!TextUtils.isEmpty(savedPassword)) {
                        try {
                            savedPassword = AndroidDesUtil.decode(savedPassword);
                        } catch (Exception e) {
                            e.printStackTrace();
                            savedPassword = null;
                        }
                    }
                    mLoginListener.account = account;
                    mLoginListener.passWord = savedPassword == null ? "" : savedPassword;
                }
            }
            SharedPreferences preferences = getSharedPreferences("loginType", Context.MODE_PRIVATE);
            mLoginListener.verify = "";
            mLoginListener.orgCode = "";
            mLoginListener.isPhoneVerifyLogin = false;
            mLoginListener.isPhoneLogin = false;
            // Phone, org and SMS types override the account and password. Mokey drops the listener
            // so login1 uses the form, and unknown types keep the defaults.
            switch (mLastLoginType) {
                case KEY_PHONE_LOGIN_TYPE:
                    mLoginListener.isPhoneLogin = true;
                    String phoneNumber = AndroidKt.getDecodedString(preferences, "phoneNumber");
                    if (!StringUtils.isEmpty(phoneNumber)) {
                        String userid = AndroidKt.getDecodedString(preferences, "userId");
                        //防止由于手机号被其他人修改，而之前保存的userId是之前登录号码的。
                        if (userInfo != null && userid.equals(userInfo.getUserID())) {
                            // Runs only when the stored userId matches the current user, so a
                            // phone number now bound to someone else is not paired with an old
                            // password.
                            try {
                                password = AndroidDesUtil.decode(
                                        CMPUserInfoManager.getUserInfoByID(userid).getUserPassword());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (StringUtils.isEmpty(password)) {
                                //在已保存的各服务器账号中按手机号查找密码
                                if (ServerInfoManager.getServerInfoList() != null) {
                                    // If the user's record has no password, saved users on all
                                    // servers are searched by phone number. The labelled break
                                    // stops at the first match, even if that match has no
                                    // password.
                                    servers:
                                    for (ServerInfo info : ServerInfoManager.getServerInfoList()) {
                                        for (UserInfo savedUser :
                                                CMPUserInfoManager.getUserInfoListByServerID(info.getServerID())) {
                                            try {
                                                String phoneNum = AndroidDesUtil.decode(savedUser.getPhoneNumber());
                                                if (phoneNumber.equals(phoneNum)) {
                                                    if (!StringUtils.isEmpty(savedUser.getUserPassword())) {
                                                        password = AndroidDesUtil.decode(savedUser.getUserPassword());
                                                    }
                                                    break servers;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            mLoginListener.account = phoneNumber;
                            mLoginListener.passWord = password;
                        }
                    }
                    break;
                case KEY_IP_LOGIN_TYPE:
                    // Org login looks the user up by the saved server ID and user ID; values that
                    // fail to decode keep their stored text.
                    String orgCode = AndroidKt.getDecodedString(preferences, "orgCode");
                    if (!StringUtils.isEmpty(orgCode)) {
                        mLoginListener.orgCode = orgCode;
                        UserInfo orgUser = CMPUserInfoManager.getUserInfoByServerIDAndUserId(
                                AndroidKt.getDecodedString(preferences, "serverID"),
                                AndroidKt.getDecodedString(preferences, "userID"));
                        if (orgUser != null) {
                            String pwd = orgUser.getUserPassword();
                            String loginName = orgUser.getLoginName();
                            try {
                                pwd = AndroidDesUtil.decode(pwd);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                loginName = AndroidDesUtil.decode(loginName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mLoginListener.account = loginName;
                            mLoginListener.passWord = pwd;
                        }
                    }
                    break;
                case KEY_PHONE_MSG_LOGIN_TYPE2:
                    mLoginListener.isPhoneVerifyLogin = true;
                    mLoginListener.isPhoneVerifyLoginByMsg = true;
                    String smsPhoneNumber = AndroidKt.getDecodedString(preferences, "phoneNumberSMS");
                    // Here the break leaves only the inner loop, so the search goes on through
                    // later servers and a later match replaces an earlier password.
                    if (!StringUtils.isEmpty(smsPhoneNumber) && ServerInfoManager.getServerInfoList() != null) {
                        for (ServerInfo info : ServerInfoManager.getServerInfoList()) {
                            for (UserInfo savedUser :
                                    CMPUserInfoManager.getUserInfoListByServerID(info.getServerID())) {
                                try {
                                    String phoneNum = AndroidDesUtil.decode(savedUser.getPhoneNumber());
                                    if (smsPhoneNumber.equals(phoneNum)) {
                                        if (!StringUtils.isEmpty(savedUser.getUserPassword())) {
                                            password = AndroidDesUtil.decode(savedUser.getUserPassword());
                                        }
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        mLoginListener.account = smsPhoneNumber;
                        mLoginListener.passWord = password;
                    }
                    break;
                case KEY_MOKEY_TYPE:
                    mLoginListener = null;
                    break;
                default:
                    break;
            }
        }
        initViewData(false);
    }

    /**
     * Always writes autoLogin, defaulting to true when the extra is absent.
     */
    public void checkIntent(Intent intent) {
        autoLogin = intent.getBooleanExtra("autoLogin", true);
    }

    /**
     * VPN authentication succeeded: the VPN dialog is closed and the pending login is resent on
     * the UI thread.
     */
    @Override
    public void onAuthSuccess(SFBaseMessage message) {
        GarsaDexVPNUtils.getInstance().cancelDialog(this, null);
        runOnUiThread(() -> {
            if (LoginActivity.loginUtile != null && loginListener != null) {
                LoginActivity.loginUtile.login(loginListener);
            }
        });
    }

    @Override
    public void onAuthProgress(SFAuthType authType, SFBaseMessage message) {

    }

    /**
     * VPN authentication failed: the dialog is closed with the error text and the VPN helper's
     * toLoginPage is called.
     */
    @Override
    public void onAuthFailed(SFBaseMessage message) {
        GarsaDexVPNUtils.getInstance().cancelDialog(this, message.mErrStr);
        GarsaDexVPNUtils.getInstance().toLoginPage(this);
    }

    /**
     * On VPN logout this activity registers again as the login callback. With a VPN configured it
     * logs into the VPN again and the auth callbacks resume the login; otherwise the pending login
     * is resent directly.
     */
    @Override
    public void onLogout(SFLogoutType sfLogoutType, SFBaseMessage message) {
        GarsaDexVPNUtils.getInstance().setLoginCallBack(this);
        if (GarsaDexVPNUtils.getInstance().isSetVPN()) {
            GarsaDexVPNUtils.getInstance().loginVPN(null, null, null);
        } else {
            GarsaDexVPNUtils.getInstance().cancelDialog(this, null);
            runOnUiThread(() -> {
                if (LoginActivity.loginUtile != null && loginListener != null) {
                    LoginActivity.loginUtile.login(loginListener);
                }
            });
        }
    }

    /**
     * For an intent flagged pm_logined, the whole login UI is hidden while the paperless meeting
     * page opens once the web view is ready. On failure the helper is reset and the UI shown
     * again.
     */
    private void checkPMLogin() {
        if (getIntent().getBooleanExtra("pm_logined", false)) {
            View rrAll = findViewById(R.id.rr_all);
            rrAll.setVisibility(View.GONE);
            PMLoginUtil.getInstance().init(LoginActivity.this, new PMLoginUtil.OnPMLoginListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailed() {
                    PMLoginUtil.getInstance().reset();
                    rrAll.setVisibility(View.VISIBLE);
                }
            });
            WebViewReady.listenOnUiThread(LoginActivity.this, () ->
                    PMLoginUtil.getInstance().gotoMeetingH5());
        }
    }

    final void loadNote(boolean autoOnly) {
    }

    /**
     * Empty title for screenshots of this page.
     */
    @Override
    protected String getScreenShotPageTitle() {
        return "";
    }
}
