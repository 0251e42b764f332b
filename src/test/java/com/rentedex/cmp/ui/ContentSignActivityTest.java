/*
 * Runs the document-signing screen in Robolectric against a stub server. The screen reads JSON
 * from the "data" extra and opens the file named by aipFilePath in a DJContentView. Setup starts
 * the server and writes a small file for the screen to open. useServer saves server info with a
 * version; data() then builds the default extra from it, so useServer must be called first. Tests
 * cover opening, the authorisation request to the agent route, and handwriting, save and back once
 * the licence check is passed.
 */
package com.rentedex.cmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.R;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.view.SwitchButton;
import com.rentedex.stub.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import srvSeal.EncUtil;

@RunWith(RobolectricTestRunner.class)
public class ContentSignActivityTest {

    /**
     * Route the authorisation request is posted to; tests replace its handler to choose each
     * answer.
     */
    private static final String AGENT = "/rentedex/rest/edocResource/djAgent";
    private AppServer server;
    /**
     * File passed as aipFilePath. Saving writes a sibling doc.djn, which the save tests look for.
     */
    private File doc;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // The file lives under the app's files directory in a "sign" folder, created if missing.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sign");
        dir.mkdirs();
        doc = new File(dir, "doc.aip");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("a form to sign".getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The saved server site the user works with. */
    private void useServer(String version) {
        ServerInfo info = new ServerInfo();
        info.setServerID("s1");
        info.setScheme("http");
        info.setHost(server.host());
        info.setPort(String.valueOf(server.port()));
        info.setServerVersion(version);
        ServerInfoManager.setServerInfo(info);
    }

    private JSONObject data() throws Exception {
        // canEdit "true" and affairState "1" keep the signing controls visible. Empty validate URL
        // and name skip the online licence. baseUrl reads the saved server info, so useServer must
        // run first.
        return new JSONObject().put("canEdit", "true").put("affairState", "1").put("affairId", "a1")
                .put("nodeName", "n1").put("aipValidateUrl", "").put("aipValidateName", "")
                .put("userName", "zhang").put("aipFilePath", doc.getPath())
                .put("baseUrl", ServerInfoManager.getServerInfo().getServerurl());
    }

    private static ContentSignActivity open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentSignActivity.class);
        // A null argument leaves the extra out entirely, which the missing-data test needs.
        if (data != null) {
            intent.putExtra("data", data);
        }
        ContentSignActivity activity = Robolectric.buildActivity(ContentSignActivity.class, intent).setup().get();
        // idleFor moves the clock on by one second, so delayed posts run as well as queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static DJContentView viewer(Activity activity) {
        // The viewer is taken to be the first child of ll_content; any other view there fails the
        // cast.
        return (DJContentView) ((LinearLayout) activity.findViewById(R.id.ll_content)).getChildAt(0);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the authorisation's worker thread and returns the toast it ends with. */
    private static String authorise(Activity activity) throws Exception {
        ShadowToast.reset();
        click(activity, R.id.ll_sign);
        // The answer comes from a worker thread that posts its toast to the main looper. So this
        // polls up to 500 times at 20 ms, about 10 s, idling each round. If no toast appears, null
        // is returned.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Test code alone puts the screen behind the licence check, then enters handwriting. */
    private static void behindTheLicenceCheck(ContentSignActivity activity) throws Exception {
        // Looked up by name, so renaming the field makes every handwriting test throw
        // NoSuchFieldException.
        java.lang.reflect.Field accredit = ContentSignActivity.class.getDeclaredField("mAccredit");
        accredit.setAccessible(true);
        accredit.set(activity, true);
        click(activity, R.id.ll_sign);
    }

    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (10,10), move to (40,30), up there, at 0, 10 and 20 ms. The undo
        // test shows each stroke adds one node.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int nodes(DJContentView viewer) throws Exception {
        // Counts the nodes by parsing the JSON array that getNodesEx returns for page 0.
        return new org.json.JSONArray(viewer.getNodesEx(0, null)).length();
    }

