/*
 * Drives AttachmentPlugin the way a web page does, through the Cordova plugin manager of a
 * BridgeFragment in a plain FragmentActivity. It checks the callback script sent back, the
 * activities started and the files and preferences written. An AppServer stub is set as the
 * current server, holding files published with FileRoutes and rights granted with CoreRoutes. For
 * replies that come at once, exec runs the main looper and reads the script; downloads end later,
 * so those tests poll through waitFor. Cordova's callback carries a status number, 1 for OK and 7
 * for an invalid action, with the plugin's own error codes in the message.
 */
package com.rentedex.cmp.plugins.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import cmp.jsbridge.BridgeFragment;

import com.rentedex.cmp.R;
import com.rentedex.cmp.download.activity.CMPFilePreviewActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.CoreRoutes;
import com.rentedex.stub.FileRoutes;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The attachment plugin as a page runs it in the web container (BridgeFragment). */
@RunWith(RobolectricTestRunner.class)
public class AttachmentPluginTest {
    private AppServer server;
    private FragmentActivity activity;
    private BridgeFragment page;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // The current server points at the stub's host and port, so server URLs and downloads
        // reach it.
        ServerInfo info = new ServerInfo();
        info.setServerID("s1");
        info.setScheme("http");
        info.setHost(server.host());
        info.setPort(String.valueOf(server.port()));
        info.setServerVersion("8.1SP2");
        ServerInfoManager.setServerInfo(info);
        app = RuntimeEnvironment.getApplication();
        // the file provider keeps the folders of the first app it saw; each test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Storage permission is granted by default; the last test takes it away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(FragmentActivity.class);
        page = new BridgeFragment();
        // commitNow adds the fragment synchronously, so page.appView can be used straight away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the action as the page's cordova.exec does; returns the page's callback script. */
    private String exec(String action, String args) {
        // cb1 is the callback id the reply script names. Idling runs whatever the plugin posted to
        // the main looper before the last evaluated script is read.
        page.appView.getPluginManager().exec("AttachmentPlugin", action, "cb1", args);
        ShadowLooper.idleMainLooper();
        return callback();
    }

