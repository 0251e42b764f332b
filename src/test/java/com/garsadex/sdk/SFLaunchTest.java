package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.sdk.base.SFLaunchReason;
import com.garsadex.sdk.entry.SFLaunchInfo;
import com.garsadex.sdk.sandbox.masterslave.model.SubAppInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFLaunchTest {

    @Test
    public void hostAppLaunchesSubAppsBackAndNeverTheHost() throws Exception {
        Recorder.start();   // flags 10: bit 0x8 makes this the host app
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SFLaunch launch = SFUemSDK.getInstance().getSFLaunch();
        assertThrows(RuntimeException.class, () -> launch.launchHostApp(activity, "com.example.host",
                SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION));

        SubAppInfo sub = new SubAppInfo("com.example.sub", new Intent().setClassName("com.example.sub", "com.example.sub.Main"));
        assertTrue(launch.launchSubApp(activity,
                new SFLaunchInfo("com.example.sub", SFLaunchReason.Launch_HOSTAPP_APPLOCK_AUTHORIZATION, sub)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.sub.Main", started.getComponent().getClassName());
        JSONObject shared = new JSONObject(started.getStringExtra("com.garsadex.easyapp.extra_all_shared_data"));
        assertEquals(String.valueOf(SFLaunchReason.Launch_SUBAPP_APPLOCK_BACK.intValue()), shared.getString("launch_reason"));
        assertEquals(activity.getPackageName(), shared.getString("calling_package"));
        assertEquals(SFUemSDK.getInstance().getSdkVersion(), shared.getString("sdk_version"));
        assertTrue(shared.has("all_shared_data"));

        // only a host reason can be answered with a launch back
        assertThrows(IllegalArgumentException.class, () -> launch.launchSubApp(activity,
                new SFLaunchInfo("com.example.sub", SFLaunchReason.Launch_SUBAPP_ACTIVE, sub)));
    }
}
