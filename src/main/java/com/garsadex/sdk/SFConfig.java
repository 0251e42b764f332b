package com.garsadex.sdk;

import android.content.Context;

import com.garsadex.sdk.base.SFSDKOptions;

public final class SFConfig {
    private final SFMobileSecurityManager mMobileSecuritySDK;

    public SFConfig(SFMobileSecurityManager mgr) {
        mMobileSecuritySDK = mgr;
    }

    /**
     * This lock is the SFConfig object's own monitor, so it does not serialize against calls made
     * through SFMobileSecuritySDK or another SFConfig.
     */
    public synchronized String getOptions(SFSDKOptions option) {
        return mMobileSecuritySDK.getOption(option);
    }

    public boolean isDeviceRooted() {
        return !mMobileSecuritySDK.isSecureEnvironment();
    }


    public boolean isKeyguardSecure(Context context) {
        return mMobileSecuritySDK.isKeyguardSecure2(context);
    }

    public boolean isRunOnEmulator() {
        return mMobileSecuritySDK.isRunOnEmulator();
    }

    public synchronized void setOptions(SFSDKOptions options, String value) {
        mMobileSecuritySDK.setOption(options, value);
    }

}
