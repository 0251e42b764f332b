/*
 * Robolectric tests that drive ServerSiteActivity and VPNAddActivity against two local app
 * servers, and in the VPN tests a gateway server. They check what each screen stores through
 * ServerInfoManager and through the VPN utility singleton. Each test seeds server records with
 * saveServer, opens the screen with a "toScan" extra, then clicks views. It calls waitFor to run
 * the main looper until the HTTP answers have been handled. setUp starts new servers for each
 * test, and tearDown stops them, detaches SDK listeners, logs out of the gateway if one was
 * started, and clears the VPN info, so no test inherits another's state.
 */
package com.rentedex.cmp.ui.serversite;

import static com.rentedex.cmp.ui.serversite.SiteTesting.row;
import static com.rentedex.cmp.ui.serversite.SiteTesting.saveServer;
import static com.rentedex.cmp.ui.serversite.SiteTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.stub.GatewayServer;
import com.rentedex.cmp.R;
import com.rentedex.cmp.libCommonTitle.TitledLinearLayout;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.VPNInfoRealmObject;
import com.rentedex.cmp.plugins.barcode.HmsScanActivity;
import com.rentedex.cmp.ui.LoginActivity;
import com.rentedex.cmp.ui.VPNAddActivity;
import com.rentedex.cmp.vpn.GarsaDexVPNUtils;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.SiteRoutes;

import io.realm.Realm;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the server sites (list, add, edit, delete) and their VPN settings. */
@RunWith(RobolectricTestRunner.class)
public class ServerSiteActivityTest {
    /**
     * Seeded as the current site in every test that opens the site list; saveServer stores it with
     * current set to true.
     */
    private AppServer home;
    /**
     * The server that tests add, switch to, edit or delete; its port is read at run time, never
     * fixed.
     */
    private AppServer other;
    /**
     * Set only by addWithVpn; tearDown uses the null check to decide whether a gateway logout is
     * needed.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        home = AppServer.start();
        other = AppServer.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        home.stop();
        other.stop();
        // The SDK is a singleton, so listeners a screen registered would otherwise outlive the
        // test and fire during the next one.
        SFUemSDK.getInstance().clearLogoutListeners();
        SFUemSDK.getInstance().setAuthResultListener(null);
        if (gateway != null) {
            // Logout is asynchronous; the gateway is stopped only after the auth status has left
            // AuthStatusAuthOk.
            SFUemSDK.getInstance().logout();
            waitFor(() -> SFUemSDK.getInstance().getAuthStatus() != SFAuthStatus.AuthStatusAuthOk);
            gateway.stop();
        }
        // The singleton keeps the last VPN info across tests; three nulls clear it, the same call
        // vpnRecordIsKeptEncryptedAndTheEditionGateHolds uses to delete a record.
        GarsaDexVPNUtils.getInstance().setVPNInfo(null, null, null);
    }

    /** As LoginActivity.toSetServerSite starts it. */
    private Activity open(String toScan) throws InterruptedException {
        // With "1" the screen starts the scanner for a result at once, as the scan tests show;
        // with "0" it shows the site list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerSiteActivity.class).putExtra("toScan", toScan);
        Activity activity = Robolectric.buildActivity(ServerSiteActivity.class, intent).setup().get();
        // A condition that is already true still makes waitFor idle the looper once for 100 ms, so
        // tasks posted during setup run before the test touches views.
        waitFor(() -> true);
        return activity;
    }

    /**
     * Sets text directly, with no key events; the form reads the fields only when save is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.rv_server_select);
    }

    /**
     * The new list: clicking a row's content view selects it, and save switches the current server
     * and finishes with result code 1 for the login screen.
     */
    @Test
    public void pickAnotherServerAndTheLoginScreenGetsServerSwitched() throws Exception {
        // Stored with the record by saveServer, so it must be set before that call.
        SiteRoutes.site(home).serverVersion = "8.0";
        saveServer(home, true);
        ServerInfo b = saveServer(other, false);
        Activity activity = open("0");

        row(list(activity), R.id.tv_server_select_url, b.getBaseUrl()).findViewById(R.id.content).performClick();
        activity.findViewById(R.id.btn_server_select_save).performClick();

        waitFor(activity::isFinishing);
        // Result code 1 is what the login screen receives after a switch.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(b.getServerID(), ServerInfoManager.getServerInfo().getServerID());
    }