    private String callback() {
        // Holds null until some script has been evaluated, which the download-error wait allows
        // for.
        return shadowOf((WebView) page.appView.getView()).getLastEvaluatedJavascript();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls 3000 rounds of 10 ms, about 30 s, idling the main looper each round so that posted
        // results land, and then asserts.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes the six bytes of the word report into the app's files folder.
     */
    private File localFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Cordova status 1, OK, with a null message and keepCallback false.
     */
    private static final String SUCCESS = "cordova.callbackFromNative(\"cb1\",true,1,[null],false);";

    @Test
    public void readAttachmentOpensALocalFileInAViewer() throws Exception {
        File file = localFile("report.txt");

        assertEquals(SUCCESS, exec("readAttachment", "[{\"path\":\"file://" + file.getPath() + "\",\"filename\":\"report.txt\"}]"));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void openWithWpsHandsTheViewerThePagesOptions() throws Exception {
        File file = localFile("plan.doc");

        // edit false becomes the readOnly extra, and entries of extData such as canPrint become
        // extras of their own.
        exec("openWithWps", "[{\"path\":\"" + file.getPath() + "\",\"edit\":false,\"copyRight\":\"Rentedex\",\"extData\":{\"canPrint\":true}}]");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertTrue(view.getBooleanExtra("readOnly", false));
        assertEquals("Rentedex", view.getStringExtra("copyRight"));
        assertTrue(view.getBooleanExtra("canPrint", false));
    }

    @Test
    public void readAttachmentDownloadsAServerFileThenOpensIt() throws Exception {
        // FileRoutes.put publishes the bytes on the stub and returns their URL. The file lands in
        // files/attachment under its filename before the viewer opens.
        String url = FileRoutes.put(server, "plan.txt", "plan".getBytes(StandardCharsets.UTF_8));

        exec("readAttachment", "[{\"path\":\"" + url + "\",\"filename\":\"plan.txt\",\"extData\":{\"fileId\":\"f1\"}}]");
        waitFor(() -> SUCCESS.equals(callback()));

        File downloaded = new File(new File(app.getFilesDir(), "attachment"), "plan.txt");
        assertEquals("plan", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void readAttachmentErrors() throws Exception {
        // Errors are told apart by the code in the callback: 17001 for an empty path, 17003 for a
        // local file that does not exist.
        assertTrue(exec("readAttachment", "[{\"path\":\"\"}]").contains("\"code\":17001"));
        assertTrue(exec("openWithWps", "[{\"path\":\"/no/such/file.doc\"}]").contains("\"code\":17003"));

        // no app can view it: the "app not found" tip, and the page is answered
        shadowOf(app).checkActivities(true);
        File file = localFile("odd.xyz");
        assertEquals(SUCCESS, exec("readAttachment", "[{\"path\":\"" + file.getPath() + "\"}]"));
        assertEquals(app.getString(R.string.app_not_found_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openFileStartsThePreviewThatShowsTheFile() throws Exception {
        String url = FileRoutes.put(server, "a.pdf", new byte[2048]);

        // The extra object with a fileId is required; without it the action fails with 17004, as
        // tested below.
        exec("openFile", "[{\"url\":\"" + url + "\",\"fileName\":\"a.pdf\",\"fileSize\":2048,"
                + "\"extra\":{\"fileId\":\"f2\",\"lastModified\":\"1\",\"origin\":\"o\"}}]");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CMPFilePreviewActivity.class.getName(), intent.getComponent().getClassName());
        CMPFilePreviewActivity preview = Robolectric.buildActivity(CMPFilePreviewActivity.class, intent).setup().get();
        assertEquals("a.pdf", ((TextView) preview.findViewById(R.id.tv_file_name)).getText().toString());
        // 2048 bytes show as 2.05 kB: 2048 / 1000 = 2.048, rounded to two decimals.
        assertEquals("2.05 kB", ((TextView) preview.findViewById(R.id.tv_file_size)).getText().toString());

        // Open downloads the file from the stub and then starts a viewer from the preview, so the
        // wait is on the preview's started activities.
        preview.findViewById(R.id.btn_open).performClick();
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(preview).getNextStartedActivity().getAction());
    }

    @Test
    public void openFileOfAChatFileFollowsTheReceiveRight() throws Exception {
        UserInfo user = new UserInfo();
        user.setServerID("s1");
        user.setUserID("u1");
        CMPUserInfoManager.setUserInfo(user);
        CoreRoutes.grant(server, "g-yes", "u1", "RECEIVEFILE");
        CoreRoutes.grant(server, "g-no", "u1");
        // The ucFlag=yes URL and the groupId make this a chat file. Whether it opens depends on
        // the RECEIVEFILE right in that group: g-yes has it for u1, and g-no has no rights at all.
        String chatFile = "[{\"url\":\"" + server.baseUrl() + "/files/c.doc?ucFlag=yes\",\"fileName\":\"c.doc\","
                + "\"extra\":{\"fileId\":\"f5\",\"groupId\":\"%s\"}}]";

        exec("openFile", String.format(chatFile, "g-yes"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CMPFilePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        exec("openFile", String.format(chatFile, "g-no"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Without the right a dialog shows, and no preview starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openFileWithoutItsExtraIsAParamErrorAndAnUnknownActionIsInvalid() throws Exception {
        assertTrue(exec("openFile", "[{\"url\":\"http://x/a.pdf\"}]").contains("\"code\":17004"));
        // An action the plugin does not know gets Cordova status 7, invalid action.
        assertEquals("cordova.callbackFromNative(\"cb1\",false,7,[null],false);", exec("shareFile", "[{\"path\":\"a\"}]"));
    }

    @Test
    public void downloadFileMarksItDownloadedOrReportsTheError() throws Exception {
        String url = FileRoutes.put(server, "b.doc", "doc".getBytes(StandardCharsets.UTF_8));
        File downloaded = new File(new File(app.getFilesDir(), "attachment"), "b.doc");

        exec("downloadFile", "[{\"path\":\"" + url + "\",\"filename\":\"b.doc\",\"extData\":{\"fileId\":\"f3\"}}]");
        // A finished download is stored in the downloaded_file_info preferences under its fileId,
        // as JSON with its path and visible true. Unlike readAttachment, it starts no viewer.
        waitFor(() -> app.getSharedPreferences("downloaded_file_info", 0).contains("f3"));
        JSONObject record = new JSONObject(app.getSharedPreferences("downloaded_file_info", 0).getString("f3", "{}"));
        assertEquals(downloaded.getPath(), record.getString("path"));
        assertTrue(record.getBoolean("visible"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A file the stub never published fails with 17002 once the download ends.
        exec("downloadFile", "[{\"path\":\"" + server.baseUrl() + "/files/gone.doc\",\"filename\":\"gone.doc\",\"extData\":{\"fileId\":\"f4\"}}]");
        waitFor(() -> callback() != null && callback().contains("\"code\":17002"));
    }

    @Test
    public void withoutTheStoragePermissionItAsksForItFirst() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // the page's bridge calls off the main thread
        Thread bridge = new Thread(() -> page.appView.getPluginManager().exec("AttachmentPlugin", "readAttachment", "cb1", "[{\"path\":\"\"}]"));
        // With the permission missing, the page is answered with OK at once instead of the
        // empty-path error.
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        assertEquals(SUCCESS, callback());

        // the permission library asks on a screen of its own: started once to check for a
        // rationale, then again to ask the system
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), screen.getComponent().getClassName());
        // The first start only needs setting up so the library can check for a rationale. The
        // second start, taken from the same host activity, asks the system.
        Robolectric.buildActivity(PermissionActivity.class, screen).setup();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(asking).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        // refused: the library's setting dialog, with the app's tip
        shadowOf(asking).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // Idling delivers the denial. The library's dialog then shows the app's file-permission
        // text and the failure text, joined by one space.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.file_permission) + " " + app.getString(R.string.permission_message_permission_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
