/*
 * Drives the associated-account screen in Robolectric against two stub app servers: alice is the
 * logged-in user on the home server, and bob is the account added from the other server. Each test
 * first stores the home server and alice as current through loggedIn, or through a real login on
 * the login screen. It then opens the add, edit, list or message page by intent, types into the
 * form and presses its buttons. The assertions check toasts, dialogs, the next started activity
 * and what the managers then hold. The static SiteTesting helpers save servers, wait on conditions
 * and find a list row by its company-name text.
 */
package com.rentedex.cmp.ui.serversite;

import static com.rentedex.cmp.ui.serversite.SiteTesting.row;
import static com.rentedex.cmp.ui.serversite.SiteTesting.saveServer;
import static com.rentedex.cmp.ui.serversite.SiteTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.stub.GatewayServer;
import com.rentedex.cmp.R;
import com.rentedex.cmp.SpeechApp;
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.AssociatedAccountManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.ui.LoginActivity;
import com.rentedex.cmp.ui.VPNAddActivity;
import com.rentedex.cmp.ui.main.MainActivity;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.LoginRoutes;
import com.rentedex.stub.SiteRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

/** Issue 7: add or edit an associated account, and switch company. */
@RunWith(RobolectricTestRunner.class)
public class AssociatedAccountTest {
    /**
     * Server that alice logs in to; loggedIn saves it as the current server.
     */
    private AppServer home;
    /**
     * Separate server that bob's associated account is added from; its site's serverID is what the
     * stored account and a company switch must carry.
     */
    private AppServer other;
    /**
     * Handles to the stub users, so a test can change what their servers answer (company name,
     * bound devices, messages) before acting.
     */
    private SiteRoutes.User alice;
    private SiteRoutes.User bob;
    /**
     * Only the VPN tests start this gateway, so tearDown logs out and stops it only when it is
     * set.
     */
    private GatewayServer gateway;

    /**
     * Both servers and both users are new for each test; bob's company short name is what the list
     * rows and the stored account are checked against.
     */
    @Before
    public void setUp() throws Exception {
        home = AppServer.start();
        other = AppServer.start();
        alice = SiteRoutes.addUser(home, "alice", "pw-alice");
        bob = SiteRoutes.addUser(other, "bob", "pw-bob");
        bob.accShortName = "乙公司";
    }

    /**
     * Stops the message polling and drops the VPN SDK listeners first, so nothing started by the
     * screens keeps calling into the servers that stop next.
     */
    @After
    public void tearDown() throws InterruptedException {
        AccountMsgManager.stopPollAssociatedMsg();
        SFUemSDK.getInstance().clearLogoutListeners();
        SFUemSDK.getInstance().setAuthResultListener(null);
        home.stop();
        other.stop();
        if (gateway != null) {
            // The VPN session is logged out and its auth status must leave AuthOk before the
            // gateway stops, so the SDK never stays signed in to a gateway that is gone.
            SFUemSDK.getInstance().logout();
            waitFor(() -> SFUemSDK.getInstance().getAuthStatus() != SFAuthStatus.AuthStatusAuthOk);
            gateway.stop();
        }
        // Clears the VPN info the VPN tests set, so the next test starts with none.
        GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
    }

    /** The home server and alice are current, as after alice's login. */
    private void loggedIn(String version) {
        // The version is set on the home site before it is saved, so the screens see a pre-8.0 or
        // an 8.0 server; both branches are run by the tests.
        SiteRoutes.site(home).serverVersion = version;
        ServerInfo server = saveServer(home, true);
        UserInfo user = new UserInfo();
        user.setServerID(server.getServerID());
        user.setUserID(alice.id);
        user.setAccShortName("甲公司");
        // Alice gets the company short name 甲公司, which the list shows on the current account's
        // row.
        CMPUserInfoManager.setUserInfo(user, true);
    }

