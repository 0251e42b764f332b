/*
 * Gives access to SDK settings and device checks by forwarding each call to the
 * SFMobileSecurityManager supplied at construction. getOptions and setOptions are synchronized on
 * this SFConfig object, so they only exclude each other among callers that share the same
 * instance.
 */
package com.garsadex.sdk;

import android.content.Context;

import com.garsadex.sdk.base.SFSDKOptions;

public final class SFConfig {
    private final SFMobileSecurityManager mMobileSecurityManager;

    public SFConfig(SFMobileSecurityManager mgr) {
        mMobileSecurityManager = mgr;
    }

    public synchronized String getOptions(SFSDKOptions option) {
        return mMobileSecurityManager.getOption(option);
    }

    public boolean isDeviceRooted() {
        return !mMobileSecurityManager.isSecureEnvironment();
    }


    public boolean isKeyguardSecure(Context context) {
        return mMobileSecurityManager.isKeyguardSecure(context);
    }

    public boolean isRunOnEmulator() {
        return mMobileSecurityManager.isRunOnEmulator();
    }

    public synchronized void setOptions(SFSDKOptions options, String value) {
        mMobileSecurityManager.setOption(options, value);
    }

}