    private static void answer(Dialog dialog, int title) {
        AlertDialog alert = (AlertDialog) dialog;
        String text = alert.getContext().getString(title);
        // Clicks whichever of the positive and negative buttons carries the label of the given
        // string resource. If neither matches, nothing is clicked, but the looper is still idled.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = alert.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ---------------------------------------------------------------- job 1: open

    @Test
    public void opensTheDocumentAndFillsItsFormFields() throws Exception {
        useServer("8.0");
        // Four fields. The radio's value is itself an escaped JSON array of options. The
        // right-aligned text field is expected to read back as ":PROP:HALIGN:2" rather than its
        // value.
        String fields = "[{\"name\":\"title\",\"value\":\"Plan\",\"type\":\"text\",\"align\":\"left\"},"
                + "{\"name\":\"agree\",\"value\":\"1\",\"type\":\"checkbox\",\"align\":\"\"},"
                + "{\"name\":\"r\",\"value\":\"[{\\\"text\\\":\\\"yes\\\",\\\"value\\\":\\\"0\\\"}]\",\"type\":\"radio\",\"align\":\"\"},"
                + "{\"name\":\"num\",\"value\":\"7\",\"type\":\"text\",\"align\":\"right\"}]";
        ContentSignActivity activity = open(data().put("signDataStr", fields).toString());

        DJContentView viewer = viewer(activity);
        assertNotNull(viewer);
        assertEquals(1, viewer.getPageCount());
        // The note name is affairId and nodeName joined by a comma: "a1" and "n1" give "a1,n1".
        assertEquals("a1,n1", viewer.getValueEx("PREDEF_NOTE_NAME", 0, "", 0, ""));
        assertEquals("Plan", viewer.getValueEx("title", 0, "", 0, ""));
        assertEquals("1", viewer.getValueEx("agree", 0, "", 0, ""));
        // A radio is read back by its option text "yes", which gives that option's value "0".
        assertEquals("0", viewer.getValueEx("yes", 0, "", 0, ""));
        assertEquals(":PROP:HALIGN:2", viewer.getValueEx("num", 0, "", 0, ""));
        assertEquals("true", viewer.getValueEx("USE_FINGER_WRITE", 0, "", 0, ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_sign_opt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_save).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void missingBrokenDataOrFileShowsItsMessage() throws Exception {
        useServer("8.0");
        // Absent, empty, a JSON value that is not an object, and malformed JSON. Each finishes the
        // screen with the load-failed toast.
        for (String data : new String[]{null, "", "true", "{broken"}) {
            ShadowToast.reset();
            ContentSignActivity activity = open(data);
            assertTrue(activity.isFinishing());
            assertEquals(string(R.string.sign_data_load_failed), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // A missing file is handled differently: the screen stays open and only shows the
        // open-failed toast.
        ContentSignActivity activity = open(data().put("aipFilePath", doc.getPath() + ".gone").toString());
        assertFalse(activity.isFinishing());
        assertEquals(string(R.string.open_aip_file_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notEditableOrFinishedAffairIsReadOnly() throws Exception {
        useServer("8.0");
        ContentSignActivity notEditable = open(data().put("canEdit", "false").toString());
        assertEquals(View.GONE, notEditable.findViewById(R.id.ll_sign_opt).getVisibility());
        ContentSignActivity finished = open(data().put("affairState", "4").toString());
        assertEquals(View.GONE, finished.findViewById(R.id.ll_sign_opt).getVisibility());
        // A finished affair hides the signing controls but still shows the document.
        assertNotNull(viewer(finished));
    }

    // ---------------------------------------------------------------- job 2: authorisation

    @Test
    public void authorisationIsRefusedOnNewAndOldServers() throws Exception {
        useServer("8.0");
        // Setting a validate URL and name makes the screen try the online licence before it asks
        // the server's agent.
        ContentSignActivity activity = open(data().put("aipValidateUrl", server.baseUrl() + "/lic")
                .put("aipValidateName", "zhang").toString());
        // online licence refused, then the server's agent refuses
        assertEquals("x-服务器未配置签章授权", authorise(activity));
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_sign)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_save).getVisibility());
        // 0 means the viewer is not in handwriting; the handwriting test expects 4 once it is.
        assertEquals(0, viewer(activity).getCurrAction());
        assertFalse(activity.isFinishing());

        // The old version string takes the other path, which ends in the generic not-authorised
        // toast.
        useServer("7.1SP1");
        ContentSignActivity old = open(data().toString());
        assertEquals(string(R.string.sign_not_auth), authorise(old));
        assertFalse(((CheckBox) old.findViewById(R.id.cb_sign)).isChecked());
    }

    @Test
    public void backOnTheSpinnerWhileTheAgentAnswersLeavesTheScreen() throws Exception {
        useServer("8.0");
        // asked shows the request has reached the stub; answer holds the reply back until the test
        // lets it go.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server.route(AGENT, request -> {
            asked.countDown();
            answer.await(30, TimeUnit.SECONDS);
            return AppServer.Response.status(500, "down");
        });
        ContentSignActivity activity = open(data().toString());
        click(activity, R.id.ll_sign);
        assertTrue(asked.await(30, TimeUnit.SECONDS));
        // Finds the authorisation worker by a stack frame named getLicenceNew, so join can wait
        // for it. If none is found, get() throws.
        Thread worker = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("getLicenceNew")))
                .findFirst().get().getKey();
        // back on the spinner, then the agent's answer comes before the screen has gone
        ShadowDialog.getLatestDialog().onBackPressed();
        // Released only after back on the spinner, so the reply lands while the screen is leaving.
        // The screen must still end up finishing.
        answer.countDown();
        worker.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The app's checks of the agent's answer, with answers that this test alone supplies. */
    @Test
    public void checksTheAgentsAnswer() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        // Each case gives a kind, a record and the expected toast. "code" answers code 2 with the
        // record as message; "http" answers 500; "record" answers code 0 with the record encrypted
        // as data, or empty data when the record is empty.
        String[][] cases = {
                // answer kind, record, toast
                {"code", "服务器剩余用户数不足", string(R.string.sign_auth_num_exceed)},
                {"code", "用户切换设备时间低于2小时", string(R.string.sign_change_device_time)},
                {"http", "", string(R.string.sign_not_auth)},
                {"record", "", string(R.string.sign_not_auth)},
                {"record", "android:x-已停用", "x-已停用"},
                {"record", "android:s;1;LIC", "x-服务器返回信息有误"},
                {"record", "android:s;1;LIC;1", "x-授权过程出错,数据被篡改"},
                {"record", "android:s;1;LIC;ECHO", "x-验证授权时错误码：-1"},
                {"record", "other", "other"},
        };
        for (String[] c : cases) {
            server.route(AGENT, request -> {
                // Decrypts what the app sent as GBK text. It must end in ";zhang;" followed by
                // digits and a ";", so the user name and a number are sent.
                String sent = new String(new EncUtil().decData(new JSONObject(request.bodyText())
                        .getString("encdata")), Charset.forName("GBK"));
                assertTrue(sent, sent.matches(".+;zhang;\\d+;"));
                if (c[0].equals("http")) {
                    return AppServer.Response.status(500, "down");
                }
                if (c[0].equals("code")) {
                    return AppServer.Response.json(new JSONObject().put("code", 2).put("message", c[1]).toString());
                }
                // ECHO is replaced with the third ;-separated field of the request, so that case
                // answers with a value taken from what the app sent.
                String record = c[1].replace("ECHO", sent.split(";")[2]);
                String enc = record.isEmpty() ? "" : new EncUtil().encDataBase64(record.getBytes("GBK"));
                return AppServer.Response.json(new JSONObject().put("code", 0).put("data", enc).toString());
            });
            // The record is the failure message, so a failing case names itself.
            assertEquals(c[1], c[2], authorise(activity));
            assertFalse(((CheckBox) activity.findViewById(R.id.cb_sign)).isChecked());
        }
        // After every refused case, the viewer's private seal_handwriting field, read by
        // reflection, must still be 0.
        java.lang.reflect.Field seal = DJContentView.class.getDeclaredField("seal_handwriting");
        seal.setAccessible(true);
        assertEquals(0, seal.getInt(viewer(activity)));
    }

    // ---------------------------------------------------------------- job 3: behind the check

    @Test
    public void handwritingUndoRedoAndUndoAll() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        DJContentView viewer = viewer(activity);
        // Before the licence check, undo does nothing, not even a dialog.
        click(activity, R.id.ll_undo);
        assertNull(ShadowDialog.getLatestDialog());

        behindTheLicenceCheck(activity);
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_sign)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_undo_all)).isChecked());
        // 4 is the handwriting action that entering handwriting switches the viewer to.
        assertEquals(4, viewer.getCurrAction());
        stroke(viewer);
        stroke(viewer);
        assertEquals(2, nodes(viewer));

        click(activity, R.id.ll_undo);
        assertEquals(1, nodes(viewer));
        click(activity, R.id.ll_redo);
        assertEquals(2, nodes(viewer));

        click(activity, R.id.ll_undo_all);
        // Undo-all asks first. After OK, no nodes are left, yet redo brings both strokes back.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        answer(dialog, R.string.ok);
        assertEquals(0, nodes(viewer));
        click(activity, R.id.ll_redo);
        assertEquals(2, nodes(viewer));

        // leaving handwriting saves the annotation into the document
        click(activity, R.id.ll_sign);
        assertEquals(0, viewer.getCurrAction());
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_undo)).isChecked());
        // Leaving handwriting writes doc.djn beside the document.
        assertTrue(new File(doc.getPath() + ".djn").isFile());
        assertTrue(doc.length() > 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theStrokeShowsInThePensColourAndWidth() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        behindTheLicenceCheck(activity);
        stroke(viewer(activity));

        // Draws the viewer onto a 100×100 bitmap and takes the paint of the first line drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        viewer(activity).draw(canvas);
        Paint ink = shadowOf(canvas).getDrawnLine(0).paint;
        // the default pen: colour 0, width 6 at this density
        assertEquals(Color.BLACK, ink.getColor());
        assertEquals(6f, ink.getStrokeWidth(), 0f);
    }

    @Test
    public void penOptionsAreKeptInPreferences() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        click(activity, R.id.ll_more_opt);
        // Before the licence check, the options popup does not open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        behindTheLicenceCheck(activity);
        click(activity, R.id.ll_more_opt);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        ((RadioGroup) content.findViewById(R.id.rg_pen_width)).check(R.id.rb_sign_pen_small);
        ((SwitchButton) content.findViewById(R.id.sb_use_finger)).setChecked(true);
        content.findViewById(R.id.tv_opt_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(popup.isShowing());
        // Options are stored in the "djstandDemo" preferences file.
        SharedPreferences prefs = activity.getSharedPreferences("djstandDemo", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("penWidth", 0));
        assertFalse(prefs.getBoolean("RADIOHANDWRITE", true));
        assertEquals("false", viewer(activity).getValueEx("USE_FINGER_WRITE", 0, "", 0, ""));

        click(activity, R.id.ll_more_opt);
        // Reopening reuses the same content view, so the saved width must show as the checked
        // radio there.
        assertEquals(R.id.rb_sign_pen_small, ((RadioGroup) content.findViewById(R.id.rg_pen_width)).getCheckedRadioButtonId());
    }

    @Test
    public void backWithADrawnSignatureAsksToSaveAndReturnsTheFile() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        // Before the licence check, save neither finishes nor leaves the screen.
        click(activity, R.id.ll_save);
        assertFalse(activity.isFinishing());

        behindTheLicenceCheck(activity);
        stroke(viewer(activity));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK saves, finishes with RESULT_OK and returns the document path as the "result" extra.
        answer(dialog, R.string.ok);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(doc.getPath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(new File(doc.getPath() + ".djn").isFile());
    }

    @Test
    public void backThenCancelLeavesWithoutSaving() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        behindTheLicenceCheck(activity);
        stroke(viewer(activity));
        activity.onBackPressed();
        // The looper is not idled after back; answer idles it after clicking. Cancel finishes with
        // RESULT_CANCELED and writes no doc.djn.
        answer(ShadowDialog.getLatestDialog(), R.string.cancel);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(doc.getPath() + ".djn").exists());
    }

    @Test
    public void saveThatFailsKeepsTheScreenOpen() throws Exception {
        useServer("8.0");
        ContentSignActivity activity = open(data().toString());
        behindTheLicenceCheck(activity);
        // A directory at the doc.djn path makes writing that file fail. The save-failed toast
        // shows and the screen stays open with no result.
        new File(doc.getPath() + ".djn").mkdirs();
        ShadowToast.reset();
        click(activity, R.id.ll_save);
        assertEquals(string(R.string.save_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
