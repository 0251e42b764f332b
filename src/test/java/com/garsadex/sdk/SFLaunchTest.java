/*
 * Robolectric tests of app-to-app launching. The test SDK is set up as the host, a sub app's auth
 * request arrives as an activity intent, the launch listener reports it, and the host answers by
 * starting the sub app's activity with a JSON payload. The tests also show which calls a host and
 * a sub-app SDK reject: the host launching a host, a host-only reason, an uninstalled sub app and
 * a missing host all fail. The second test swaps the factory's SDK and restores it in finally.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garsadex.sdk.base.SFLaunchReason;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.entry.SFLaunchInfo;
import com.garsadex.sdk.lifecyclemonitor.Foreground;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SFLaunchTest {
    /**
     * Intent extra key whose value is the JSON payload passed between host and sub app.
     */
    private static final String SHARED = "com.garsadex.easyapp.extra_all_shared_data";

    @Test
    public void hostAppAnswersASubAppsAuthLaunchAndNeverLaunchesTheHost() throws Exception {
        // Flags 10 is 8 + 2, so bit 0x8 is set.
        Recorder.start();   // flags 10: bit 0x8 makes this the host app
        Application application = RuntimeEnvironment.getApplication();
        // the SDK hooked the onCreate of this process's first Application; each test has its own
        Foreground.init(application);
        LinkedBlockingQueue<SFLaunchInfo> launched = new LinkedBlockingQueue<>();
        SFLaunch launch = SFUemSDK.getInstance().getSFLaunch();
        // Each launch reported by the SDK lands in this queue.
        launch.setAppLaunchListener(launched::add);

        // a sub app asks for auth, with the extras SFLaunchEntry.launchHostApp sends
        Intent back = new Intent().setClassName("com.example.sub", "com.example.sub.Main");
        // The launch reason travels as the string form of its int value inside the JSON extra.
        Intent fromSub = new Intent(application, Activity.class)
                .putExtra("com.garsadex.easyapp.extra_hostapp_go_back_package", "com.example.sub")
                .putExtra("com.garsadex.easyapp.extra_hostapp_go_back_base_intent", back)
                .putExtra(SHARED, "{\"calling_package\":\"com.example.sub\",\"launch_reason\":\""
                        + SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION.intValue() + "\"}");
        // Building the activity with this intent is what makes the SDK read the extras and notify
        // the launch listener.
        Activity activity = Robolectric.buildActivity(Activity.class, fromSub).setup().get();
        // poll() does not wait; null here means the launch was not reported by the time the
        // activity was set up.
        SFLaunchInfo info = launched.poll();
        assertEquals("com.example.sub", info.getPackageName());
        assertEquals(SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION, info.getLaunchReason());

        // A host app may not launch a host, so this throws.
        assertThrows(RuntimeException.class, () -> launch.launchHostApp(activity, "com.example.host",
                SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION));

        // Answering the sub app starts the activity held in the go-back intent extra.
        assertTrue(launch.launchSubApp(activity, info));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.sub.Main", started.getComponent().getClassName());
        JSONObject shared = new JSONObject(started.getStringExtra(SHARED));
        // The reply carries the sub app's auth-back reason, this app's package as caller, and the
        // shared data.
        assertEquals(String.valueOf(SFLaunchReason.Launch_SUBAPP_AUTH_BACK.intValue()), shared.getString("launch_reason"));
        assertEquals(activity.getPackageName(), shared.getString("calling_package"));
        assertTrue(shared.has("all_shared_data"));

        // only a host reason can be answered with a launch back
        assertThrows(IllegalArgumentException.class, () -> launch.launchSubApp(activity,
                new SFLaunchInfo("com.example.sub", SFLaunchReason.Launch_SUBAPP_ACTIVE, info.getSubAppInfo())));
        // a sub app that is not installed is an argument error, not a crash
        assertThrows(IllegalArgumentException.class, () -> SFSecuritySDKFactory.getInstance().getSecuritySDK()
                .getLaunchEntry().launchSubApp(activity, "com.example.none", SFLaunchReason.Launch_SUBAPP_ACTIVE));
    }

    /**
     * A sub-app SDK asked to launch a host that is not installed throws IllegalArgumentException.
     */
    @Test
    public void subAppLaunchOfAMissingHostIsAnArgumentError() {
        Recorder.start();
        // a sub app's SDK: flags without bit 0x8
        SFSecuritySDK host = SFSecuritySDKFactory.getInstance().getSecuritySDK();
        // A second SDK with flags 2, which lack bit 0x8, so it acts as a sub app.
        SFSecuritySDK sub = new SFSecuritySDK();
        sub.initSDK(RuntimeEnvironment.getApplication(), SFSDKType.SDK_TYPE_VPN, SFSDKMode.MODE_VPN, 2, new HashMap<>());
        // The factory now returns the sub SDK, so SFUemSDK's launch calls go through it.
        SFSecuritySDKFactory.getInstance().updateSecuritySDK(sub);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            assertThrows(IllegalArgumentException.class, () -> SFUemSDK.getInstance().getSFLaunch()
                    .launchHostApp(activity, "com.example.nohost", SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION));
        } finally {
            // Putting the host SDK back first, then uninitialising the sub SDK, leaves the factory
            // as it was for later code.
            SFSecuritySDKFactory.getInstance().updateSecuritySDK(host);
            sub.unInit();
        }
    }
}
