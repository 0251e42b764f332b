/*
 * Reports whether resending the SMS code worked, along with its message.
 */
package com.garsadex.sdk.base;

/**
 * 重新发送短信验证码的回调
 */
public interface SFRegetSmsListener {

    void onRegetSmsCode(boolean success, SFBaseMessage message);
}
