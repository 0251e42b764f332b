package com.rentedex.cmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsadex.sdk.SFUemSDK;
import com.rentedex.cmp.R;
import com.rentedex.cmp.SpeechApp;
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.lib_http.cookie.CookieManager;
import com.rentedex.cmp.lib_http.entity.SessionInfo;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.manager.MAppManager;
import com.rentedex.cmp.m3_base.utils.UrlInterceptParserUtil;
import com.rentedex.cmp.manager.AppConfingManager;
import com.rentedex.cmp.manager.updateapp.CMPCheckUpdate;
import com.rentedex.cmp.plugins.barcode.HmsScanActivity;
import com.rentedex.cmp.ui.main.MainActivity;
import com.rentedex.rongyun.zx.ZhixinConfigUtile;
import com.rentedex.stub.AppConfigRoutes;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.LoginRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import io.rong.imlib.model.Conversation.ConversationType;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private AppServer server;
    private LoginRoutes routes;
    private LoginActivity activity;
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        routes = LoginRoutes.of(server);
        routes.addUser("zhang", "pw1", "13800000001");
        CMPCheckUpdate.isUpdateShow.set(false);
        MainActivity.hasMain = false;
        // the server site the user saved (as the server-site screen saves it)
        ServerInfo info = new ServerInfo();
        info.setServerID("S1");
        info.setScheme("http");
        info.setHost(server.host());
        info.setPort(String.valueOf(server.port()));
        info.setContextPath(ServerInfo.DEFAULT_CONTEXT_PATH);
        info.setServerVersion("8.0");
        ServerInfoManager.setServerInfo(info);
    }

    @After
    public void tearDown() {
        server.stop();
        // the login screen stays registered with the VPN SDK (it is never paused here)
        SFUemSDK.getInstance().clearLogoutListeners();
        SFUemSDK.getInstance().setAuthResultListener(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the app's threads and HTTP answer meanwhile). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** No request of the app's HTTP client is under way (its answers are posted to the main looper). */
    private static boolean httpIdle() {
        try {
            java.lang.reflect.Field client = OkHttpRequestUtil.class.getDeclaredField("CLIENT");
            client.setAccessible(true);
            return ((okhttp3.OkHttpClient) client.get(null)).dispatcher().runningCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the login screen as the launcher does (or with the given intent's extras). */
    private LoginActivity launch(Intent intent) throws InterruptedException {
        intent.setClass(SpeechApp.getInstance(), LoginActivity.class);
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> activity.contentLayout.getCurTab().getView() != null);
        return activity;
    }

    private LoginActivity launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The privacy agreement was accepted on an earlier start. */
    private static void privacyAgreedBefore() {
        SpeechApp.getInstance().getSharedPreferences().edit().putBoolean("IS_SHOW_PRIVACY_SYSTEM", false).commit();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void agreePrivacyRow() {
        activity.findViewById(R.id.ll_checkbox_parent).performClick();
    }

    private void clickLogin() {
        activity.findViewById(R.id.btn_login).performClick();
        idle();
    }

    private void sendSms() throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(R.id.iv_login_verify2).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private Intent waitForNextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static AlertDialog waitForAlert() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** A user who logged in before: account and password kept encoded, with a session. */
    private static void loggedInBefore(String account, String password, boolean session) throws Exception {
        UserInfo user = new UserInfo();
        user.setUserID("u1");
        user.setLoginName(AndroidDesUtil.encode(account));
        user.setUserPassword(AndroidDesUtil.encode(password));
        CMPUserInfoManager.setUserInfo(user);
        if (session) {
            SessionInfo info = new SessionInfo();
            info.setJsessionId("J1");
            info.setToken("T1");
            CookieManager.setSession(info);
        }
    }

    // job 1: the app starts on the login screen, the last account back-filled, privacy asked first
    @Test
    public void startShowsLoginScreenWithLastAccountAndAsksPrivacyOnce() throws Exception {
        loggedInBefore("zhang", "pw1", false);
        launch();
        AlertDialog privacy = waitForAlert();
        assertEquals(string(R.string.privacy_check_message), shadowOf(privacy).getMessage().toString());
        privacy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(SpeechApp.getInstance().getSharedPreferences().getBoolean("IS_SHOW_PRIVACY_SYSTEM", true));

        waitFor(() -> "zhang".equals(((EditText) activity.findViewById(R.id.et_login_username)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_privacy_protection).getVisibility());
        CheckBox agree = activity.findViewById(R.id.cb_privacy_protection);
        assertFalse(agree.isChecked());
        agreePrivacyRow();
        assertTrue(agree.isChecked());
        activity.findViewById(R.id.btn_privacy_protection).performClick();
        assertEquals(PrivacyProtectionActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
    }

    // job 1 error path: refusing the privacy agreement asks again, and refusing then closes the app
    @Test
    public void refusingPrivacyAgreementClosesTheApp() throws Exception {
        launch();
        waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = waitForAlert();
        assertEquals(string(R.string.common_privacy_show), shadowOf(again).getMessage().toString());
        assertFalse(activity.isFinishing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(SpeechApp.getInstance().getSharedPreferences().getBoolean("IS_SHOW_PRIVACY_SYSTEM", true));
    }

    // job 2 and 3: send the SMS code, log in with account, password and code, reach the main screen
    @Test
    public void accountPasswordAndSmsCodeLoginReachesMainScreen() throws Exception {
        privacyAgreedBefore();
        launch();
        type(R.id.et_login_username, "zhang");
        type(R.id.et_login_password, "pw1");
        sendSms();
        assertEquals("发送短信验证码成功", toast());
        Button send = activity.findViewById(R.id.iv_login_verify2);
        assertFalse(send.isEnabled());
        type(R.id.et_login_verify2, routes.smsCodes.get("zhang"));
        agreePrivacyRow();
        clickLogin();

        Intent main = waitForNextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("isPush", true));
        assertEquals("", main.getStringExtra("hideIds"));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("zhang", AndroidDesUtil.decode(CMPUserInfoManager.getUserInfo().getLoginName()));
        assertTrue(CookieManager.isTokenOk(true));
    }

    // job 2 and 3 by phone: a phone number as the account gets its SMS code and logs in as the account does
    @Test
    public void phoneNumberAndSmsCodeLoginReachesMainScreen() throws Exception {
        privacyAgreedBefore();
        launch();
        agreePrivacyRow();
        type(R.id.et_login_username, "13800000001");
        type(R.id.et_login_password, "pw1");
        sendSms();
        assertEquals("发送短信验证码成功", toast());
        type(R.id.et_login_verify2, routes.smsCodes.get("zhang"));
        clickLogin();
        assertEquals(MainActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
        assertEquals("13800000001", AndroidDesUtil.decode(CMPUserInfoManager.getUserInfo().getLoginName()));
    }

    // job 3: the send-SMS button with an empty account
    @Test
    public void sendSmsWithoutAccountShowsItsToastAndStartsNoTimer() throws Exception {
        privacyAgreedBefore();
        launch();
        activity.findViewById(R.id.iv_login_verify2).performClick();
        assertEquals(string(R.string.server_hint_user_name), toast());
        assertTrue(activity.findViewById(R.id.iv_login_verify2).isEnabled());
        assertTrue(routes.smsCodes.isEmpty());
    }

    // job 3 error path: the screen is left before the SMS request's error comes back
    @Test
    public void smsErrorAfterTheScreenWasLeftIsDropped() throws Exception {
        privacyAgreedBefore();
        launch();
        type(R.id.et_login_username, "zhang");
        server.stop();
        activity.findViewById(R.id.iv_login_verify2).performClick();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(500);
        waitFor(LoginActivityTest::httpIdle);
        idle();
    }

    // job 3 error path: a code other than the one sent is refused by the server
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        privacyAgreedBefore();
        launch();
        agreePrivacyRow();
        type(R.id.et_login_username, "zhang");
        type(R.id.et_login_password, "pw1");
        sendSms();
        type(R.id.et_login_verify2, "x" + routes.smsCodes.get("zhang"));
        clickLogin();
        waitFor(() -> "短信验证码错误".equals(toast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(CookieManager.getSession());
    }

    // job 2, older server (before 8.0): the old layout's login button is on only when every field is filled
    @Test
    public void oldLayoutLoginButtonFollowsWhatWasTyped() throws Exception {
        Button login = oldLayoutWithAccountPasswordAndSmsCode();
        assertTrue(login.isEnabled());
        clickLogin();
        assertEquals(MainActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
    }

    /** The login screen on a 7.1 server: account, password and the SMS code typed; the button off until the code is. */
    private Button oldLayoutWithAccountPasswordAndSmsCode() throws Exception {
        ServerInfo info = ServerInfoManager.getServerInfo();
        info.setServerVersion("7.1");
        ServerInfoManager.setServerInfo(info);
        privacyAgreedBefore();
        launch();
        agreePrivacyRow();
        Button login = activity.findViewById(R.id.btn_login);
        assertFalse(login.isEnabled());
        type(R.id.et_login_username, "zhang");
        type(R.id.et_login_password, "pw1");
        sendSms();
        assertFalse(login.isEnabled());
        type(R.id.et_login_verify2, routes.smsCodes.get("zhang"));
        return login;
    }

    // job 2, older server: a login with the SMS code cleared by a changed account says so and takes the loading down
    @Test
    public void oldLayoutLoginWithClearedSmsCodeSaysSoAndHidesLoading() throws Exception {
        Button login = oldLayoutWithAccountPasswordAndSmsCode();
        type(R.id.et_login_username, "13800000001");
        assertEquals("", ((EditText) activity.findViewById(R.id.et_login_verify2)).getText().toString());
        assertTrue(login.isEnabled());
        clickLogin();
        assertEquals(string(R.string.server_hint_user_verify), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // job 2 error paths: privacy not agreed, then empty fields, each with its toast and no login
    @Test
    public void loginNeedsPrivacyAgreementAndEveryField() throws Exception {
        privacyAgreedBefore();
        launch();
        type(R.id.et_login_username, "zhang");
        clickLogin();
        assertEquals(string(R.string.login_show_privacy_no), toast());

        agreePrivacyRow();
        clickLogin();
        assertEquals(string(R.string.server_hint_user_pwd), toast());
        type(R.id.et_login_password, "pw1");
        clickLogin();
        assertEquals(string(R.string.server_hint_user_verify), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(CookieManager.getSession());
    }

    // job 2 error path: a wrong password shows the server's message and then asks for the captcha
    @Test
    public void wrongPasswordShowsMessageThenCaptchaIsRequired() throws Exception {
        launchAndLogInAsZhang("bad");
        waitFor(() -> activity.findViewById(R.id.layout_verify).getVisibility() == View.VISIBLE);
        waitFor(() -> "用户名或密码错误".equals(toast()));
        // the "connecting" text stops and the button reads "log in" again
        Button login = activity.findViewById(R.id.btn_login);
        waitFor(() -> string(R.string.login_btn).equals(login.getText().toString()));
        Thread.sleep(700);
        idle();
        assertEquals(string(R.string.login_btn), login.getText().toString());
        String ticket = CookieManager.getSession().getJsessionId();
        // the captcha image was fetched in the new session
        waitFor(() -> routes.captchas.containsKey(ticket) && httpIdle());
        // and the row shows it: one mark a character of the code, on a plain background
        ImageView captcha = activity.findViewById(R.id.iv_login_verify);
        waitFor(() -> captcha.getDrawable() instanceof BitmapDrawable);
        Bitmap image = ((BitmapDrawable) captcha.getDrawable()).getBitmap();
        int marks = 0;
        boolean inMark = false;
        for (int x = 0; x < image.getWidth(); x++) {
            boolean ink = false;
            for (int y = 0; y < image.getHeight(); y++) {
                ink |= image.getPixel(x, y) != image.getPixel(0, 0);
            }
            marks += ink && !inMark ? 1 : 0;
            inMark = ink;
        }
        assertEquals(routes.captchas.get(ticket).length(), marks);

        type(R.id.et_login_password, "pw1");
        clickLogin();
        assertEquals(string(R.string.server_hint_user_verify), toast());
        type(R.id.et_login_verify, routes.captchas.get(ticket));
        clickLogin();
        assertEquals(MainActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
    }

    // job 2 / 5: an unbound device (-3010) offers binding; the request binds it and the login goes through
    @Test
    public void unboundDeviceOffersBindingAndThenLogsIn() throws Exception {
        routes.users.get("zhang").bindDevice = true;
        launchAndLogInAsZhang("pw1");
        AlertDialog bind = waitForAlert();
        assertEquals(string(R.string.login_bindtip), shadowOf(bind).getMessage().toString());
        bind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the app has had the binding's answer (arriving after the next click, it would stop that login)
        waitFor(() -> !routes.users.get("zhang").devices.isEmpty() && httpIdle());
        idle();
        // the form keeps account, password and the still valid SMS code
        clickLogin();
        assertEquals(MainActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
    }

    // job 5: the device-binding request extra (from the associated accounts) asks at once
    @Test
    public void requestDeviceBindExtraShowsTheBindingQuestion() throws Exception {
        privacyAgreedBefore();
        launch(new Intent().putExtra("requestDeviceBind", true).putExtra("autoLogin", false));
        assertEquals(string(R.string.login_bindtip), shadowOf(waitForAlert()).getMessage().toString());
    }

    // job 4: a later start with a live session goes straight to the main screen (fast login)
    @Test
    public void laterStartWithLiveSessionLogsInFast() throws Exception {
        privacyAgreedBefore();
        loggedInBefore("zhang", "pw1", true);
        launch();
        Intent main = waitForNextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fastLogin", false));
    }

    // job 4 gate: while the update prompt is up the fast login waits; "later" lets it through
    @Test
    public void updatePromptHoldsTheFastLoginUntilAnswered() throws Exception {
        routes.latestVersion = "9.9";
        privacyAgreedBefore();
        loggedInBefore("zhang", "pw1", true);
        launch();
        AlertDialog update = waitForAlert();
        assertEquals(activity.getString(R.string.update_optional, "9.9"), shadowOf(update).getMessage().toString());
        Thread.sleep(1500);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitForNextStarted().getBooleanExtra("fastLogin", false));
    }

    // job 4: a deep-link login hands the third party's parameters to the login
    @Test
    public void deepLinkLoginUsesTheGivenParameters() throws Exception {
        privacyAgreedBefore();
        launch(new Intent().putExtra("loginParams", "{\"loginName\":\"zhang\",\"password\":\"pw1\"}"));
        // the start-up chain has read the parameters
        waitFor(() -> activity.loginParmeter != null);
        agreePrivacyRow();
        clickLogin();
        Intent main = waitForNextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("zhang", AndroidDesUtil.decode(CMPUserInfoManager.getUserInfo().getLoginName()));
    }

    // job 5: a push launch carries its options to the main screen
    @Test
    public void pushLaunchForThisServerCarriesItsOptionsToMain() throws Exception {
        privacyAgreedBefore();
        loggedInBefore("zhang", "pw1", true);
        String options = "{\"serverId\":\"S1\",\"readOnly\":\"readonly\"}";
        launch(new Intent().putExtra("options", options));
        Intent main = waitForNextStarted();
        assertTrue(main.getBooleanExtra("isPush", false));
        assertEquals(options, main.getStringExtra("pushOptions"));
        assertEquals("readonly", main.getStringExtra("readOnly"));
    }

    // job 5: forgot password opens the server's page; the key-device scan needs an account first
    @Test
    public void forgotPasswordAndKeyDeviceScan() throws Exception {
        privacyAgreedBefore();
        launch();
        activity.findViewById(R.id.tv_login_forget_password).performClick();
        Intent forget = waitForNextStarted();
        assertEquals(ForgetPasswordActivity.class.getName(), forget.getComponent().getClassName());
        assertTrue(forget.getStringExtra("url").startsWith(server.baseUrl() + "/rentedex/m3/apps/m3/my/udate-psw.html?lang="));

        activity.findViewById(R.id.tv_login_mokey_scan).performClick();
        assertEquals(string(R.string.login_mokey_login_name_null), toast());
        type(R.id.et_login_username, "zhang");
        activity.findViewById(R.id.tv_login_mokey_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HmsScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "{\"opType\":\"4\",\"qrData\":\"Q\"}"));
        waitFor(() -> string(R.string.app_mokey_activate_reset_success).equals(toast()));
        shadowOf(activity).receiveResult(scan, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "not json"));
        assertEquals(string(R.string.server_scan_err), toast());
    }

    // job 5: the root and emulator warnings close with their button
    @Test
    public void securityWarningsCloseWithTheirButton() throws Exception {
        privacyAgreedBefore();
        launch();
        activity.showEmulatorMsg();
        AlertDialog emulator = waitForAlert();
        assertEquals(string(R.string.secure_warning_emulator_content), shadowOf(emulator).getMessage().toString());
        emulator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(emulator.isShowing());
        activity.showRootMsg();
        AlertDialog root = waitForAlert();
        root.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(root.isShowing());
    }

    /** Starts the login screen and logs in as zhang with the given password and the SMS code sent. */
    private void launchAndLogInAsZhang(String password) throws Exception {
        privacyAgreedBefore();
        launch();
        agreePrivacyRow();
        type(R.id.et_login_username, "zhang");
        type(R.id.et_login_password, password);
        sendSms();
        type(R.id.et_login_verify2, routes.smsCodes.get("zhang"));
        clickLogin();
    }

    /** Logs in as zhang on the login screen; the app has had every answer it fetches after a login. */
    private void logIn() throws Exception {
        launchAndLogInAsZhang("pw1");
        waitForNextStarted();
        waitFor(() -> AppConfingManager.configBack && AppConfingManager.applistBack && AppConfingManager.userBack);
    }

    // job 5: a login takes the server's product type (its web apps' gov pages) and upload switch
    @Test
    public void loginTakesTheServersProductTypeAndUploadSwitch() throws Exception {
        AppConfigRoutes.of(server).config.put("productType", "gov");
        AppConfigRoutes.of(server).apps.get(0).files.put("html/schedule-gov.html", "");
        routes.config.put("fileUploadEnable", "0");
        logIn();
        String cardbag = MAppManager.getLatestVersion("cardbag", "m3") + "/html/";
        assertEquals(cardbag + "schedule-gov.html", UrlInterceptParserUtil.ReplaceLoadUrl("http://cardbag.m3.cmp/v1/html/schedule.html"));
        // a page without a gov version stays as it is
        assertEquals(cardbag + "package.html", UrlInterceptParserUtil.ReplaceLoadUrl("http://cardbag.m3.cmp/v1/html/package.html"));
        assertFalse(ZhixinConfigUtile.getCanSendFile(ConversationType.PRIVATE, "u2"));
    }

    // job 5: after a login, a start with neither network nor server logs in offline from what the app kept
    @Test
    public void unreachableServerWithKeptSessionLogsInOffline() throws Exception {
        logIn();
        // a later start with the live session (fast login) fetches the user info anew
        routes.accShortName = "总部";
        launch();
        waitForNextStarted();
        waitFor(() -> AppConfingManager.userBack && "总部".equals(CMPUserInfoManager.getUserInfo().getAccShortName()));
        shadowOf(SpeechApp.getInstance().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        server.stop();
        launch();
        Intent main = waitForNextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(main);
    }
}
