/*
 * setSpaConfig calls it synchronously with the JSON validation result.
 */
package com.garsadex.sdk.base;

/**
 * 设置spa配置的结果回调
 */
public interface SFSetSpaConfigListener {

    void onSetSpaConfig(boolean success);
}
