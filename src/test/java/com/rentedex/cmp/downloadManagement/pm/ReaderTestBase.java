/*
 * Shared setup for the reader tests. Before each test it starts an AppServer, gives its meeting
 * two materials and two PDF files, and stores the server address and a signed-in user. It then
 * runs the after-login work that fetches the reader's auth code, grants storage and licenses that
 * code. The helpers open the plugin in a bare host activity, turn its started intent into a
 * reader, and drive the UI through the main looper, which idle and waitFor advance. results and
 * readers are filled by callbacks and helpers and read by the tests; the After method finishes
 * every reader opened through openReader before stopping the server.
 */
package com.rentedex.cmp.downloadManagement.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.activity.PMDianJuReaderActivity;
import com.rentedex.cmp.downloadManagement.pm.utils.PMViewUtils;
import com.rentedex.cmp.downloadmanagment.R;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.manager.AppConfingManager;
import com.rentedex.cmp.manager.user.LoginUtile;
import com.rentedex.cmp.plugins.file.PMDianjuPlugin;
import com.rentedex.stub.AppConfigRoutes;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.ReaderRoutes;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app server with one meeting and its materials, a signed-in user, the reader's helpers. */
public abstract class ReaderTestBase {

    /**
     * The code that the app config route serves and that the licence shadow accepts.
     */
    static final String AUTH_CODE = "AUTH-1";
    /** Three pages ("Agenda", "Budget 2027", "Votes") and an outline entry "Budget" on page 2. */
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /Contents 6 0 R >> endobj\n6 0 obj << >> stream\nBT (Agenda) Tj ET\nendstream endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /Contents 7 0 R >> endobj\n7 0 obj << >> stream\nBT (Budget 2027) Tj ET\nendstream endobj\n"
            + "5 0 obj << /Type /Page /Parent 2 0 R /Contents 8 0 R >> endobj\n8 0 obj << >> stream\nBT (Votes) Tj ET\nendstream endobj\n"
            + "9 0 obj << /Title (Budget) /Dest [4 0 R /Fit] >> endobj\n%%EOF\n";

    AppServer server;
    ReaderRoutes.Meeting meeting;
    Application app;
    /**
     * Written from plugin callbacks while waitFor reads it; a copy-on-write list tolerates both.
     */
    final List<PluginResult> results = new CopyOnWriteArrayList<>();
    /**
     * Only readers opened through openReader are kept here; readers a test builds itself are left
     * to that test.
     */
    final List<Activity> readers = new CopyOnWriteArrayList<>();
    /** What the last execute answered. */
    boolean executed;

    /**
     * The document view's licence call with the licence a customer would have bought, for tests only
     * (named in robolectric.properties): it takes the code that a test has licensed, none unless set.
     */
    @Implements(DJContentView.class)
    public static class LicensedView extends ShadowView {
        /**
         * Static so a test can change it before a reader is built; it is set to AUTH_CODE before
         * each test and to null after.
         */
        static String licensed;

        @Implementation
        protected int verifyUc(String authCode) {
            // Returns 1 only for a non-null code equal to the licensed one; any other code, null
            // included, gives -1.
            return authCode != null && authCode.equals(licensed) ? 1 : -1;
        }
    }

