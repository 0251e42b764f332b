package com.garsadex.sdk.base;

/**
 * 初始化参数的key
 */
public enum SFSDKExtras {
}
