/*
 * Callback for a Mokey operation: a result string on success, or an error code and message on
 * failure.
 */
package com.rentedex.cmp.ui.mokey;

/** 魔盾操作的结果。 */
public interface MokeyCallBack {
    void onSuccess(String result);

    void onError(int errorCode, String errorMessage);
}
