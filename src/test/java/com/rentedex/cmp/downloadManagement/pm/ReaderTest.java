/*
 * Exercises the plugin's openOFD entry point and the reader activity it starts, with the app
 * server, signed-in user, storage permissions and licence set up by ReaderTestBase. The openOFD
 * tests call the plugin the way the page would, then inspect the collected PluginResults and the
 * activity the host was asked to start. The reader tests take that started intent and open the
 * reader behind the licence check. They drive its toolbar, dialogs and touch input with click,
 * touch and idle, then read back the document view's page, position and annotation nodes.
 * Server-side state lives in meeting, so a test can seed annotations or bookmarks before opening
 * and check afterwards what the reader saved.
 */
package com.rentedex.cmp.downloadManagement.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadmanagment.R;

import com.rentedex.cmp.downloadManagement.pm.activity.PMDianJuReaderActivity;
import com.rentedex.cmp.downloadManagement.pm.model.PMAttach;
import com.rentedex.cmp.downloadManagement.pm.utils.PMFontUtils;
import com.rentedex.cmp.plugins.file.PMDianjuPlugin;
import com.yanzhenjie.permission.PermissionActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The reader's start from the page and the document jobs behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ReaderTestBase {

    @Test
    public void openOFDDownloadsTheCurrentAttachmentAndStartsTheReader() throws Exception {
        PMDianjuPlugin plugin = new PMDianjuPlugin();
        // Two attachments, only the first marked as currently open; execute answers at once and
        // the result comes later, so the test waits for it.
        Activity host = openOFD(plugin, "[" + attach("f1", "101", true) + "," + attach("f2", "102", false) + "]");
        assertTrue(executed);
        waitFor(() -> !results.isEmpty());
        // Opening also places a font file in PMFontUtils' font directory.
        assertTrue(new File(PMFontUtils.getFontPath(app), "DejaVuSans-ExtraLight.ttf").isFile());

        // The host was asked to start the reader for a result, and the intent carries the whole
        // attachment list.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PMDianJuReaderActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<PMAttach> list = intent.getParcelableArrayListExtra("attachList");
        assertEquals(2, list.size());
        // The auth code is set on the second attachment too, not only on the open one.
        assertEquals(AUTH_CODE, list.get(1).getDjAuthCode());
        PMAttach current = list.get(0);
        assertTrue(current.isCurOpen());
        // The path points at the downloaded copy, which has the length of the PDF served for f1.
        assertEquals(PDF.length(), new File(current.getFilePath()).length());
        assertStatus(PluginResult.Status.OK, results.get(0));
        // The OK message is a JSON string; wrapping it in brackets parses it as an array whose
        // first item is the path.
        assertEquals(current.getFilePath(), new org.json.JSONArray("[" + results.get(0).getMessage() + "]").getString(0));
        // the page's call stays open for the reader's saved copy
        assertTrue(results.get(0).getKeepCallback());
    }

    @Test
    public void openOFDWithoutACurrentAttachmentOrAuthCodeOpensNothing() throws Exception {
        // With no attachment marked curOpen, execute returns false and the error carrying 50002 is
        // already in results.
        openOFD(new PMDianjuPlugin(), "[" + attach("f1", "101", false) + "]");
        assertFalse(executed);
        assertStatus(PluginResult.Status.ERROR, results.get(0));
        assertTrue(results.get(0).getMessage().contains("50002"));

        results.clear();
        // The app config now holds no reader code, so the next open answers an error and shows a
        // toast instead of starting the reader.
        com.rentedex.cmp.m3_base.utils.LocalDataUtile.saveDataForKey("config_key_ofd", "{\"data\":{}}", true, true);
        Activity host = openOFD(new PMDianjuPlugin(), "[" + attach("f1", "101", true) + "]");
        waitFor(() -> !results.isEmpty());
        // Runs the main looper 100 ms more so the toast is posted before it is read.
        idle(100);
        assertEquals(app.getString(com.rentedex.cmp.R.string.str_dj_no_code), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
        assertStatus(PluginResult.Status.ERROR, results.get(0));
    }

    @Test
    public void openOFDWithTheStorageRefusedAnswersAnError() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Revoking the storage permissions granted in the base setup sends openOFD to the
        // permission library's screens.
        shadowOf(app).denyPermissions(storage);
        Activity host = openOFD(new PMDianjuPlugin(), "[" + attach("f1", "101", true) + "]");
        idle(0);
        // the permission library asks on a screen of its own: started once to check for a
        // rationale, then again to ask the system
        Intent screen = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(PermissionActivity.class, screen).setup();
        // This second screen is the one that asks the system; its request result is fed back with
        // both permissions denied.
        Activity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(asking).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        shadowOf(asking).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        idle(0);
        // Exactly one answer reaches the page, and it is an error.
        assertEquals(1, results.size());
        assertStatus(PluginResult.Status.ERROR, results.get(0));
    }

    /**
     * Opens the reader on f1 (material 101, current) with f2 (material 102) next in its list.
     */
    private PMDianJuReaderActivity openAgenda() throws Exception {
        return openReader(PMDianJuReaderActivity.class, readerIntent(attach("f1", "101", true), attach("f2", "102", false)));
    }

    /**
     * Lets the list lay out for 100 ms, then takes the attached child at that position; this
     * matches the adapter position only while the list is scrolled to the top.
     */
    private static View item(Activity activity, int list, int position) {
        idle(100);
        return ((RecyclerView) activity.findViewById(list)).getChildAt(position);
    }

    @Test
    public void theDocumentShowsTheServersAnnotationsAndIsBrowsed() throws Exception {
        // Seeds a node stored under li on material 101 before opening, so the reader shows what
        // the server holds.
        meeting.materials.get("101").annotation = "[{\"n\":\"srv1\",\"u\":\"li\",\"t\":4,\"p\":0}]";
        PMDianJuReaderActivity reader = openAgenda();
        DJContentView view = view(reader);
        assertTrue(view.getNodesEx(-1, "li").contains("srv1"));

        click(reader, R.id.tv_outline);
        click(item(reader, R.id.rv_outline, 0));
        // The outline entry Budget points at the second page, which is index 1.
        assertEquals(1, view.getCurrPage());

        click(reader, R.id.tv_word_search);
        ((EditText) reader.findViewById(R.id.et_search)).setText("Votes");
        click(reader, R.id.btn_search);
        idle(300);
        // Votes appears only on the third page, index 2.
        assertEquals(2, view.getCurrPage());

        click(reader, R.id.tv_thumb);
        click(item(reader, R.id.rv_thumb, 0));
        // The first thumbnail goes back to page index 0.
        assertEquals(0, view.getCurrPage());

        click(reader, R.id.tv_pagination);
        Dialog pages = ShadowDialog.getLatestDialog();
        ((EditText) pages.findViewById(R.id.et_page)).setText("3");
        click(pages.findViewById(R.id.btn_ok));
        // The dialog counts pages from 1: entering 3 lands on index 2.
        assertEquals(2, view.getCurrPage());

        click(reader, R.id.tv_attach_list);
        click(item(reader, R.id.rv_attach, 1));
        // Waits on the reader's private mCurAttach until it holds f2.
        waitFor(() -> "f2".equals(((PMAttach) get(reader, "mCurAttach")).getFileId()));
        // f2's copy has Minutes where f1 has Votes, so this text can only be found in the switched
        // document.
        assertEquals("2,0,0", view.findTextEx("Minutes", 1, 0, 2, 0, 4));
    }

    @Test
    public void marksAreMadeSavedToTheServerAndSavedAs() throws Exception {
        PMDianJuReaderActivity reader = openAgenda();
        DJContentView view = view(reader);
        // In annotation mode a tap opens the text box, and confirming adds a node under the
        // signed-in user name set by the base.
        click(reader, R.id.rb_annotation);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ll_annotation_input).getVisibility());
        ((EditText) reader.findViewById(R.id.et_annotation)).setText("Agreed");
        click(reader, R.id.btn_annotation_ok);
        assertTrue(view.getNodesEx(-1, "zhang").contains("Agreed"));

        click(reader, R.id.rb_sign);
        touch(view, MotionEvent.ACTION_DOWN, 50, 300);
        touch(view, MotionEvent.ACTION_MOVE, 60, 310);
        touch(view, MotionEvent.ACTION_UP, 70, 320);
        idle(0);
        // Two nodes now: the text annotation and the sign-mode stroke.
        assertEquals(2, new JSONArray(view.getNodesEx(-1, "zhang")).length());
        // Erasing at a point on the stroke removes it and leaves the text annotation, which the
        // save below still sends.
        click(reader, R.id.rb_rubber);
        touch(view, MotionEvent.ACTION_DOWN, 60, 310);
        touch(view, MotionEvent.ACTION_UP, 60, 310);
        idle(0);
        assertEquals(1, new JSONArray(view.getNodesEx(-1, "zhang")).length());

        // Saving sends the nodes to the server, so material 101's stored annotation now includes
        // the text.
        click(reader, R.id.tv_save);
        waitFor(() -> reader.getString(R.string.pm_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(meeting.materials.get("101").annotation.contains("Agreed"));

        // Pen choices persist in pm_pref: red and thick store colour #E53935 and width 32.
        click(reader, R.id.tv_pen_attri);
        Dialog pen = ShadowDialog.getLatestDialog();
        click(pen.findViewById(R.id.rb_pen_red));
        click(pen.findViewById(R.id.rb_pen_thick));
        click(pen.findViewById(R.id.btn_ok));
        assertEquals(32, reader.getSharedPreferences("pm_pref", 0).getInt("pm_pen_width", 0));
        assertEquals("#E53935", reader.getSharedPreferences("pm_pref", 0).getString("pm_pen_color", ""));

        // Save as sets RESULT_CODE_SAVE with a savePath to an existing local file named after f1.
        click(reader, R.id.tv_save_as);
        waitFor(() -> shadowOf(reader).getResultCode() == PMDianJuReaderActivity.RESULT_CODE_SAVE);
        String savePath = shadowOf(reader).getResultIntent().getStringExtra("savePath");
        assertTrue(savePath.endsWith("pm_f1.pdf") && new File(savePath).isFile());

        // Revoke removes the user's remaining node; closing then asks with the modified-confirm
        // text.
        click(reader, R.id.tv_revoke);
        assertEquals("[]", view.getNodesEx(-1, "zhang"));
        click(reader, R.id.btn_close);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.pm_modified_confirm), ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        // Even the dialog's cancel button finishes the reader.
        click(ask.findViewById(R.id.btn_cancel));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void anotherAttachmentBringsItsOwnPageCountAndSaveAsRight() throws Exception {
        // A page object is appended before %%EOF; the test later reaches a fourth page in this
        // file.
        meeting.files.put("f3", PDF.replace("%%EOF", "10 0 obj << /Type /Page /Parent 2 0 R /Contents 8 0 R >> endobj\n%%EOF")
                .getBytes(StandardCharsets.ISO_8859_1));
        PMDianJuReaderActivity reader = openReader(PMDianJuReaderActivity.class, readerIntent(attach("f1", "101", true),
                attach("f3", "102", false).replace("\"canSaveLocal\":true", "\"canSaveLocal\":false")));
        DJContentView view = view(reader);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.tv_save_as).getVisibility());
        // The page dialog is opened and cancelled on the three-page f1 first; after the switch,
        // page 4 is accepted, which shows that the page count follows the current attachment.
        click(reader, R.id.tv_pagination);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));

        click(reader, R.id.tv_attach_list);
        click(item(reader, R.id.rv_attach, 1));
        waitFor(() -> "f3".equals(((PMAttach) get(reader, "mCurAttach")).getFileId()));
        assertEquals(View.GONE, reader.findViewById(R.id.tv_save_as).getVisibility());
        click(reader, R.id.tv_pagination);
        Dialog pages = ShadowDialog.getLatestDialog();
        ((EditText) pages.findViewById(R.id.et_page)).setText("4");
        click(pages.findViewById(R.id.btn_ok));
        // Page 4 as typed is index 3.
        assertEquals(3, view.getCurrPage());
    }

    @Test
    public void bookmarksAreAddedListedAndJumpedTo() throws Exception {
        // A server-side bookmark at location "1,500" on material 101, stored before opening.
        meeting.materials.get("101").bookMarks.put(new JSONObject("{\"materialId\":101,\"name\":\"书签1\",\"location\":\"1,500\",\"createDate\":0}"));
        PMDianJuReaderActivity reader = openAgenda();
        DJContentView view = view(reader);
        click(reader, R.id.tv_add_book_mark);
        Dialog add = ShadowDialog.getLatestDialog();
        // The suggested name continues the numbering of the bookmark already stored.
        assertEquals("书签2", ((EditText) add.findViewById(R.id.et_name)).getText().toString());
        click(add.findViewById(R.id.btn_ok));
        waitFor(() -> reader.getString(R.string.pm_add_book_mark_success).equals(ShadowToast.getTextOfLatestToast()));
        // Confirming posts the new bookmark, so the server now holds two.
        assertEquals(2, meeting.materials.get("101").bookMarks.length());

        click(reader, R.id.tv_all_book_mark);
        click(item(reader, R.id.rv_book_mark, 1));
        // The jump lands on the seeded location "1,500": page index 1 and y 500.
        assertEquals(1, view.getCurrPage());
        assertEquals(500, view.getPositionY());
        assertEquals(View.GONE, reader.findViewById(R.id.ll_book_mark).getVisibility());
    }

    @Test
    public void withoutTheLicenceOrTheServersAnswerTheReaderCloses() throws Exception {
        // With no licensed code the shadow's verifyUc returns -1, so the reader closes with the
        // auth-failed toast.
        LicensedView.licensed = null;
        // Built directly rather than through openReader, which would wait for a progress dialog to
        // close and then add the reader to the list.
        PMDianJuReaderActivity refused = Robolectric.buildActivity(PMDianJuReaderActivity.class,
                readerIntent(attach("f1", "101", true))).setup().get();
        refused.findViewById(R.id.ll_dj_container).getViewTreeObserver().dispatchOnPreDraw();
        idle(0);
        assertTrue(refused.isFinishing());
        assertEquals(refused.getString(R.string.pm_auth_failed), ShadowToast.getTextOfLatestToast());

        LicensedView.licensed = AUTH_CODE;
        // Material 102 is gone from the server, so the reader's data load fails and it closes with
        // the load-failed toast.
        meeting.materials.remove("102");
        PMDianJuReaderActivity unknown = openReader(PMDianJuReaderActivity.class, readerIntent(attach("f2", "102", true)));
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.pm_load_data_failed), ShadowToast.getTextOfLatestToast());
    }
}
