/*
 * Mode passed to loadSDK and initSDK; only a VPN mode exists.
 */
package com.garsadex.sdk.base;

/**
 * sdk运行模式
 */
public enum SFSDKMode {
    MODE_VPN
}
