/*
 * Holds one native object pointer and starts primary authentication itself. It forwards secondary
 * auth, code refetches, the result listener, cancel and destroy to an SFSecondaryAuthEntry built
 * on the same pointer. Both startPrimaryAuth overloads end in one native call, which learns the
 * mode from whether authType or authPath is set. Each caller map is copied into a fresh HashMap
 * first, and null becomes an empty map.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFAuthMode;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 主认证入口；二次认证、重新获取验证码、认证监听交给同一个native对象的 SFSecondaryAuthEntry
 */
public class SFAuthEntry {
    private final long mNativePtr;
    private final SFSecondaryAuthEntry mSecondaryAuthEntry;

    public SFAuthEntry(long nativePtr) {
        mNativePtr = nativePtr;
        mSecondaryAuthEntry = new SFSecondaryAuthEntry(nativePtr);
    }

    /**
     * 按认证类型（authPath为null）或按认证路径（authType为AUTH_TYPE_UNKNOWN）发起主认证
     */
    private native void startPrimaryAuthNative(long nativePtr, String url, int authType, String authPath,
                                               HashMap<String, String> authParams, int authMode);

    /**
     * @return SFAuthStatus 的序号
     */
    private native int getAuthStatusNative(long nativePtr);

    public void startPrimaryAuth(String url, SFAuthType authType, Map<String, String> authParams, SFAuthMode authMode) {
        // Type mode sends the type's own code, e.g. AUTH_TYPE_SMS as 2, with a null path.
        startPrimaryAuthNative(mNativePtr, url, authType.intValue(), null, toHashMap(authParams), authMode.intValue());
    }

    public void startPrimaryAuth(String url, String authPath, Map<String, String> authParams, SFAuthMode authMode) {
        // Path mode is marked by AUTH_TYPE_UNKNOWN, whose code is -1.
        startPrimaryAuthNative(mNativePtr, url, SFAuthType.AUTH_TYPE_UNKNOWN.intValue(), authPath,
                toHashMap(authParams), authMode.intValue());
    }

    public void doSecondaryAuth(SFAuthType authType, Map<String, String> authParams, SFAuthMode authMode) {
        mSecondaryAuthEntry.doSecondaryAuth(authType, toHashMap(authParams), authMode);
    }

    public SFAuthStatus getAuthStatus() {
        // The native int indexes the enum: 0 gives AuthStatusNone, 1 gives AuthStatusAuthOk, and
        // any other value throws ArrayIndexOutOfBoundsException.
        return SFAuthStatus.values()[getAuthStatusNative(mNativePtr)];
    }

    public void reGetSmsCode(SFRegetSmsListener listener) {
        mSecondaryAuthEntry.reGetSmsCode(listener);
    }

    public void reGetRandCode(SFRegetRandCodeListener listener) {
        mSecondaryAuthEntry.reGetRandCode(listener);
    }

    public void setAuthResultListener(SFAuthResultListener listener) {
        mSecondaryAuthEntry.setAuthResultListener(listener);
    }

    public void cancel() {
        mSecondaryAuthEntry.cancel();
    }

    /**
     * 销毁native对象
     */
    public void destroy() {
        mSecondaryAuthEntry.destory();
    }

    private static HashMap<String, String> toHashMap(Map<String, String> map) {
        // The copy gives native code a HashMap that later changes to the caller's map do not
        // reach.
        return map == null ? new HashMap<String, String>() : new HashMap<>(map);
    }
}
