/*
 * Immutable record of one launch: the launching package, the reason and the sub-app to return to,
 * all set only by the constructor.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFLaunchReason;
import com.garsadex.sdk.sandbox.masterslave.model.SubAppInfo;

/**
 * 一次拉起的信息：发起方包名、拉起原因、要返回的子应用
 */
public class SFLaunchInfo {
    private final String mPackageName;
    private final SFLaunchReason mLaunchReason;
    private final SubAppInfo mSubAppInfo;

    public SFLaunchInfo(String packageName, SFLaunchReason launchReason, SubAppInfo subAppInfo) {
        mPackageName = packageName;
        mLaunchReason = launchReason;
        mSubAppInfo = subAppInfo;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public SFLaunchReason getLaunchReason() {
        return mLaunchReason;
    }

    public SubAppInfo getSubAppInfo() {
        return mSubAppInfo;
    }

    /**
     * Leaves out the sub-app info and prints the reason's constant name, not its int code.
     */
    @Override
    public String toString() {
        return "SFLaunchInfo{packageName=" + mPackageName + ", launchReason=" + mLaunchReason + "}";
    }
}
