/*
 * Wraps a native secondary-authentication object, addressed by a long handle, behind synchronized
 * Java methods. Each public method except destory() first checks that the handle is non-zero, then
 * forwards the handle and its arguments to the matching native method. Listener objects are handed
 * over as plain Object references. destory() releases the native object and zeroes the handle,
 * after which every other public method throws. Because all public methods lock the same instance,
 * destory() cannot run while another call is using the handle.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFAuthMode;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;

import java.util.HashMap;

/**
 * 企业应用管理二次认证
 */
public class SFSecondaryAuthEntry {
    /**
     * Handle of the native instance. Zero means it was never set, creation failed, or destory()
     * has already released it. It is not final because destory() resets it.
     */
    private long mNativePtr;

    /******************************************************************************************************
     ***************************************以下是JNI-Native方法*********************************************
     ****************************************************************************************************/
    public SFSecondaryAuthEntry(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Guards every forwarding method except the release: a zero handle raises a RuntimeException
     * before native code is reached.
     */
    private void ensureNativePtr() {
        if (mNativePtr == 0) {
            throw new RuntimeException("native引用为空! 可能原因\n"
                    + "1.您未初始化(请初始化)\n"
                    + "2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }

    private native void cancelNative(long nativePtr);

    private native void destoryInstanceNative(long nativePtr);

    private native boolean doSecondaryAuthNative(long nativePtr, int authType, HashMap<String, String> loginParams, int authMode);

    private native void reGetRandCodeNative(long nativePtr, Object regetRandCodeListener);

    private native void reGetSmsCodeNative(long nativePtr, Object regetSmsListener);

    private native void setAuthResultListenerNative(long nativePtr, Object authResultListener);


    /******************************************************************************************************
     ***************************************以下是封装函数***************************************************
     ****************************************************************************************************/

    /**
     * 取消当前正在进行的二次认证流程
     */
    public synchronized void cancel() {
        // After destory() this throws rather than sending a zero handle to cancelNative.
        ensureNativePtr();
        cancelNative(mNativePtr);
    }

    /**
     * 删除本地的SFSecondaryAuthEntry对象实例
     */
    public synchronized void destory() {
        // Repeated calls do nothing after the first, because the handle is zeroed once the native
        // instance is released. Later calls to any other method then fail in ensureNativePtr().
        if (mNativePtr != 0) {
            destoryInstanceNative(mNativePtr);
            mNativePtr = 0;
        }
    }

    /**
     * doSecondaryAuth 做一次二次认证
     *
     * @param authType         [in] 认证类型（二次认证类型）
     * @param userInfoMap      [in] 认证信息（二次认证用户信息）
     * @param authMode         [in] 认证方式
     * @return native接口的返回值
     */
    public synchronized boolean doSecondaryAuth(SFAuthType authType, HashMap<String, String> userInfoMap, SFAuthMode authMode) {
        ensureNativePtr();
        // authType and authMode must be non-null, since their intValue() codes are what
        // the native side receives. The native boolean is returned unchanged.
        return doSecondaryAuthNative(mNativePtr, authType.intValue(), userInfoMap, authMode.intValue());
    }

    /**
     * reGetRandCode 重新获取验证码
     *
     * @param listener [in] SFRegetRandCodeListener
     */
    public synchronized void reGetRandCode(SFRegetRandCodeListener listener) {
        ensureNativePtr();
        reGetRandCodeNative(mNativePtr, listener);
    }

    /**
     * reGetSmsCode 重新获取短信验证码
     *
     * @param listener [in] SFRegetSmsListener
     */
    public synchronized void reGetSmsCode(SFRegetSmsListener listener) {
        ensureNativePtr();
        reGetSmsCodeNative(mNativePtr, listener);
    }

    /**
     * 设置认证结果监听器
     *
     * @param authResultListener [in] SFAuthResultListener
     */
    public synchronized void setAuthResultListener(SFAuthResultListener authResultListener) {
        ensureNativePtr();
        setAuthResultListenerNative(mNativePtr, authResultListener);
    }
}
