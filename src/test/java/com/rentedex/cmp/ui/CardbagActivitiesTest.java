/*
 * Runs the card-bag screens in Robolectric against a stub app server. Setup puts a package the
 * server no longer has at the head of the app list and saves server info pointing at the stub. It
 * then runs the after-login flow and waits until the config, app-list and user answers have all
 * come back. Each test opens a screen with `open`, reads the page its fragment's WebView loaded
 * through `loadedUrl`, and checks back handling with `backAtRootFinishes`. The server is stopped
 * after every test.
 */
package com.rentedex.cmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.manager.MAppManager;
import com.rentedex.cmp.m3_base.utils.UrlInterceptParserUtil;
import com.rentedex.cmp.manager.AppConfingManager;
import com.rentedex.cmp.manager.user.LoginUtile;
import com.rentedex.cmp.ui.fragment.CardbagFragment;
import com.rentedex.cmp.ui.fragment.CardbagPackageFragment;
import com.rentedex.cmp.ui.fragment.CardbagRelevanceFragment;
import com.rentedex.cmp.ui.fragment.CardbagScheduleFragment;
import com.rentedex.cmp.ui.fragment.CardbagUpFileListFragment;
import com.rentedex.cpm.lib_cardbag.bean.CardbagData;
import com.rentedex.stub.AppConfigRoutes;
import com.rentedex.stub.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CardbagActivitiesTest {

    private AppServer server;
    /**
     * Folder where the card-bag package is expected to be unpacked; the package test builds the
     * expected file URL from it.
     */
    private File cardbagApp;

    /**
     * The app has fetched what follows a login from the server, card-bag package included (listed
     * after a package the server has lost).
     */
    @Before
    public void installCardbagApp() throws Exception {
        // Cleared before the login flow runs, so this test starts from an empty URL-intercept
        // parser state.
        UrlInterceptParserUtil.clear();
        server = AppServer.start();
        // Index 0 puts the lost package first, so the login flow meets it before it reaches the
        // card-bag package.
        AppConfigRoutes.of(server).apps.add(0, new AppConfigRoutes.App("m3", "lost", "1.0.0"));
        ServerInfo info = new ServerInfo();
        info.setServerID("S1");
        info.setScheme("http");
        info.setHost(server.host());
        info.setPort(String.valueOf(server.port()));
        ServerInfoManager.setServerInfo(info);
        new LoginUtile(Robolectric.buildActivity(Activity.class).get()).doAfterLogin(null, false, true);
        // Polls at most 1500 times with 20 ms sleeps, about 30 s, and idles the main looper each
        // round so callbacks posted there can run. It stops as soon as all three flags are true. A
        // timeout does not fail here; the later assertions do.
        for (int i = 0; i < 1500 && !(AppConfingManager.configBack && AppConfingManager.applistBack && AppConfingManager.userBack); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Same path the package page is expected under: m3/cardbag/1.0.2 inside the apps root.
        cardbagApp = new File(MAppManager.getAppsRoot(), "m3/cardbag/1.0.2");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <A extends CMPBaseActivity> A open(Class<A> activity, Intent intent) {
        // setup() takes the activity through create, start and resume, then the looper is idled so
        // posted work such as fragment transactions finishes before the activity is returned.
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String loadedUrl(CMPBaseActivity activity, int container, Class<? extends Fragment> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        // Exact class match, so a subclass in the container fails. A missing fragment ends in a
        // NullPointerException on getClass.
        assertEquals(type, fragment.getClass());
        // Reads the URL from the WebView shadow, not from the fragment, so it is what was actually
        // handed to loadUrl.
        return shadowOf((WebView) ((CardbagFragment) fragment).appView.getView()).getLastLoadedUrl();
    }

    private static void backAtRootFinishes(CMPBaseActivity activity) {
        // Checked first so the final assertion shows that back caused the finish.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packageScreenOpensWithItsExtrasShowsThePageAndClosesAtRootRemoval() {
        // The schedule screen only serves as the starting context for openActivity.
        CMPBaseActivity caller = open(CardbagScheduleActivity.class, new Intent());
        CardbagData data = GsonUtil.fromJson("{\"id\":\"7\",\"name\":\"票据\",\"formId\":\"f1\",\"templateId\":\"t1\"}", CardbagData.class);
        CardbagPackageActivity.openActivity(caller, data, true);
        // Robolectric does not launch the started activity, so the intent is taken from the
        // caller's shadow and opened by hand below. Its extras reach the package screen unchanged.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(CardbagPackageActivity.class.getName(), intent.getComponent().getClassName());

        CardbagPackageActivity activity = open(CardbagPackageActivity.class, intent);

        Uri page = Uri.parse(loadedUrl(activity, R.id.package_cardbag_fragment, CardbagPackageFragment.class));
        // Query stripped before comparing, so only the file location is matched:
        // <cardbagApp>/html/package.html.
        assertEquals("file://" + cardbagApp.getAbsolutePath() + "/html/package.html", page.buildUpon().clearQuery().toString());
        // The page exists on disk, which shows the package was really unpacked rather than only
        // named.
        assertTrue(new File(page.getPath()).isFile());
        assertEquals("7", page.getQueryParameter("id"));
        assertEquals("票据", page.getQueryParameter("title"));
        // The JSON gives no default id, yet the page still gets defaultId=0.
        assertEquals("0", page.getQueryParameter("defaultId"));
        assertEquals("f1", page.getQueryParameter("formId"));
        assertEquals("t1", page.getQueryParameter("templateId"));
        assertEquals("true", page.getQueryParameter("edit"));
        backAtRootFinishes(activity);
    }

    @Test
    public void theOtherCardbagScreensShowTheirPagesAndCloseAtRootRemoval() {
        // One intent with id=3 is reused for all three screens; each page URL must end in ?id=3.
        Intent intent = new Intent().putExtra("id", "3");
        CMPBaseActivity relevance = open(CardbagRelevanceActivity.class, intent);
        assertTrue(loadedUrl(relevance, R.id.relevance_cardbag_fragment, CardbagRelevanceFragment.class).endsWith("/html/relevance.html?id=3"));
        backAtRootFinishes(relevance);

        CMPBaseActivity schedule = open(CardbagScheduleActivity.class, intent);
        assertTrue(loadedUrl(schedule, R.id.schedule_cardbag_fragment, CardbagScheduleFragment.class).endsWith("/html/schedule.html?id=3"));
        backAtRootFinishes(schedule);

        CMPBaseActivity upFiles = open(CardbagUpFileListActivity.class, intent);
        assertTrue(loadedUrl(upFiles, R.id.content_cardbag_upfilelist, CardbagUpFileListFragment.class).endsWith("/html/upFileList.html?id=3"));
        backAtRootFinishes(upFiles);
    }

    @Test
    public void backGoesBackInThePageBeforeTheScreenCloses() {
        CMPBaseActivity activity = open(CardbagScheduleActivity.class, new Intent());
        CardbagFragment fragment = (CardbagFragment) activity.getSupportFragmentManager().findFragmentById(R.id.schedule_cardbag_fragment);
        // With history reported, back must call goBack once and leave the activity running.
        shadowOf((WebView) fragment.appView.getView()).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf((WebView) fragment.appView.getView()).getGoBackInvocations());
    }
}
