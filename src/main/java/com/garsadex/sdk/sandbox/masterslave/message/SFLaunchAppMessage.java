/*
 * Wraps an SFLaunchInfo as a base message. The base fields get 0 and empty strings, and the
 * payload is read through getLaunchInfo.
 */
package com.garsadex.sdk.sandbox.masterslave.message;

import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.entry.SFLaunchInfo;

/**
 * 拉起应用事件的消息
 */
public class SFLaunchAppMessage extends SFBaseMessage {
    private final SFLaunchInfo mLaunchInfo;

    public SFLaunchAppMessage(SFLaunchInfo launchInfo) {
        super(0, "", "");
        mLaunchInfo = launchInfo;
    }

    public SFLaunchInfo getLaunchInfo() {
        return mLaunchInfo;
    }
}
