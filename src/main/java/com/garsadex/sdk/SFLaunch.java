/*
 * Starts the host app or a sub-app through the launch entry of the SDK object held by
 * SFSecuritySDKFactory, and hands a launch listener to the manager given at construction. The two
 * launch methods never use that manager. When the factory has no SDK object yet, they log a
 * warning and return false, so initialisation has to happen before any launch.
 */
package com.garsadex.sdk;

import android.app.Activity;
import android.content.Context;

import com.garsadex.sdk.base.SFLaunchReason;
import com.garsadex.sdk.entry.SFLaunchEntry;
import com.garsadex.sdk.entry.SFLaunchInfo;
import com.garsadex.sdk.utils.SFLogN;

public final class SFLaunch {
    private static final String TAG = "SFAppLaunch";
    private final SFMobileSecurityManager mMobileSecurityManager;

    public SFLaunch(SFMobileSecurityManager mgr) {
        mMobileSecurityManager = mgr;

    }

    /**
     * 主应用拉起接口
     */
    public boolean launchHostApp(Activity activity, String hostAppId, SFLaunchReason launchReason) {
        // Looked up on every call rather than at construction, so a launch tried before
        // initialisation returns false and a later one can go ahead with the same SFLaunch object.
        SFSecuritySDK sfSecuritySDK = SFSecuritySDKFactory.getInstance().getSecuritySDK();
        if (sfSecuritySDK == null) {
            SFLogN.warn2(TAG, "launchSubApp failed", "SFSecuritySDK not inited");
            return false;
        }
        sfSecuritySDK.getLaunchEntry().launchHostApp(activity, hostAppId, launchReason);
        // true only means the request was handed to the launch entry, not that the host app
        // actually started.
        return true;
    }

    /**
     * 子应用拉起接口
     * @param info 用来拉起应用的参数信息
     * @return SFSecuritySDK未初始化时返回false，否则返回true。
     */
    public boolean launchSubApp(Context context, SFLaunchInfo info) {

        SFSecuritySDK sfSecuritySDK = SFSecuritySDKFactory.getInstance().getSecuritySDK();
        if (sfSecuritySDK == null) {
            SFLogN.warn2(TAG, "launchSubApp failed", "SFSecuritySDK not inited");
            return false;
        }
        sfSecuritySDK.getLaunchEntry().launchSubApp(context, info);
        return true;

    }

    public void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener appLaunchListener) {
        mMobileSecurityManager.setAppLaunchListener(appLaunchListener);
    }
}
