/*
 * Sent to native code as the ordinal: UNKNOWN 0, SDP 1, VPN 2.
 */
package com.garsadex.sdk.base;

/**
 * 服务器类型
 */
public enum SFSDKType {
    SDK_TYPE_UNKNOWN,
    SDK_TYPE_SDP,
    SDK_TYPE_VPN
}
