/*
 * Robolectric tests that drive the SDK's device-facing paths. Each test shares one Recorder queue
 * in which auth callbacks, native events and tunnel callbacks appear as text lines. The tests
 * cover activity lifecycle reaching the native core as app-state events, a simulated network loss
 * taking the session offline and blocking the tunnel, and JniTool's JSON and path answers. setUp
 * registers the recorder twice and tearDown removes both registrations.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.atrust.JNIBridge.NativeEventDispatcher;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.entry.SFTunnelEntry;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.stub.GatewayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The device side through the native core: app state, network, tunnel, and JniTool's answers. */
@RunWith(RobolectricTestRunner.class)
public class SFDeviceSideTest {
    /**
     * Receives every event in arrival order; expect() waits up to 10 s per line and skips lines
     * that don't match.
     */
    private Recorder app;

    @Before
    public void setUp() {
        app = Recorder.start();
        // Native events go into the same queue as the auth callbacks, so a test can wait for both
        // in one sequence.
        NativeEventDispatcher.getInstance().addListener(app);
    }

    @After
    public void tearDown() {
        NativeEventDispatcher.getInstance().removeListener(app);
        // Clearing both registrations stops later tests' events from reaching this recorder.
        SFUemSDK.getInstance().setAuthResultListener(null);
    }

    @Test
    public void backgroundAndForegroundReachTheCore() throws Exception {
        // the SDK hooked the onCreate of this process's first Application; each test has its own
        Foreground.init(RuntimeEnvironment.getApplication());
        // setup() drives the activity to resumed, so the app starts in the foreground.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the only activity sends the app to the background, which reaches the core as an
        // appStateChanged event.
        screen.pause().stop();
        app.expect("event appStateChanged background");
        screen.start().resume();
        app.expect("event appStateChanged foreground");
    }

    @Test
    public void networkLossTakesTheSessionOfflineAndTheTunnelWithIt() throws Exception {
        // A local stub gateway with one user, stopped in the outer finally even if an assertion
        // fails.
        GatewayServer gateway = GatewayServer.start("VPN");
        gateway.addUser("dave", "pw-dave");
        try {
            app.login(gateway, "dave", "pw-dave");
            SFTunnelEntry tunnel = SFSecuritySDKFactory.getInstance().getSecuritySDK().getTunnelEntry();
            // Tunnel status and exit codes are added as lines, so they can be awaited with expect
            // like the other events.
            tunnel.setTunnelStateListener(status -> app.add("tunnel " + status, null));
            tunnel.setTunnelExitListener(msg -> app.add("exit " + msg.mErrCode, msg));
            tunnel.startTunnel();
            // Status 1 follows startTunnel, and stopTunnel gives status 0 and then exit code 0.
            app.expect("tunnel 1");
            tunnel.stopTunnel();
            app.expect("tunnel 0");
            app.expect("exit 0");

            // The second argument true marks connectivity as lost.
            JniTool.getInstance().onNetworkChanged(null, true);   // no connectivity
            try {
                app.expect("event onlineStateChanged offline");
                // While offline the SDK reports no auth status at all.
                assertEquals(SFAuthStatus.AuthStatusNone, SFUemSDK.getInstance().getAuthStatus());
                tunnel.startTunnel();
                // Starting the tunnel offline ends in exit code 3003 instead of status 1.
                app.expect("exit 3003");
            } finally {
                // Restoring the network in finally keeps a failed assertion from leaving the core
                // offline.
                JniTool.getInstance().onNetworkChanged(null, false);
            }
            app.expect("event onlineStateChanged online");
            // Coming back online restores AuthOk without a new login.
            assertEquals(SFAuthStatus.AuthStatusAuthOk, SFUemSDK.getInstance().getAuthStatus());
        } finally {
            gateway.stop();
        }
    }

    /**
     * Installs a fake package through the PackageManager shadow, then reads JniTool's JSON report
     * for it and for a package that is not installed.
     */
    @Test
    public void jniToolDescribesInstalledApps() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sub";
        info.versionName = "3.1";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // JniTool reports this meta-data value as appMark.
        info.applicationInfo.metaData.putString("com.garsadex.easyapp.version", "easy-7");
        shadowOf(application.getPackageManager()).installPackage(info);

        JSONObject sub = new JSONObject(JniTool.getAppInstalledInfo("com.example.sub"));
        // Code 0 and isInstall true for an installed package; code 1 and isInstall false
        // otherwise.
        assertEquals(0, sub.getInt("code"));
        assertTrue(sub.getJSONObject("data").getBoolean("isInstall"));
        assertEquals("3.1", sub.getJSONObject("data").getString("versionName"));
        assertEquals("easy-7", sub.getJSONObject("data").getString("appMark"));

        JSONObject none = new JSONObject(JniTool.getAppInstalledInfo("com.example.none"));
        assertEquals(1, none.getInt("code"));
        assertFalse(none.getJSONObject("data").getBoolean("isInstall"));
        // An empty package name gives an empty string rather than JSON.
        assertEquals("", JniTool.getAppInstalledInfo(""));
    }

    @Test
    public void jniToolGivesNoExternalDirWithoutExternalStorage() {
        // By default Robolectric reports mounted external storage, so a path is returned.
        assertFalse(JniTool.getAndroidExternalDirPath().isEmpty());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // Any other storage state makes the path empty.
        assertEquals("", JniTool.getAndroidExternalDirPath());
    }
}
