/*
 * Checks that DeviceIdCacheManager keeps device ids in its shared preferences in a form different
 * from the plain value, and that a fresh instance returns the saved values instead of the system's
 * current ones. Two managers are built through the private constructor to stand for two processes
 * sharing one preferences file. Each one needs init before getCachedConf, which throws otherwise.
 */
package com.garsadex.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdCacheManagerTest {

    /** A manager as a new process gets it (getInstance is one per process). */
    private static DeviceIdCacheManager newManager() throws Exception {
        // Reflection bypasses getInstance, so each call gives a separate instance.
        Constructor<DeviceIdCacheManager> ctor = DeviceIdCacheManager.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    @Test
    public void deviceIdsAreStoredEncryptedAndReadBackByANewInstance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        DeviceIdCacheManager first = newManager();
        // Reading a cached value before init throws.
        assertThrows(RuntimeException.class, () -> first.getCachedConf(DeviceIdCacheManager.CONF_KEY_UUID));

        first.init(app);
        String uuid = first.getAndSaveCache(DeviceIdCacheManager.CONF_KEY_UUID);
        assertEquals("a1b2c3d4", first.getAndSaveCache(DeviceIdCacheManager.CONF_KEY_ANDROID_ID));

        String stored = app.getSharedPreferences("com.garsadex.prefs.device", Context.MODE_PRIVATE)
                .getString(DeviceIdCacheManager.CONF_KEY_ANDROID_ID, "");
        // The stored value is non-empty and differs from the plain id, so the id is not kept as
        // written.
        assertFalse(stored.isEmpty());
        assertNotEquals("a1b2c3d4", stored);

        // the next process reads them back, even when the system's value changed meanwhile
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff");
        DeviceIdCacheManager second = newManager();
        second.init(app);
        // The uuid is not generated again: the one the first instance saved comes back.
        assertEquals(uuid, second.getCachedConf(DeviceIdCacheManager.CONF_KEY_UUID));
        assertEquals("a1b2c3d4", second.getAndSaveCache(DeviceIdCacheManager.CONF_KEY_ANDROID_ID));
    }
}