    @Before
    public void startServerAndSignIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        meeting = ReaderRoutes.meeting(server);
        // Both materials start as new Material objects, which tests seed with annotations or
        // bookmarks.
        for (String id : new String[]{"101", "102"}) {
            meeting.materials.put(id, new ReaderRoutes.Material());
        }
        // ISO-8859-1 maps each char to one byte, so the served file is exactly PDF.length() bytes
        // long; f2 differs only in having Minutes in place of Votes.
        meeting.files.put("f1", PDF.getBytes(StandardCharsets.ISO_8859_1));
        meeting.files.put("f2", PDF.replace("Votes", "Minutes").getBytes(StandardCharsets.ISO_8859_1));
        ServerInfo site = new ServerInfo();
        site.setServerID("s1");
        site.setScheme("http");
        site.setHost(server.host());
        site.setPort(String.valueOf(server.port()));
        // Points the app's stored server info at this AppServer's host and port.
        ServerInfoManager.setServerInfo(site);
        UserInfo user = new UserInfo();
        user.setUserID("u1");
        user.setUserName("zhang");
        CMPUserInfoManager.setUserInfo(user);
        // the reader's auth code comes from the server, as the app fetches it after a login
        AppConfigRoutes.of(server).readerCode = AUTH_CODE;
        // Runs the real post-login work in a throwaway activity; waitFor then turns the looper
        // until the config, app list and user flags are all set.
        new LoginUtile(Robolectric.buildActivity(Activity.class).get()).doAfterLogin(null, false, true);
        waitFor(() -> AppConfingManager.configBack && AppConfingManager.applistBack && AppConfingManager.userBack);
        // Granted here so openOFD needs no permission screen; the storage-refused test denies them
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LicensedView.licensed = AUTH_CODE;
        // the fast-click guard keeps the last tap of an earlier test, whose clock started over
        field(PMViewUtils.class, "sLastClickTime").setLong(null, -PMViewUtils.FAST_CLICK_MILLIS);
    }

    @After
    public void stopServer() {
        // So no licence carries over to other tests that use this shadow.
        LicensedView.licensed = null;
        for (Activity reader : readers) {
            reader.finish();
        }
        server.stop();
    }

    static String attach(String fileId, String materialId, boolean curOpen) {
        // Builds one attachment's JSON as the page passes it: filePath is the server's download
        // route for the file id, and tests change canSaveLocal by string replacement.
        return "{\"fileId\":\"" + fileId + "\",\"filename\":\"" + fileId + ".pdf\",\"filePath\":\"/rentedex/rest/paperlessMaterialResource/download/"
                + fileId + "\",\"fileType\":\".pdf\",\"materialId\":\"" + materialId
                + "\",\"canEdit\":true,\"canSaveLocal\":true,\"meetingType\":0,\"curOpen\":" + curOpen + "}";
    }

    /** Runs the page's openOFD in a web host; answers the host (its started activities). */
    Activity openOFD(PMDianjuPlugin plugin, String args) throws Exception {
        // A bare activity serves as the web host; results reach the results list through the
        // overridden sendPluginResult.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.privateInitialize(new CordovaInterfaceImpl(host), new CordovaWebView(host));
        executed = plugin.execute("openOFD", new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return host;
    }

    /** The reader's intent, as openOFD starts it. */
    Intent readerIntent(String... attachments) throws Exception {
        Activity host = openOFD(new PMDianjuPlugin(), "[" + String.join(",", attachments) + "]");
        // peek leaves the intent queued, so the get on the next line can take it.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** Starts a reader behind the licence check (licensed by the test) and waits until its document shows. */
    <A extends PMDianJuReaderActivity> A openReader(Class<A> type, Intent intent) throws Exception {
        A reader = Robolectric.buildActivity(type, intent).setup().get();
        readers.add(reader);
        // Sends the pre-draw that no frame would send for the container under Robolectric.
        reader.findViewById(R.id.ll_dj_container).getViewTreeObserver().dispatchOnPreDraw();
        // The null check keeps waiting until the dialog exists, so a reader that has not yet begun
        // loading is not taken as done.
        waitFor(() -> get(reader, "mProgressDialog") != null && !((Dialog) get(reader, "mProgressDialog")).isShowing());
        return reader;
    }

    static DJContentView view(Activity reader) {
        // Reads the reader's private mContentView, found on its class or on a superclass.
        return (DJContentView) get(reader, "mContentView");
    }

    /** Taps a view as a user would (past the fast-click guard). */
    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        // Moves the looper 600 ms before the tap so it is not taken for a fast repeat of the last
        // one, then runs whatever the click posted.
        idle(600);
        assertNotNull(view);
        view.performClick();
        idle(0);
    }

    static void touch(View view, int action, float x, float y) {
        // Only the action and the position vary; the down time and event time are both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void idle(long millis) {
        // idleFor moves the looper's clock and runs what falls due, so posted delays up to millis
        // pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the network run until the condition holds (30 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The limit is real time, while each round advances the looper 50 ms and sleeps 20 ms so
        // network threads can answer; a condition that holds after three rounds has moved the
        // looper clock 150 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object o, String name) {
        try {
            // Searches from the object's runtime class upward, so fields declared in a parent
            // activity are found too.
            Field f = field(o.getClass(), name);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the given class up to Object; the first declaration found wins, so a subclass
        // field hides one of the same name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name; get turns this into an
        // AssertionError.
        throw new NoSuchFieldException(name);
    }

    static void assertStatus(PluginResult.Status status, PluginResult result) {
        assertEquals(status, result.getStatus());
    }
}
