/*
 * Forwards authentication requests to the SFMobileSecurityManager given at construction:
 * re-fetching codes through listeners, certificate login, primary login with user name, password
 * and orgCode, and third-party login with a URL and parameter map. It keeps no state besides that
 * manager reference, so every outcome comes from the manager or the listeners.
 */
package com.garsadex.sdk;

import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;

import java.util.Map;

public final class SFAuth {
    private final SFMobileSecurityManager mMobileSecurityManager;

    public SFAuth(SFMobileSecurityManager mgr) {
        mMobileSecurityManager = mgr;
    }

    public void regetRandCode(SFRegetRandCodeListener listener) {
        mMobileSecurityManager.regetRandCode(listener);
    }

    public void regetSmsCode(SFRegetSmsListener listener) {
        mMobileSecurityManager.regetSmsCode(listener);
    }

    public void startCertAuth(String serverUrl, String certPath, String certPwd) {
        mMobileSecurityManager.loginWithCertificate(serverUrl, certPath, certPwd);
    }

    public void startPrimaryAuth(String username, String password, String orgCode) {
        mMobileSecurityManager.loginWithUserContent(username, password, orgCode);
    }

    public void startThirdAuth(String serverUrl, Map<String, String> authParams) {
        mMobileSecurityManager.loginWithDingtalk(serverUrl, authParams);
    }
}
