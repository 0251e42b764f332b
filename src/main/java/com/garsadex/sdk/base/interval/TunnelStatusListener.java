/*
 * Receives the tunnel status as a bare int rather than an enum.
 */
package com.garsadex.sdk.base.interval;

/**
 * 安全通道状态回调，status: 1 运行中，0 已停止
 */
public interface TunnelStatusListener {

    void onTunnelStatusChanged(int status);
}
