/*
 * Robolectric tests of ZhixinConfigUtile against a local AppServer whose routes (CoreRoutes for
 * chat rights and video, AppConfigRoutes for the app config) stand in for the backend. Every test
 * starts from an empty in-memory rights map, a server reported as version 8.0 and user u1, whose
 * login result turns file upload on. Asynchronous calls report through Result, which records the
 * answer and pumps the main looper until one arrives. Tests then switch the server version, user
 * or login result between calls to show which of these the answers depend on.
 */
package com.rentedex.rongyun.zx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rentedex.cmp.cmpex.CMPErrorCode;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.entity.CMPResultCallback;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;
import com.rentedex.cmp.manager.AppConfingManager;
import com.rentedex.cmp.manager.user.LoginUtile;
import com.rentedex.stub.AppConfigRoutes;
import com.rentedex.stub.AppServer;
import com.rentedex.stub.CoreRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import io.rong.imlib.model.Conversation.ConversationType;

@RunWith(RobolectricTestRunner.class)
public class ZhixinConfigUtileTest {

    /**
     * Started fresh for each test and stopped after it; useServer points the stored ServerInfo at
     * its host and port.
     */
    private AppServer server;

    /** What a callback was given: the value, or the error (failed = true). */
    static class Result<T> extends CMPResultCallback<T> {
        boolean done;
        boolean failed;
        T value;
        CMPErrorCode error;

        @Override
        public void onSuccess(T obj) {
            done = true;
            value = obj;
        }

        @Override
        public void onError(CMPErrorCode errorCode) {
            // Setting done as well as failed lets await stop on an error too; failed alone tells
            // the two outcomes apart.
            done = failed = true;
            error = errorCode;
        }

