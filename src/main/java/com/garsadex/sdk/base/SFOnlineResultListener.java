/*
 * Success gets a base message; failure gets an SFOnlineMessage.
 */
package com.garsadex.sdk.base;

/**
 * 上线结果回调
 */
public interface SFOnlineResultListener {

    void onOnlineSuccess(SFBaseMessage message);

    void onOnlineFailed(SFOnlineMessage message);
}
