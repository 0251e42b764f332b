/*
 * Keeps a single process-wide SFSecuritySDK reference inside a lazily built singleton, so code can
 * replace it with updateSecuritySDK, which also logs the change, and read it back later.
 */
package com.garsadex.sdk;

import com.garsadex.sdk.utils.SFLogN;

public class SFSecuritySDKFactory {
    private static final String TAG = "SFSecuritySDKFactory";
    /**
     * Stays null until updateSecuritySDK is first called, and getSecuritySDK returns it as is.
     */
    private SFSecuritySDK mSecuritySDK;

    public static SFSecuritySDKFactory getInstance(){
        return SingletonHolder.instance;
    }

    public SFSecuritySDK getSecuritySDK() {
        return mSecuritySDK;
    }

    public void updateSecuritySDK(SFSecuritySDK sdk){
        mSecuritySDK = sdk;
        SFLogN.info(TAG,"update SecuritySDK");
    }

    private SFSecuritySDKFactory(){
    }

    private static final class SingletonHolder {
        private static final SFSecuritySDKFactory instance = new SFSecuritySDKFactory();
    }
}