        /**
         * Polls at most 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
         * round so callbacks posted there can run, then fails with "no answer" if neither callback
         * came.
         */
        Result<T> await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    /** Forgets the rights held in memory, as a new start of the app does. */
    private static void restart() throws Exception {
        // Clears the static zxAuthMap by reflection, so the asserts that follow a restart show
        // which rights outlast the memory map.
        Field cache = ZhixinConfigUtile.class.getDeclaredField("zxAuthMap");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Done first so rights left in the static map by an earlier test cannot answer for this
        // one.
        restart();
        server = AppServer.start();
        // At 8.0 group rights are asked of the server; the 7.0 and 7.1 cases below show older
        // versions are answered without it.
        useServer("8.0");
        // fileUploadEnable "1" lets group SENDFILE count; the "0" login below turns sending off
        // even with the grant.
        login("{\"data\":{\"config\":{\"fileUploadEnable\":\"1\"}}}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void useServer(String version) {
        // Reuses the stored ServerInfo so fields set elsewhere, such as a context path, survive;
        // only ID, scheme, host, port and version are replaced.
        ServerInfo info = ServerInfoManager.getServerInfo() != null ? ServerInfoManager.getServerInfo() : new ServerInfo();
        info.setServerID("s1");
        info.setScheme("http");
        info.setHost(server.host());
        info.setPort(String.valueOf(server.port()));
        info.setServerVersion(version);
        ServerInfoManager.setServerInfo(info);
    }

    private static void login(String loginResult) {
        UserInfo user = new UserInfo();
        user.setUserID("u1");
        // Name and account short name are the two parts the watermark test expects in the mark
        // string.
        user.setUserName("张三");
        user.setAccShortName("总部");
        user.setLoginResult(loginResult);
        CMPUserInfoManager.setUserInfo(user);
    }

    @Test
    public void groupFileRightsComeFromTheServerAndAreKept() throws Exception {
        CoreRoutes.grant(server, "g1", "u1", "SENDFILE");
        CoreRoutes.grant(server, "g2", "u1", "RECEIVEFILE");
        // Before any fetch the synchronous getters know nothing and answer false: they do not
        // fetch by themselves.
        assertFalse(ZhixinConfigUtile.getCanSendFile(ConversationType.GROUP, "g1"));

        // The double-brace subclass passes itself as the callback from its own initializer, so the
        // call starts as the object is built.
        assertTrue(new Result<Boolean>() {{ ZhixinConfigUtile.getZhixinConfig(ConversationType.GROUP, "g1", this); }}.await().value);
        assertTrue(ZhixinConfigUtile.getCanSendFile(ConversationType.GROUP, "g1"));
        assertFalse(ZhixinConfigUtile.getCanReceiveFile(ConversationType.GROUP, "g1"));
        // g2 was never fetched, yet its rights are expected known: one fetch is expected to bring
        // all of the user's group rights.
        assertTrue(ZhixinConfigUtile.getCanReceiveFile4Plugin(ConversationType.GROUP, "g2"));

        restart();
        // After clearing memory the rights are still true, so they must be kept outside zxAuthMap.
        assertTrue(ZhixinConfigUtile.getCanSendFile(ConversationType.GROUP, "g1"));
        assertTrue(ZhixinConfigUtile.getCanReceiveFile(ConversationType.GROUP, "g2"));
        login("{\"data\":{\"config\":{\"fileUploadEnable\":\"0\"}}}");
        assertFalse(ZhixinConfigUtile.getCanSendFile(ConversationType.GROUP, "g1"));

        UserInfo other = new UserInfo();
        other.setUserID("u9");
        CMPUserInfoManager.setUserInfo(other);
        restart();
        // With user u9 the kept rights of u1 no longer apply, so the stored rights are bound to
        // the user.
        assertFalse(ZhixinConfigUtile.getCanReceiveFile(ConversationType.GROUP, "g2"));
    }

    @Test
    public void olderServersPrivateChatsAndRefusedGroups() throws Exception {
        Result<Boolean> refused = new Result<Boolean>() {{ ZhixinConfigUtile.getZhixinConfig(ConversationType.GROUP, "other", this); }}.await();
        assertTrue(refused.failed);
        // A group with no grants is refused by the server with code 500, which reaches the
        // callback.
        assertEquals(500, refused.error.getCode());
        assertFalse(ZhixinConfigUtile.getCanReceiveFile(ConversationType.GROUP, "other"));
        assertFalse(ZhixinConfigUtile.getCanReceiveFile4Plugin(ConversationType.GROUP, "none"));
        // Private chats and a group with an empty ID answer true without asking the server.
        assertTrue(ZhixinConfigUtile.getCanReceiveFile(ConversationType.PRIVATE, "other"));
        assertTrue(ZhixinConfigUtile.getCanReceiveFile(ConversationType.GROUP, ""));

        useServer("7.0");
        assertTrue(ZhixinConfigUtile.getCanReceiveFile(ConversationType.GROUP, "other"));
        Result<Boolean> old = new Result<Boolean>() {{ ZhixinConfigUtile.getZhixinConfig(ConversationType.GROUP, "other", this); }};
        // No await: at 7.0 the callback is expected to have run before getZhixinConfig returns,
        // with true.
        assertTrue(old.done && old.value);
    }

    @Test
    public void httpErrorsAndUnreachableServersReachTheCallerWithTheirCodes() throws Exception {
        ServerInfo info = ServerInfoManager.getServerInfo();
        info.setContextPath("/elsewhere");
        ServerInfoManager.setServerInfo(info);
        CMPErrorCode notFound = new Result<Boolean>() {{ ZhixinConfigUtile.getZhixinConfig(ConversationType.GROUP, "g1", this); }}.await().error;
        assertEquals(404, notFound.getCode());
        // The 404 message carries the request path, showing the context path is put before
        // /rest/m3/.
        assertTrue(notFound.getMessage(), notFound.getMessage().startsWith("no such path: /elsewhere/rest/m3/"));

        server.stop();
        // A stopped server is expected to give code -1009 rather than an HTTP code.
        assertEquals(-1009, new Result<Boolean>() {{ ZhixinConfigUtile.getZhixinConfig(ConversationType.GROUP, "g1", this); }}.await().error.getCode());
    }

    @Test
    public void videoRightsByChatTypeAndServerVersion() throws Exception {
        CoreRoutes.grant(server, "g1", "u2", "VIDEO");
        CoreRoutes.grant(server, "g1", "u1", "VIDEO", "SENDFILE");
        CoreRoutes.grant(server, "g2", "u1", "SENDFILE");
        CoreRoutes.allowPersonalVideo(server, "u3");

        // u1 and u2 both hold VIDEO in g1 and come back in that order; u1's extra SENDFILE grant
        // does not change the list.
        assertEquals(new ArrayList<>(Arrays.asList("u1", "u2")),
                new Result<ArrayList<String>>() {{ ZhixinConfigUtile.getVideoConfig(ConversationType.GROUP, "g1", this); }}.await().value);
        assertTrue(new Result<ArrayList<String>>() {{ ZhixinConfigUtile.getVideoConfig(ConversationType.GROUP, "g2", this); }}.await().failed);
        Result<ArrayList<String>> personal = new Result<ArrayList<String>>() {{ ZhixinConfigUtile.getVideoConfig(ConversationType.PRIVATE, "u3", this); }}.await();
        assertFalse(personal.failed);
        assertTrue(new Result<ArrayList<String>>() {{ ZhixinConfigUtile.getVideoConfig(ConversationType.PRIVATE, "u4", this); }}.await().failed);

        useServer("7.1");
        // At 7.1 video rights fail synchronously, with no await.
        assertTrue(new Result<ArrayList<String>>() {{ ZhixinConfigUtile.getVideoConfig(ConversationType.GROUP, "g1", this); }}.failed);
    }

    @Test
    public void watermarkTextFromTheStoredConfig() throws Exception {
        assertNull(ZhixinConfigUtile.getMarkString());
        // the server's config, as the app fetches and keeps it after a login
        for (String key : new String[]{"materMarkEnable", "materMarkNameEnable", "materMarkDeptEnable"}) {
            AppConfigRoutes.of(server).config.put(key, true);
        }
        // Runs the real after-login path, which fetches the config set above; the loop waits up to
        // 1500 × 20 ms, about 30 seconds, for config, app list and user to come back.
        new LoginUtile(Robolectric.buildActivity(Activity.class).get()).doAfterLogin(null, false, true);
        for (int i = 0; i < 1500 && !(AppConfingManager.configBack && AppConfingManager.applistBack && AppConfingManager.userBack); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        useServer("7.0");
        // At 7.0 the three keys give name and department, each followed by six spaces.
        assertEquals("张三      总部      ", ZhixinConfigUtile.getMarkString());
        useServer("8.0");
        // At 8.0 the same stored config gives no mark, because materMarkZxEnable is also needed.
        assertNull(ZhixinConfigUtile.getMarkString());
        String on = "{\"data\":{\"materMarkEnable\":true,\"materMarkNameEnable\":true,\"materMarkDeptEnable\":true%s}}";
        // The %s slot adds materMarkZxEnable to the same three keys, saved straight under
        // "config_key" where the stored config is read from.
        LocalDataUtile.saveDataForKey("config_key", String.format(on, ",\"materMarkZxEnable\":true"), true, true);
        assertEquals("张三      总部      ", ZhixinConfigUtile.getMarkString());
    }
}