    /**
     * The add form takes a bare host; the saved record gets the "http" scheme, and the edit form
     * shows it joined to the host.
     */
    @Test
    public void addAServerCheckedAgainstTheServerThenEditIt() throws Exception {
        saveServer(home, true);
        Activity activity = open("0");
        ((TitledLinearLayout) activity.findViewById(R.id.rv_server_select).getParent()).getRightDefaultTv().performClick();
        // The add form replaces the list inside the same activity, so its fields exist only after
        // the click has been handled.
        waitFor(() -> activity.findViewById(R.id.et_server_set_url) != null);
        type(activity, R.id.et_server_set_url, "127.0.0.1");
        type(activity, R.id.et_server_set_port, String.valueOf(other.port()));
        type(activity, R.id.et_server_set_hint, "other");
        activity.findViewById(R.id.btn_server_set_save).performClick();

        waitFor(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        ServerInfo added = ServerInfoManager.getServerInfo();
        // The server ID is not typed in the form; it comes from the added server's answer, so the
        // save checks the address against the server.
        assertEquals(SiteRoutes.site(other).serverID, added.getServerID());
        assertEquals("other", added.getHint());
        assertEquals("http", added.getScheme());

        Activity edit = open("0");
        row(list(edit), R.id.tv_server_select_url, added.getBaseUrl()).findViewById(R.id.iv_server_select_right).performClick();
        waitFor(() -> edit.findViewById(R.id.et_server_set_url) != null);
        assertEquals("http://127.0.0.1", ((TextView) edit.findViewById(R.id.et_server_set_url)).getText().toString());
        type(edit, R.id.et_server_set_hint, "renamed");
        edit.findViewById(R.id.btn_server_set_save).performClick();

        waitFor(edit::isFinishing);
        // Two records means home plus the edited one; a third would mean the edit had created a
        // new record instead of updating.
        assertEquals(2, ServerInfoManager.getServerInfoList().size());
        assertEquals("renamed", ServerInfoManager.getServerInfo(added.getpKey()).getHint());
    }

    @Test
    public void newFormStartedInScanModeSavesTheScannedServer() throws Exception {
        SiteRoutes.site(home).serverVersion = "8.0";
        saveServer(home, true);
        Activity activity = open("1");

        // In scan mode the scanner is the first activity started, before any click.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HmsScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is JSON with host, port and note; the note becomes the hint, as asserted
        // below.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"host\":\"127.0.0.1\",\"port\":\"" + other.port() + "\",\"note\":\"scanned\"}"));
        waitFor(() -> true);
        activity.findViewById(R.id.btn_server_set_save).performClick();

        waitFor(activity::isFinishing);
        assertEquals(SiteRoutes.site(other).serverID, ServerInfoManager.getServerInfo().getServerID());
        assertEquals("scanned", ServerInfoManager.getServerInfo().getHint());
    }

    /**
     * Two refused ports: "8o8o" holds letters, and 99999999999 is above Integer.MAX_VALUE
     * (2147483647). Both give the server_no_port toast and add nothing.
     */
    @Test
    public void aScannedPortThatIsNoNumberIsRefusedOnBothForms() throws Exception {
        saveServer(home, true);
        Activity activity = open("0");
        ((TitledLinearLayout) activity.findViewById(R.id.rv_server_select).getParent()).getRightDefaultTv().performClick();
        // On the add form this view opens the scanner; the test then answers the scanner intent it
        // started.
        waitFor(() -> activity.findViewById(R.id.rl_conver_right) != null);
        activity.findViewById(R.id.rl_conver_right).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "{\"host\":\"127.0.0.1\",\"port\":\"8o8o\"}"));
        // No waitFor before the assertion: the port is refused on the click itself, before any
        // request.
        activity.findViewById(R.id.btn_server_set_save).performClick();
        assertEquals(activity.getString(R.string.server_no_port), ShadowToast.getTextOfLatestToast());

