/*
 * Three authentication outcomes: success, failure, or progress carrying the next SFAuthType to
 * submit.
 */
package com.garsadex.sdk.base;

/**
 * 认证结果回调。onAuthProgress 表示还需要下一步认证（如短信、图形校验码、修改密码）
 */
public interface SFAuthResultListener {

    void onAuthSuccess(SFBaseMessage message);

    void onAuthFailed(SFBaseMessage message);

    void onAuthProgress(SFAuthType nextAuthType, SFBaseMessage message);
}
