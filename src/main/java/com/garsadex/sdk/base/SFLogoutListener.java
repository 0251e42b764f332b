/*
 * Registered through SFSecuritySDK, which passes it to native code.
 */
package com.garsadex.sdk.base;

/**
 * 注销回调（单方法接口，可写成lambda）
 */
public interface SFLogoutListener {

    void onLogout(SFLogoutType logoutType, SFBaseMessage message);
}
