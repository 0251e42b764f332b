/*
 * Checks password login, its failures and logout on the SDK singletons, against a GatewayServer
 * that holds the one account added in setUp. Outcomes arrive as events that the Recorder queues.
 * app.expect waits for the next event, while the malformed-address loop polls the queue directly,
 * because those failures are already queued when the call returns. The logout test registers
 * listeners on the shared SDK, so it clears them before and after. tearDown also removes the
 * Recorder from the native event dispatcher that the first test adds it to.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.atrust.JNIBridge.NativeEventDispatcher;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.entry.SFServerSelector;
import com.garsadex.stub.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SFPasswordAuthTest {
    private GatewayServer gateway;
    private Recorder app;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayServer.start("VPN");
        gateway.addUser("alice", "pw-alice");
        app = Recorder.start();
    }

    @After
    public void tearDown() {
        SFUemSDK.getInstance().setAuthResultListener(null);
        NativeEventDispatcher.getInstance().removeListener(app);
        gateway.stop();
    }

    @Test
    public void passwordLoginIsAuthOkWhileOnline() throws Exception {
        NativeEventDispatcher.getInstance().addListener(app);
        SFMobileSecuritySDK.getInstance().startPasswordAuth(gateway.url(), "alice", "pw-alice");
        // The native online event is awaited before the auth success event.
        app.expect("event onlineStateChanged online");
        app.expect("success");
        assertEquals(SFAuthStatus.AuthStatusAuthOk, SFUemSDK.getInstance().getAuthStatus());
        // Both the server-type query and the password post reach the gateway; contains does not
        // check their order.
        assertTrue(gateway.requests.contains("/por/server_type.csp"));
        assertTrue(gateway.requests.contains("/por/login_psw.csp"));
    }

    @Test
    public void wrongPasswordAndMalformedAddressFail() throws Exception {
        SFMobileSecuritySDK.getInstance().startPasswordAuth(gateway.url(), "alice", "wrong");
        app.expect("failed " + GatewayServer.ERR_BAD_PASSWORD);
        assertEquals(SFAuthStatus.AuthStatusNone, SFUemSDK.getInstance().getAuthStatus());

        // nothing answers there: server selection fails
        SFMobileSecuritySDK.getInstance().startPasswordAuth("http://127.0.0.1:1", "alice", "pw-alice");
        app.expect("failed " + SFServerSelector.ERROR_CONNECT_FAILED);

        // Each address is turned down before any request is made: a non-HTTP scheme, port 0, an
        // empty string, and port 70000, which is above the 65535 limit.
        for (String url : new String[] {"ftp://127.0.0.1", "http://127.0.0.1:0", "", "http://127.0.0.1:70000"}) {
            // The request count is taken before the call; if it is unchanged afterwards, the
            // gateway was never contacted.
            int asked = gateway.requests.size();
            SFMobileSecuritySDK.getInstance().startPasswordAuth(url, "alice", "pw-alice");
            // poll, not expect: the failure must already be queued when startPasswordAuth returns,
            // and the url serves as the assertion message.
            assertEquals(url, "failed 2007", app.events.poll());   // at once, the gateway not asked
            assertEquals(asked, gateway.requests.size());
        }
    }

    @Test
    public void logoutReachesEveryRegisteredListenerOnly() throws Exception {
        LinkedBlockingQueue<String> logouts = new LinkedBlockingQueue<>();
        SFLogoutListener first = (type, msg) -> logouts.add("first " + type);
        SFLogoutListener second = (type, msg) -> logouts.add("second " + type);
        SFLogoutListener gone = (type, msg) -> logouts.add("gone " + type);
        SFUemSDK sdk = SFUemSDK.getInstance();
        // The singleton keeps listeners from earlier tests, so the list is emptied before
        // registering.
        sdk.clearLogoutListeners();
        sdk.registerLogoutListener(first);
        sdk.registerLogoutListener(second);
        sdk.registerLogoutListener(gone);
        // The third listener is unregistered, so only the first two may be called.
        sdk.unregisterLogoutListener(gone);

        app.login(gateway, "alice", "pw-alice");
        assertEquals(1, gateway.sessionCount());
        sdk.logout();
        // Two polls of up to 10 s each; the listeners may be called in either order, so the check
        // searches both strings together.
        String a = logouts.poll(10, TimeUnit.SECONDS);
        String b = logouts.poll(10, TimeUnit.SECONDS);
        assertTrue(a + ", " + b, (a + b).contains("first " + SFLogoutType.LOGOUT_TYPE_USER_ACTIVE)
                && (a + b).contains("second " + SFLogoutType.LOGOUT_TYPE_USER_ACTIVE));
        // Logout also ends the gateway's session and resets the status to None.
        assertEquals(0, gateway.sessionCount());
        assertEquals(SFAuthStatus.AuthStatusNone, sdk.getAuthStatus());

        sdk.clearLogoutListeners();
        app.login(gateway, "alice", "pw-alice");
        sdk.logout();
        // With no listeners registered, nothing arrives within a second.
        assertEquals(null, logouts.poll(1, TimeUnit.SECONDS));
    }
}