        Activity scan = open("1");
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "{\"host\":\"127.0.0.1\",\"port\":\"99999999999\"}"));
        // Clears the earlier toast so the next assertion can only pass on a toast from the second
        // form.
        ShadowToast.reset();
        scan.findViewById(R.id.btn_server_set_save).performClick();
        assertEquals(scan.getString(R.string.server_no_port), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ServerInfoManager.getServerInfoList().size());
    }

    /**
     * The list is destroyed while the server check started by save is still running.
     */
    @Test
    public void leavingTheOldListWhileTheServerIsCheckedDoesNoHarm() throws Exception {
        saveServer(home, true);
        ServerInfo b = saveServer(other, false);
        ActivityController<ServerSiteActivity> screen = Robolectric.buildActivity(ServerSiteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServerSiteActivity.class).putExtra("toScan", "0")).setup();
        // Here the row itself is clicked, not its content view as on the new list.
        row(list(screen.get()), R.id.tv_server_select_url, b.getBaseUrl()).performClick();
        screen.get().findViewById(R.id.btn_server_select_save).performClick();
        screen.pause().stop().destroy();

        // The chosen server is still stored after the screen is gone.
        waitFor(() -> b.getServerID().equals(ServerInfoManager.getServerInfo().getServerID()));
        // A one-element array works as a counter the lambda can change; the condition turns true
        // on the eleventh call, so the looper runs about 1.1 s more and late callbacks reach the
        // destroyed screen. The test passes if none of them throws.
        int[] ticks = {0};
        waitFor(() -> ++ticks[0] > 10);
    }

    @Test
    public void emptyOrUnreachableAddressShowsItsMessage() throws Exception {
        SiteRoutes.site(home).serverVersion = "8.0";
        saveServer(home, true);
        // An empty host arrives through the scanner, so the form is filled in scan mode.
        Activity activity = open("1");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"host\":\"\",\"port\":\"80\"}"));
        waitFor(() -> true);

        activity.findViewById(R.id.btn_server_set_save).performClick();
        // The empty address is refused at once, like the bad port.
        assertEquals(activity.getString(R.string.server_no_address), ShadowToast.getTextOfLatestToast());

        // The port is kept before stopping, so the typed address has nothing listening on it.
        int closed = other.port();
        other.stop();
        type(activity, R.id.et_server_set_url, "127.0.0.1");
        type(activity, R.id.et_server_set_port, String.valueOf(closed));
        // The save button is throttled; idling one second lets the second click through instead of
        // being dropped.
        SiteTesting.pause();
        activity.findViewById(R.id.btn_server_set_save).performClick();
        waitFor(() -> activity.getString(R.string.server_url_error).equals(ShadowToast.getTextOfLatestToast()));
        // A failed check keeps the form open and stores nothing.
        assertFalse(activity.isFinishing());
        assertEquals(1, ServerInfoManager.getServerInfoList().size());
        // Gives tearDown a started server to stop.
        other = AppServer.start();
    }

    @Test
    public void deleteAManualServerAndItsVpnOnTheNewList() throws Exception {
        SiteRoutes.site(home).serverVersion = "8.0";
        saveServer(home, true);
        ServerInfo doomed = saveServer(other, false);
        Activity activity = open("0");
        // Stores a VPN record under the doomed server's ID so the deletion can be checked to
        // remove it as well.
        GarsaDexVPNUtils.getInstance().setVPNInfo("http://127.0.0.1:1", "u", "p");
        GarsaDexVPNUtils.getInstance().saveVPN(doomed.getServerID(), activity);
        // Selecting the row first makes the deleted server the chosen one, which the save below
        // depends on.
        row(list(activity), R.id.tv_server_select_url, doomed.getBaseUrl()).findViewById(R.id.content).performClick();

        row(list(activity), R.id.tv_server_select_url, doomed.getBaseUrl()).findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.server_delete_message), shadowOf(dialog).getMessage().toString());
        // In this dialog the negative button confirms the deletion, as the assertions after it
        // show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);

        assertNull(ServerInfoManager.getServerInfo(doomed.getpKey()));
        assertNull(GarsaDexVPNUtils.getInstance().getVPN(doomed.getServerID(), activity));
        // One row left: the deleted one is gone from the adapter, not only from storage.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        // the deleted server was the chosen one: saving does not store it again
        activity.findViewById(R.id.btn_server_select_save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(1, ServerInfoManager.getServerInfoList().size());
        assertEquals(SiteRoutes.site(home).serverID, ServerInfoManager.getServerInfo().getServerID());
    }

    /**
     * An address without a name is refused with vpn_name_empty; a full form finishes with result
     * code 1002 and the url, username and pw extras.
     */
    @Test
    public void vpnSettingsScreenReturnsOrClearsItsFields() throws Exception {
        Activity activity = Robolectric.buildActivity(VPNAddActivity.class).setup().get();
        type(activity, R.id.et_server_set_url, "http://127.0.0.1:9");
        activity.findViewById(R.id.btn_vpn_set_save).performClick();
        assertEquals(activity.getString(R.string.vpn_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, R.id.et_vpn_set_name, "alice");
        type(activity, R.id.et_vpn_set_pw, "pw");
        activity.findViewById(R.id.btn_vpn_set_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1002, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("http://127.0.0.1:9", data.getStringExtra("url"));
        assertEquals("alice", data.getStringExtra("username"));
        assertEquals("pw", data.getStringExtra("pw"));

        Activity clear = Robolectric.buildActivity(VPNAddActivity.class).setup().get();
        // An empty form still returns 1002, but with no intent, which the caller treats as
        // clearing the VPN.
        clear.findViewById(R.id.btn_vpn_set_save).performClick();
        assertEquals(1002, shadowOf(clear).getResultCode());
        assertNull(shadowOf(clear).getResultIntent());
    }

    @Test
    public void vpnRecordIsKeptEncryptedAndTheEditionGateHolds() throws Exception {
        Activity activity = Robolectric.buildActivity(VPNAddActivity.class).setup().get();
        GarsaDexVPNUtils vpn = GarsaDexVPNUtils.getInstance();
        vpn.setVPNInfo("http://127.0.0.1:9", "alice", "secret");
        vpn.saveVPN("S1", activity);
        // Reads the Realm object directly, bypassing getVPN, to see what is stored rather than
        // what is returned.
        VPNInfoRealmObject raw = Realm.getDefaultInstance().where(VPNInfoRealmObject.class)
                .equalTo("serverKey", "S1").findAll().get(0);
        assertFalse(raw.getPwVPN().contains("secret"));
        assertEquals("secret", vpn.getVPN("S1", activity).getPwVPN());
        // Saving with null info deletes the record instead of storing empty fields.
        vpn.setVPNInfo(null, null, null);
        vpn.saveVPN("S1", activity);
        assertNull(vpn.getVPN("S1", activity));

        // canUseVPN reads data.productEdition.canUseVPN; only "1" allows, and text that is not
        // JSON gives false.
        assertTrue(vpn.canUseVPN("{\"data\":{\"productEdition\":{\"canUseVPN\":\"1\"}}}"));
        assertFalse(vpn.canUseVPN("{\"data\":{\"productEdition\":{\"canUseVPN\":\"0\"}}}"));
        assertFalse(vpn.canUseVPN("not json"));
    }

    /** Adds the other server on the old form with the VPN the settings screen returns. */
    private Activity addWithVpn(String vpnPassword) throws Exception {
        // Kept in the field so tearDown logs out and stops it.
        gateway = GatewayServer.start("VPN");
        gateway.addUser("alice", "pw-alice");
        saveServer(home, true);
        Activity activity = open("0");
        ((TitledLinearLayout) activity.findViewById(R.id.rv_server_select).getParent()).getRightDefaultTv().performClick();
        waitFor(() -> activity.findViewById(R.id.btn_vpn_not_set) != null);
        // This button shows while no VPN is set; once one is set, btn_vpn_is_set is used instead.
        activity.findViewById(R.id.btn_vpn_not_set).performClick();
        Intent vpn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VPNAddActivity.class.getName(), vpn.getComponent().getClassName());
        // Answers with 1002 and the extras VPNAddActivity returns, without running that screen.
        shadowOf(activity).receiveResult(vpn, 1002, new Intent()
                .putExtra("url", gateway.url()).putExtra("username", "alice").putExtra("pw", vpnPassword));
        type(activity, R.id.et_server_set_url, "127.0.0.1");
        type(activity, R.id.et_server_set_port, String.valueOf(other.port()));
        // Returns right after the click, so each caller waits for the outcome it expects.
        activity.findViewById(R.id.btn_server_set_save).performClick();
        return activity;
    }

    @Test
    public void savingAServerWithVpnLogsInToTheGatewayFirst() throws Exception {
        Activity activity = addWithVpn("pw-alice");

        waitFor(activity::isFinishing);
        // One session means the gateway login ran before the server was stored.
        assertEquals(1, gateway.sessionCount());
        String serverId = SiteRoutes.site(other).serverID;
        assertEquals(serverId, ServerInfoManager.getServerInfo().getServerID());
        VPNInfoRealmObject saved = GarsaDexVPNUtils.getInstance().getVPN(serverId, activity);
        assertEquals(gateway.url(), saved.getUrlVPN());
        // getVPN returns the password decrypted, equal to what was entered.
        assertEquals("pw-alice", saved.getPwVPN());
    }

    @Test
    public void wrongVpnPasswordStopsTheSaveAndADroppedVpnGoesToLogin() throws Exception {
        Activity activity = addWithVpn("wrong");

        // A failed gateway login shows a toast starting with "VPN:"; the screen stays open and
        // nothing is added.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("VPN:"));
        assertFalse(activity.isFinishing());
        assertEquals(1, ServerInfoManager.getServerInfoList().size());

        GarsaDexVPNUtils.getInstance().toLoginPage(activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so false proves the extra was set.
        assertFalse(login.getBooleanExtra("autoLogin", true));
    }

    @Test
    public void editingTheCurrentServersVpnFromTheLoginScreenLogsInToTheGatewayOnce() throws Exception {
        // Waits for the first add to finish, so the other server is current with alice's VPN.
        waitFor(addWithVpn("pw-alice")::isFinishing);
        gateway.addUser("bob", "pw-bob");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.img_login_server_set).performClick();
        // Pauses and stops the login screen as leaving it would, then builds the site screen from
        // the intent it started.
        login.pause().stop();
        Activity activity = Robolectric.buildActivity(ServerSiteActivity.class,
                shadowOf(login.get()).getNextStartedActivityForResult().intent).setup().get();
        row(list(activity), R.id.tv_server_select_url, ServerInfoManager.getServerInfo().getBaseUrl())
                .findViewById(R.id.iv_server_select_right).performClick();
        waitFor(() -> activity.findViewById(R.id.btn_vpn_is_set) != null);
        activity.findViewById(R.id.btn_vpn_is_set).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1002, new Intent()
                .putExtra("url", gateway.url()).putExtra("username", "bob").putExtra("pw", "pw-bob"));
        // Drops the requests from the first add so only those made by this save are compared.
        gateway.requests.clear();
        activity.findViewById(R.id.btn_server_set_save).performClick();

        waitFor(activity::isFinishing);
        // One more idle lets late requests arrive before the list is read.
        waitFor(() -> true);
        // The old session is logged out and the new user logged in, once each and in that order.
        assertEquals(Arrays.asList("/por/logout.csp", "/por/login_psw.csp"), gateway.requests);
        assertEquals("bob", GarsaDexVPNUtils.getInstance().getVPN(SiteRoutes.site(other).serverID, activity).getUserNameVPN());
    }
}
