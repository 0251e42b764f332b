/*
 * Reports a line-selection failure message, or else the chosen line address.
 */
package com.garsadex.sdk.base;

/**
 * 选线结果回调
 */
public interface SFLineResultListener {

    void onSelectLineFailed(SFBaseMessage message);

    void onSelectLineSuccess(String lineAddress);
}
