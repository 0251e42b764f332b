/*
 * Notified with a message when the secure tunnel exits.
 */
package com.garsadex.sdk.base;

/**
 * 安全通道退出回调
 */
public interface SFTunnelExitListener {

    void onTunnelExit(SFBaseMessage message);
}
