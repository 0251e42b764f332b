/*
 * Runs the app's screen sync end to end under Robolectric. The app's PMCommunicateClient joins
 * group m1 on a local sync server, and a SyncPeer registered as terminal B plays the other device.
 * Tests either drive the reader activities through the base class's helpers and read the JSON
 * commands the peer receives, or make the peer send commands and check how the app's presenter or
 * follower screen reacts. Setup binds the communication service through the shadow application
 * before connecting. The base class's meeting object supplies the share-screen count, the sharing
 * and ended state and a log of calls.
 */
package com.rentedex.cmp.downloadManagement.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.activity.PMDianJuReaderActivity;
import com.rentedex.cmp.downloadManagement.pm.activity.PMDianjuReaderSyncActivity;
import com.rentedex.cmp.downloadManagement.pm.communicate.PMCommunicateClient;
import com.rentedex.cmp.downloadManagement.pm.communicate.PMCommunicateService;
import com.rentedex.cmp.downloadManagement.pm.utils.PMCommunicateUtils;
import com.rentedex.cmp.downloadManagement.pm.view.PMPenAttriDialog;
import com.rentedex.cmp.downloadmanagment.R;
import com.rentedex.stub.MeetingSyncServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screen sync between the app and another terminal of the meeting, through the sync server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ReaderTestBase {

    private MeetingSyncServer sync;
    private SyncPeer peer;
    private String me;

    @Before
    public void connect() throws Exception {
        sync = MeetingSyncServer.start();
        PMCommunicateClient client = PMCommunicateClient.getInstance();
        client.init(app);
        // Registering the binder of a service set up by Robolectric lets the client's bindService
        // reach PMCommunicateService under the shadow application.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PMCommunicateService.class),
                Robolectric.setupService(PMCommunicateService.class).onBind(null));
        client.connect(sync.host(), sync.port(), "m1");
        // The peer registers only after the app is connected, so both are in m1; me holds the
        // app's terminal code for addressing and sender checks.
        waitFor(client::isConnected);
        me = PMCommunicateUtils.getMyTerminalCode(app);
        peer = new SyncPeer(sync.host(), sync.port(), "m1", "B");
        assertEquals("connected", peer.nextState());
    }

    @After
    public void disconnect() {
        // Sync is stopped while the link is still up, then the link and its reconnect are stopped,
        // and only then the peer and the server. The client and the utils are reached through
        // getInstance, so their state is torn down explicitly here.
        PMCommunicateUtils.getInstance().stopSync(app);
        PMCommunicateClient.getInstance().disconnected();
        PMCommunicateClient.getInstance().stopReConnect();
        peer.close();
        sync.stop();
    }

    /**
     * more must be empty or start with a comma. For example, reader, change_position and ,"p":2
     * give {"dataType":"reader","cmd":"change_position","p":2}.
     */
    private static String data(String type, String cmd, String more) {
        return "{\"dataType\":\"" + type + "\",\"cmd\":\"" + cmd + "\"" + more + "}";
    }

    @Test
    public void thePresenterInvitesFollowsUpReconnectsAndStops() throws Exception {
        PMDianJuReaderActivity reader = openReader(PMDianJuReaderActivity.class, readerIntent(attach("f1", "101", true)));
        DJContentView view = view(reader);
        // a copy saved first leaves the material as it is
        click(reader, R.id.tv_save_as);
        waitFor(() -> shadowOf(reader).getResultCode() == PMDianJuReaderActivity.RESULT_CODE_SAVE);
        // The sync button must still be visible after the save, and OK in its confirm dialog sends
        // invite_sync to the peer.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.tv_sync_screen).getVisibility());
        click(reader, R.id.tv_sync_screen);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // The invitation carries the presenter's user name and, in the ofp JSON, the material and
        // file ids but no local file path.
        JSONObject invite = peer.next("invite_sync");
        assertEquals("global", invite.getString("dataType"));
        assertEquals("zhang", invite.getString("user"));
        JSONObject ofp = new JSONObject(invite.getString("ofp"));
        assertEquals("101", ofp.getString("materialId"));
        assertEquals("f1", ofp.getString("fileId"));
        assertFalse(ofp.has("localFilePath"));
        assertEquals(me, invite.getString("_sender"));

        // The presenter answers the peer's acceptance with its current state: first its signatures
        // as sd, an empty JSON list here, then a position.
        peer.send("t:" + me, data("global", "accept_sync", ""));
        waitFor(() -> !peer.received.isEmpty());
        assertEquals("[]", peer.next("change_signed").getString("sd"));
        peer.next("change_position");

        // A drag from y 400 to y 100 scrolls the view, and the y sent to the peer must equal the
        // view's own position afterwards.
        touch(view, MotionEvent.ACTION_DOWN, 100, 400);
        touch(view, MotionEvent.ACTION_MOVE, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        idle(0);
        assertEquals(view.getPositionY(), peer.next("change_position").getInt("y"));

        // A position sent by the peer must not move the presenter. After 300 ms for it to arrive
        // and a run of the looper, the view is still on page 0.
        peer.send("t:" + me, data("reader", "change_position", ",\"p\":2"));
        Thread.sleep(300);
        idle(0);
        assertEquals(0, view.getCurrPage());

        // Dropping the app's link shows a waiting dialog. Once the reconnect succeeds and its
        // toast shows, the dialog must be gone and the invitation is sent again.
        sync.drop(me);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(waiting.isShowing());
        peer.next("invite_sync");

        // Pressing the sync button again and confirming stops syncing: the peer gets stop_sync and
        // the button shows its start text again.
        click(reader, R.id.tv_sync_screen);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        peer.next("stop_sync");
        assertFalse(PMCommunicateUtils.getInstance().isSyncing());
        assertEquals(reader.getString(R.string.pm_btn_start_sync), ((TextView) reader.findViewById(R.id.tv_sync_screen)).getText().toString());
    }

    /** Scrolls each button into view and checks that it shows whole, as wide as its text; answers where the last one shows. */
    private static Rect shownWhole(Activity reader, int... ids) {
        Rect shown = new Rect();
        for (int id : ids) {
            TextView button = reader.findViewById(id);
            // The rectangle is the button's own bounds and immediate is true, so its scrolling
            // parents bring it on screen without animation.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            idle(0);
            // The visible rect must be as wide as the button, and the button at least as wide as
            // its padding plus the full width of its text. So a button cut off at the screen edge,
            // or one narrower than its label, fails. shown is reused, so after the loop it holds
            // the last button's rect.
            assertTrue(button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth()
                    && button.getWidth() >= button.getTotalPaddingLeft() + button.getTotalPaddingRight() + Layout.getDesiredWidth(button.getText(), button.getPaint()));
        }
        return shown;
    }

    /**
     * Touches the decor view at the rect's centre, so the window's hit-testing picks the view as a
     * finger would, unlike performClick.
     */
    private static void tap(Activity reader, Rect shown) {
        idle(600);
        touch(reader.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY());
        touch(reader.getWindow().getDecorView(), MotionEvent.ACTION_UP, shown.centerX(), shown.centerY());
        idle(0);
    }

    /**
     * Robolectric's default graphics measure a character as one pixel, so the top bar's buttons need
     * about 180 dp here where a phone's fonts need about 412 dp: 140 dp here stands for a 320 dp phone.
     * The second row (browse mode) needs about 158 dp here.
     */
    @Test
    @Config(qualifiers = "w140dp-h640dp")
    public void everyTopBarButtonShowsAndIsTappedOnANarrowPhone() throws Exception {
        PMDianJuReaderActivity reader = openReader(PMDianJuReaderActivity.class, readerIntent(attach("f1", "101", true)));
        // The first row ends with the sync button, so the tap opens its confirm dialog and OK
        // sends the invitation.
        tap(reader, shownWhole(reader, R.id.btn_close, R.id.tv_attach_list, R.id.tv_outline, R.id.tv_revoke, R.id.tv_save, R.id.tv_save_as, R.id.tv_sync_screen));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        peer.next("invite_sync");

        // The browse row ends with the thumbnail button, whose tap must show the thumbnail strip.
        // After switching to sign mode, the row ends with the pen-attribute button, whose tap
        // opens its dialog.
        tap(reader, shownWhole(reader, R.id.tv_add_book_mark, R.id.tv_all_book_mark, R.id.tv_word_search, R.id.tv_pagination, R.id.tv_thumb));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ll_thumb).getVisibility());
        click(reader, R.id.rb_sign);
        tap(reader, shownWhole(reader, R.id.tv_add_book_mark, R.id.tv_all_book_mark, R.id.tv_pen_attri));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PMPenAttriDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anInvitationOpensTheFollowerWhichFollowsUntilTheServerStops() throws Exception {
        // The peer invites the whole group as user li with orien 1; ofp is the attach JSON quoted
        // as a string.
        peer.send("g:m1", data("global", "invite_sync", ",\"user\":\"li\",\"orien\":1,\"ofp\":" + JSONObject.quote(attach("f2", "102", true))));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PMDianjuReaderSyncActivity.class.getName(), intent.getComponent().getClassName());
        PMDianjuReaderSyncActivity follower = openReader(PMDianjuReaderSyncActivity.class, intent);
        DJContentView view = view(follower);
        // The follower window must not take touches and the back key must be swallowed. The
        // follower answers the invitation by sending accept_sync from me.
        assertTrue((follower.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue(follower.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(follower.getString(R.string.pm_sync_prepared_tip, "li"), ((TextView) follower.findViewById(R.id.tv_sync_tip)).getText().toString());
        assertEquals(me, peer.next("accept_sync").getString("_sender"));

        // Position and signatures arrive as reader commands. sd is a JSON list encoded inside a
        // string and holds one node, x1, by li on page 2.
        peer.send("t:" + me, data("reader", "change_position", ",\"p\":2,\"y\":300"));
        peer.send("t:" + me, data("reader", "change_signed", ",\"djUser\":\"li\",\"sd\":\"[{\\\"n\\\":\\\"x1\\\",\\\"u\\\":\\\"li\\\",\\\"t\\\":4,\\\"p\\\":2}]\""));
        // The wait is on the later command, so the page and y set by the earlier one are checked
        // after it.
        waitFor(() -> view.getNodesEx(-1, "li").contains("x1"));
        assertEquals(2, view.getCurrPage());
        assertEquals(300, view.getPositionY());

        // A stop pushed by the server, not by the peer, must finish the follower with the
        // server-close toast and turn syncing off.
        sync.pushServerData("m1", data("server", "stop_sync", ",\"ext\":\"1\""));
        waitFor(follower::isFinishing);
        assertEquals(follower.getString(R.string.pm_server_secretary_close_sync_meeting), ShadowToast.getTextOfLatestToast());
        assertFalse(PMCommunicateUtils.getInstance().isSyncing());
    }

    @Test
    public void aReaderOpenedAfterDisconnectingAsksForNoMeeting() throws Exception {
        // Once the link is down, the reader's auth-info call must not pass the meeting id m1 as
        // its first argument.
        PMCommunicateClient.getInstance().disconnected();
        openReader(PMDianJuReaderActivity.class, readerIntent(attach("f1", "101", true)));
        waitFor(() -> meeting.logs.stream().anyMatch(l -> l.contains("getMaterialAuthInfo(")));
        assertFalse(String.join("\n", meeting.logs).contains("getMaterialAuthInfo(m1,"));
    }

    @Test
    public void theLinkDestroyedTwiceIsUnboundOnce() throws Exception {
        PMCommunicateClient client = PMCommunicateClient.getInstance();
        // The first destroy clears mConnectionManager, which is read by reflection. From then on
        // an unbind throws, as Android does, so the second destroy passes only if it does not
        // unbind again.
        client.destroy();
        waitFor(() -> get(client, "mConnectionManager") == null);
        // as Android does, the system refuses to unbind a connection that it no longer holds
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        client.destroy();
        assertFalse(client.isConnected());
    }

    @Test
    public void noInvitationIsFollowedWithoutAFreeShareScreenOrAGrantedShare() throws Exception {
        // With no free share screen, the group invitation is dropped after the app asks for the
        // count, and no follower activity starts.
        meeting.freeShareScreens = 0;
        peer.send("g:m1", data("global", "invite_sync", ",\"user\":\"li\",\"ofp\":" + JSONObject.quote(attach("f2", "102", true))));
        waitFor(() -> meeting.logs.stream().anyMatch(l -> l.contains("getFreeShareScreenNum")));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // Screens are free now, but material 102 is already shared, so starting a sync shows the
        // other-sync tip and leaves syncing off. Once the meeting is marked ended, the same press
        // closes the reader with the meeting-ended toast.
        meeting.freeShareScreens = 5;
        meeting.sharing = "102";
        PMDianJuReaderActivity reader = openReader(PMDianJuReaderActivity.class, readerIntent(attach("f1", "101", true)));
        click(reader, R.id.tv_sync_screen);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor(() -> reader.getString(R.string.pm_other_sync_doing_tip).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PMCommunicateUtils.getInstance().isSyncing());
        meeting.ended = true;
        click(reader, R.id.tv_sync_screen);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor(reader::isFinishing);
        assertEquals(reader.getString(R.string.pm_meeting_ended), ShadowToast.getTextOfLatestToast());
    }
}
