/*
 * Robolectric checks of the SDK's device probes: root and emulator detection as reported through
 * several SDK entry points, clearing app data through ActivityManager, and choosing a virtual IP
 * that avoids a given set of routes. Every test calls the SDK singletons directly, without login
 * or a gateway.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.garsadex.atrust.sdp_tunnel.VirtualIpSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SFDeviceChecksTest {

    @Test
    public void rootCheckLooksForSu() {
        // no su in the seven system directories of this machine
        assertFalse(SFMobileSecuritySDK.getInstance().isDeviceRooted());
        // The config object reports the same root result as the SDK.
        assertFalse(SFUemSDK.getInstance().getSFConfig().isDeviceRooted());
        // With no root found, the security manager calls the environment secure.
        assertTrue(SFMobileSecurityManager.getInstance().isSecureEnvironment());
    }

    @Test
    public void emulatorCheckReadsTheBuild() {
        // Robolectric's default Build hardware is not taken as an emulator.
        assertFalse(SFMobileSecuritySDK.getInstance().isRunOnEmulator());
        // ranchu is the Android emulator's hardware name.
        ShadowBuild.setHardware("ranchu");
        // This call returns true although the earlier one returned false, so the result is read
        // from Build on each call and not cached.
        assertTrue(SFMobileSecuritySDK.getInstance().isRunOnEmulator());
        assertTrue(SFUemSDK.getInstance().getSFConfig().isRunOnEmulator());
    }

    @Test
    public void clearApplicationDataClearsTheAppsData() {
        Application application = RuntimeEnvironment.getApplication();
        SFMobileSecuritySDK.getInstance().clearApplicationData(application);
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric's ActivityManager shadow records whether clearApplicationUserData was
        // called.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void virtualIpSkipsTheGivenRoutes() throws Exception {
        assertEquals(new Pair<>("2.3.2.1", 32), VirtualIpSetter.chooseVirtualIp(Collections.emptySet()));

        Set<Pair<String, Integer>> routes = new HashSet<>();
        routes.add(new Pair<>("2.3.2.0", 24));
        routes.add(new Pair<>("2.3.3.1", 32));
        assertEquals(new Pair<>("2.3.3.2", 32), VirtualIpSetter.chooseVirtualIp(routes));

        routes.add(new Pair<>("0.0.0.0", 5));   // everything up to 7.255.255.255
        // Adding this wide route leaves no candidate that chooseVirtualIp accepts, so it throws
        // instead of returning.
        assertThrows(Exception.class, () -> VirtualIpSetter.chooseVirtualIp(routes));
    }
}
