package com.rentedex.cmp.m3_base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TODOScreenUtilTest {

    static ServerInfo useServer(String id, String version) {
        ServerInfo info = new ServerInfo();
        info.setServerID(id);
        info.setScheme("http");
        info.setHost("127.0.0.1");
        info.setPort("1");
        info.setServerVersion(version);
        ServerInfoManager.setServerInfo(info);
        return info;
    }

    @Test
    public void storesTheSizeAndAllowsPreInitOnAPhoneOfARecentServer() throws Exception {
        // Even on 8.1SP2, no stored size means no pre-init. After 1080 and 1920 are saved as
        // strings in a one-element array, both read back as ints and pre-init is allowed.
        useServer("s1", "8.1SP2");
        assertFalse(TODOScreenUtil.isCanPreInit(RuntimeEnvironment.getApplication()));

        TODOScreenUtil.saveScreenInfo(new JSONArray("[{\"width\":\"1080\",\"height\":\"1920\"}]"));

        assertEquals(1080, TODOScreenUtil.getScreenInfoWidth());
        assertEquals(1920, TODOScreenUtil.getScreenInfoHeight());
        assertTrue(TODOScreenUtil.isCanPreInit(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void badSizesKeepTheStoredOneAndOtherServersKeepTheirOwn() throws Exception {
        useServer("s1", "9.0");
        TODOScreenUtil.saveScreenInfo(new JSONArray("[{\"width\":\"800\",\"height\":\"600\"}]"));
        // Each of these leaves the stored width of 800 in place: a zero width, a width that is not
        // a number, a missing width and an empty array.
        for (String bad : new String[]{"[{\"width\":\"0\",\"height\":\"5\"}]", "[{\"width\":\"abc\",\"height\":\"5\"}]",
                "[{\"height\":\"5\"}]", "[]"}) {
            TODOScreenUtil.saveScreenInfo(new JSONArray(bad));
        }
        assertEquals(800, TODOScreenUtil.getScreenInfoWidth());

        // Sizes are kept per server id, so s2 reads width 0 and gets no pre-init.
        useServer("s2", "9.0");
        assertEquals(0, TODOScreenUtil.getScreenInfoWidth());
        assertFalse(TODOScreenUtil.isCanPreInit(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void noPreInitOnAPadOrAnOlderServer() throws Exception {
        // 8.1SP1 gets no pre-init even with a size stored, while 8.2 gets it for the same server.
        // Adding the large screen qualifier turns it off again.
        useServer("s1", "8.1SP1");
        TODOScreenUtil.saveScreenInfo(new JSONArray("[{\"width\":\"800\",\"height\":\"600\"}]"));
        assertFalse(TODOScreenUtil.isCanPreInit(RuntimeEnvironment.getApplication()));

        useServer("s1", "8.2");
        assertTrue(TODOScreenUtil.isCanPreInit(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("+large");
        assertFalse(TODOScreenUtil.isCanPreInit(RuntimeEnvironment.getApplication()));
    }
}