    /**
     * Builds the screen with the given extras through the whole create, start and resume cycle; an
     * empty intent opens the account list.
     */
    private static Activity open(Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), AssociatedAccountActivity.class);
        Activity activity = Robolectric.buildActivity(AssociatedAccountActivity.class, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private Activity add(String user, String password) throws InterruptedException {
        // Adds an account on the other server, addressed by its port.
        return add(String.valueOf(other.port()), user, password);
    }

    /** Fills the add screen with bob's account on the other server and presses OK. */
    private Activity add(String port, String user, String password) throws InterruptedException {
        // Each call opens a new add page, so the earlier pages in the loop of
        // wrongPasswordBlankNameAndUnboundDevice stay open and do not affect the next call.
        Activity activity = open(new Intent().putExtra(AssociatedAccountActivity.PAGE, AssociatedAccountActivity.PAGE_ADD));
        type(activity, R.id.et_server_set_url, "127.0.0.1");
        type(activity, R.id.et_server_set_port, port);
        type(activity, R.id.et_server_set_user_name, user);
        type(activity, R.id.et_server_set_pwd, password);
        type(activity, R.id.et_server_set_hint, "bob at B");
        // Save starts the check against the server; callers wait for its answer themselves,
        // because the field checks answer at once and the login answers later.
        activity.findViewById(R.id.btn_server_set_save).performClick();
        return activity;
    }

    /**
     * Adds bob on top of alice's login and expects exactly one associated account of the current
     * user once the add page has finished.
     */
    private AssociatedAccount addBob(String version) throws InterruptedException {
        loggedIn(version);
        Activity activity = add("bob", "pw-bob");
        waitFor(activity::isFinishing);
        List<AssociatedAccount> accounts = AssociatedAccountManager.queryAssociatedAccountOfCur();
        assertEquals(1, accounts.size());
        return accounts.get(0);
    }

    @Test
    public void addAnAccountOnAPre80Server() throws Exception {
        AssociatedAccount acc = addBob("7.1");
        assertEquals(SiteRoutes.site(other).serverID, acc.getServerId());
        assertEquals("乙公司", acc.getCompanyShortName());
        assertEquals(bob.id, acc.getUserId());
        // A pre-8.0 add stores bob's server as a record marked as coming from an associated
        // account, while alice stays the current user.
        assertTrue(ServerInfoManager.getServerInfo(acc.getPKey()).isFromAssAccount());
        assertEquals(alice.id, CMPUserInfoManager.getUserInfo().getUserID());
    }

    @Test
    public void addAnAccountOnAn80Server() throws Exception {
        AssociatedAccount acc = addBob("8.0");
        assertEquals(SiteRoutes.site(other).serverID, acc.getServerId());
        // On an 8.0 server the hint text is kept as the account's description and bob's user info
        // is stored under his server and user id.
        assertEquals("bob at B", acc.getDesc());
        UserInfo saved = CMPUserInfoManager.getUserInfoByServerIDAndUserId(acc.getServerId(), bob.id);
        assertEquals("bob", saved.getUserName());
    }

    @Test
    public void wrongPasswordBlankNameAndUnboundDevice() throws Exception {
        // Runs the same failures on both server versions; the toast reset makes each pass see only
        // its own toasts.
        for (String version : new String[] {"7.1", "8.0"}) {
            ShadowToast.reset();
            loggedIn(version);
            Activity activity = add("bob", "wrong");
            waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
            // A refused login leaves the add page open so the user can correct it.
            assertFalse(activity.isFinishing());

            add("   ", "pw-bob");
            // A name of spaces only counts as empty; the toast is checked right after the click,
            // so this check makes no request.
            assertEquals(activity.getString(R.string.server_hint_user_name), ShadowToast.getTextOfLatestToast());
            // a port that is no number, as a scanned code may fill in
            add("8o8o", "bob", "pw-bob");
            assertEquals(activity.getString(R.string.server_no_port), ShadowToast.getTextOfLatestToast());

            // An empty set makes bob's server ask for device binding; the test expects the set to
            // hold one device once binding is applied, and null turns the question off again.
            bob.boundDevices = new HashSet<>();
            add("bob", "pw-bob");
            String bindTip = activity.getString(R.string.login_bindtip);
            // String.valueOf keeps the comparison working while the latest dialog has no message
            // yet.
            waitFor(() -> bindTip.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
            assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
            // While the binding question is up, nothing has been stored as an associated account.
            assertTrue(AssociatedAccountManager.queryAssociatedAccountOfCur().isEmpty());
            // 确定 applies for binding on bob's server and tells the result
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String applied = activity.getString(R.string.ass_acc_bind_applied);
            waitFor(() -> applied.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, bob.boundDevices.size());
            bob.boundDevices = null;
            // Forgets this pass's dialog, so the next version's wait cannot match the bind
            // question left over from this pass.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void leavingTheScreenBeforeAFailedLoginAnswers() throws Exception {
        for (String version : new String[] {"7.1", "8.0"}) {
            loggedIn(version);
            // A controller is kept here, unlike open, so the screen can be destroyed while the
            // refused login is still being answered.
            ActivityController<AssociatedAccountActivity> screen = Robolectric.buildActivity(AssociatedAccountActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), AssociatedAccountActivity.class)
                            .putExtra(AssociatedAccountActivity.PAGE, AssociatedAccountActivity.PAGE_ADD)).setup();
            type(screen.get(), R.id.et_server_set_url, "127.0.0.1");
            type(screen.get(), R.id.et_server_set_port, String.valueOf(other.port()));
            type(screen.get(), R.id.et_server_set_user_name, "bob");
            type(screen.get(), R.id.et_server_set_pwd, "wrong");
            screen.get().findViewById(R.id.btn_server_set_save).performClick();
            // The screen is gone before the server answers; the test passes only if that late
            // answer causes no failure.
            screen.pause().stop().destroy();
            // The dialog shown by the save must still end up hidden after its screen was
            // destroyed.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Edits bob's account, whose VPN is stored, and saves it without opening the VPN screen. */
    private void editAndSaveKeepsTheStoredVpn(String version) throws Exception {
        AssociatedAccount acc = addBob(version);
        // Bob's VPN is stored before the edit, with a VPN screen as the context, so the edit page
        // starts with the VPN already kept.
        gateway = GatewayServer.start("VPN");
        gateway.addUser("bob", "pw-vpn");
        Activity vpnScreen = Robolectric.buildActivity(VPNAddActivity.class).setup().get();
        GarsaDexVPNUtils.getInstance().setVPNInfo(gateway.url(), "bob", "pw-vpn");
        GarsaDexVPNUtils.getInstance().saveVPN(acc.getServerId(), vpnScreen);

        Activity edit = open(new Intent().putExtra("assAcc", acc));
        edit.findViewById(R.id.btn_server_set_save).performClick();
        waitFor(edit::isFinishing);
        // Saving the edit signs in to the gateway exactly once, although the VPN screen was never
        // opened, and the stored VPN is kept.
        assertEquals(1, gateway.sessionCount());
        assertNotNull(GarsaDexVPNUtils.getInstance().getVPN(acc.getServerId(), edit));
    }

    @Test
    public void anEditedPre80AccountKeepsItsStoredVpn() throws Exception {
        editAndSaveKeepsTheStoredVpn("7.1");
    }

    @Test
    public void anEdited80AccountKeepsItsStoredVpn() throws Exception {
        editAndSaveKeepsTheStoredVpn("8.0");
    }

    @Test
    public void leavingAnEditedAccountWithChangesAsksFirst() throws Exception {
        AssociatedAccount acc = addBob("8.0");
        Activity unchanged = open(new Intent().putExtra("assAcc", acc));
        ((TitledLinearLayout) unchanged.findViewById(R.id.ass_scroll).getParent()).getBackLL().performClick();
        assertTrue(unchanged.isFinishing());

        Activity changed = open(new Intent().putExtra("assAcc", acc));
        type(changed, R.id.et_server_set_hint, "bob, renamed");
        ((TitledLinearLayout) changed.findViewById(R.id.ass_scroll).getParent()).getBackLL().performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A changed description makes back ask first, and the page stays open until the dialog is
        // answered.
        assertEquals(changed.getString(R.string.server_back_hint), shadowOf(dialog).getMessage().toString());
        assertFalse(changed.isFinishing());
        // The negative button leaves without saving and closes the page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(changed.isFinishing());
    }

    // issue 15 job 1: the edit page shows the account as typed, saves it, and switching to it logs in
    @Test
    public void anEditedAccountSavesAndSwitchingToItLogsIn() throws Exception {
        AssociatedAccount acc = addBob("7.1");
        Activity edit = open(new Intent().putExtra("assAcc", acc));
        // The edit page is filled from the passed account, so the user name reads as it was typed
        // when added.
        assertEquals("bob", ((TextView) edit.findViewById(R.id.et_server_set_user_name)).getText().toString());
        type(edit, R.id.et_server_set_hint, "bob, renamed");
        edit.findViewById(R.id.btn_server_set_save).performClick();
        waitFor(edit::isFinishing);

        // The privacy prompt is marked as answered, so the login started by the switch is not held
        // up by it.
        SpeechApp.getInstance().getSharedPreferences().edit().putBoolean("IS_SHOW_PRIVACY_SYSTEM", false).apply();
        Activity activity = open(new Intent());
        row(activity.findViewById(R.id.recycler_view), R.id.company_name, "乙公司").performClick();
        // The switch logs bob in and starts the main screen, and bob becomes the current user.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bob.id, CMPUserInfoManager.getUserInfo().getUserID());
    }

    // issue 15 job 3: after a login on the login screen, the current account's row names the company
    @Test
    public void afterALoginTheCurrentAccountRowShowsTheCompanyName() throws Exception {
        SiteRoutes.site(home).serverVersion = "8.0";
        saveServer(home, true);
        // The login stub gives alice an SMS code and returns the company name, so a real login
        // stores 甲公司 for the current account.
        LoginRoutes routes = LoginRoutes.of(home);
        routes.addUser("alice", "pw-alice", null);
        routes.accShortName = "甲公司";
        SpeechApp.getInstance().getSharedPreferences().edit().putBoolean("IS_SHOW_PRIVACY_SYSTEM", false).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        // The form's fields exist only once the login tab's view is built, so typing waits for it.
        waitFor(() -> login.contentLayout.getCurTab().getView() != null);
        type(login, R.id.et_login_username, "alice");
        type(login, R.id.et_login_password, "pw-alice");
        // Sends the SMS code and waits for its toast, because the code exists only after this
        // request.
        login.findViewById(R.id.iv_login_verify2).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        type(login, R.id.et_login_verify2, routes.smsCodes.get("alice"));
        login.findViewById(R.id.ll_checkbox_parent).performClick();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        RecyclerView list = open(new Intent()).findViewById(R.id.recycler_view);
        // The list marks the freshly logged-in current account's row as the checked one.
        assertEquals(View.VISIBLE, row(list, R.id.company_name, "甲公司").findViewById(R.id.ass_check).getVisibility());
    }

    @Test
    public void switchCompanyMakesBobCurrentAndOpensTheMainScreen() throws Exception {
        bob.messages.add(Long.MAX_VALUE / 2);
        AssociatedAccount acc = addBob("7.1");
        // The added account's polling must first report a new message from bob's server before the
        // message page can mark his row.
        waitFor(() -> AccountMsgManager.assHasNew(acc));
        Activity messages = open(new Intent().putExtra("fromMsg", true));
        View bobRow = row(messages.findViewById(R.id.recycler_view), R.id.company_name, "乙公司");
        // Opened with fromMsg, the page shows a new-message marker on bob's row.
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.new_msg).getVisibility());

        SpeechApp.getInstance().getSharedPreferences().edit().putBoolean("IS_SHOW_PRIVACY_SYSTEM", false).apply();
        Activity activity = open(new Intent());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Before the switch, alice's company row carries the check mark.
        assertEquals(View.VISIBLE, row(list, R.id.company_name, "甲公司").findViewById(R.id.ass_check).getVisibility());
        row(list, R.id.company_name, "乙公司").performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The switch makes bob's server the current server and bob the current user before the
        // main screen opens.
        assertEquals(SiteRoutes.site(other).serverID, ServerInfoManager.getServerInfo().getServerID());
        assertEquals(bob.id, CMPUserInfoManager.getUserInfo().getUserID());
    }

    @Test
    public void switchToAnUnboundDeviceReturnsToLoginAskingForBinding() throws Exception {
        addBob("7.1");
        // Bob's server now asks for device binding, so the switch cannot finish the login.
        bob.boundDevices = new HashSet<>();
        Activity activity = open(new Intent());
        row(activity.findViewById(R.id.recycler_view), R.id.company_name, "乙公司").performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        // The switch falls back to the login screen with binding asked at once, with no auto login
        // and no verification row.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("requestDeviceBind", false));
        assertFalse(login.getBooleanExtra("autoLogin", true));
        assertFalse(login.getBooleanExtra("showVerify", true));
        // Bob is already the current user when the login screen is shown.
        assertEquals(bob.id, CMPUserInfoManager.getUserInfo().getUserID());
    }
}
