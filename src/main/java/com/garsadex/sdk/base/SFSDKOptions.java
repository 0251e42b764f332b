package com.garsadex.sdk.base;

/**
 * sdk属性的key
 */
public enum SFSDKOptions {
}
