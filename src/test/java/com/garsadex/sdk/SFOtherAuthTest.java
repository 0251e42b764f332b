/*
 * Drives the SDK singletons through the SMS second step and through logins by certificate, phone
 * code, third-party code, organisation code and an unserved auth path, each against a
 * GatewayServer started for the test. Each step calls an SDK entry point and then blocks on
 * app.expect for the matching "success", "failed <code>" or "progress <type>" event, so the calls
 * run strictly in order. tearDown resets the auth listener on the shared singleton and stops the
 * gateway, so the next test starts without a session.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertEquals;

import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.stub.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

/** Secondary auth and the primary auths other than the password, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SFOtherAuthTest {
    private GatewayServer gateway;
    private Recorder app;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayServer.start("VPN");
        app = Recorder.start();
    }

    @After
    public void tearDown() {
        // The SDK instance outlives the test, so its result listener is reset here rather than
        // left over from this test.
        SFUemSDK.getInstance().setAuthResultListener(null);
        gateway.stop();
    }

    @Test
    public void smsSecondStepWithResentCode() throws Exception {
        GatewayServer.Account bob = gateway.addUser("bob", "pw-bob");
        // With secondStep set, the gateway asks for an SMS code after the password, so the
        // password login below ends in progress for the SMS type, not in success.
        bob.secondStep = "SMS";
        SFUemSDK sdk = SFUemSDK.getInstance();
        sdk.startPasswordAuth(gateway.url(), "bob", "pw-bob");
        app.expect("progress " + SFAuthType.AUTH_TYPE_SMS);
        // While the second step is pending, the status stays None rather than AuthOk.
        assertEquals(SFAuthStatus.AuthStatusNone, sdk.getAuthStatus());
        // Kept because the resend below overwrites the account's sentCode; the old value is needed
        // to show that it is refused.
        String firstCode = bob.sentCode;

        sdk.getSFAuth().regetSmsCode((ok, msg) -> app.add("resent " + ok, msg));
        app.expect("resent true");

        // the first code is no longer good once a new one was sent
        sdk.doSecondaryAuth(SFAuthType.AUTH_TYPE_SMS, Collections.singletonMap("svpn_inputsms", firstCode));
        app.expect("failed " + GatewayServer.ERR_BAD_CODE);
        // sentCode now holds the resent code, and this one completes the login.
        sdk.doSecondaryAuth(SFAuthType.AUTH_TYPE_SMS, Collections.singletonMap("svpn_inputsms", bob.sentCode));
        app.expect("success");
        assertEquals(SFAuthStatus.AuthStatusAuthOk, sdk.getAuthStatus());
    }

    @Test
    public void certificatePhoneAndThirdPartyLogins() throws Exception {
        GatewayServer.Account carol = gateway.addUser("carol", "pw-carol");
        File cert = File.createTempFile("carol", ".p12", RuntimeEnvironment.getApplication().getCacheDir());
        // The file's bytes equal the bytes behind the account's Base64 certificate, so only the
        // certificate password decides the next two outcomes.
        Files.write(cert.toPath(), new byte[] {1, 2, 3, 4});
        carol.certificate = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4});
        carol.certPassword = "cert-pw";
        carol.phone = "13800000000";
        carol.thirdPartyCode = "dt-carol";
        SFMobileSecuritySDK sdk = SFMobileSecuritySDK.getInstance();

        // A wrong certificate password fails with the gateway's bad-password code before the right
        // one succeeds.
        sdk.startCertAuth(gateway.url(), cert.getPath(), "wrong");
        app.expect("failed " + GatewayServer.ERR_BAD_PASSWORD);
        sdk.startCertAuth(gateway.url(), cert.getPath(), "cert-pw");
        app.expect("success");

        // The phone login first reports progress for the primary SMS type; the code the gateway
        // sent is then entered through doSecondaryAuth under the sms_code key.
        SFUemSDK.getInstance().startPrimarySmsAuth(gateway.url(), "13800000000");
        app.expect("progress " + SFAuthType.AUTH_TYPE_PRIMARY_SMS);
        sdk.doSecondaryAuth(SFAuthType.AUTH_TYPE_PRIMARY_SMS, Collections.singletonMap("sms_code", carol.sentCode));
        app.expect("success");

        // The code matches the account's thirdPartyCode, and the result's mServerInfo names that
        // account.
        sdk.startThirdAuth(gateway.url(), Collections.singletonMap("dingtalk_code", "dt-carol"));
        app.expect("success");
        assertEquals("carol", app.last.mServerInfo);

        // the organisation-code login goes to the address that last came online
        SFUemSDK.getInstance().getSFAuth().startPrimaryAuth("carol", "pw-carol", "org-1");
        app.expect("success");

        // an auth path the gateway doesn't serve
        SFMobileSecurityManager.getInstance().loginWithAuthPath(gateway.url(), "/por/none.csp", null);
        // An unknown path answers 404, and the failure leaves the status at None.
        app.expect("failed 404");
        assertEquals(SFAuthStatus.AuthStatusNone, sdk.getAuthStatus());
    }
}
