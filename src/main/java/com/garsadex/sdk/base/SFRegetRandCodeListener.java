/*
 * Reports whether fetching a new image code worked, along with its message.
 */
package com.garsadex.sdk.base;

/**
 * 重新获取图形校验码的回调，成功时 message.mServerInfo 是新的校验码
 */
public interface SFRegetRandCodeListener {

    void onRegetRandCode(boolean success, SFBaseMessage message);
}
