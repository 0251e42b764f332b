/*
 * Forwards start, stop and listener registration for a native secure-tunnel object, identified by
 * a long handle, through synchronized wrappers. Every public method checks the handle first and
 * throws if it is zero, then passes the handle to the matching native method. The handle is fixed
 * at construction and there is no release method here, so an instance built with zero stays
 * unusable.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFTunnelExitListener;
import com.garsadex.sdk.base.interval.TunnelStatusListener;

/**
 * 安全通道相关接口
 */
public class SFTunnelEntry {
    /**
     * Final, so a zero value given to the constructor can never be corrected later; only a new
     * instance with a valid handle works.
     */
    private final long mNativePtr;

    /******************************************************************************************************
     ***************************************以下是JNI-Native方法*********************************************
     ****************************************************************************************************/
    /**
     * SFTunnelEntry构造函数
     *
     * @param nativePtr native对象的地址
     */
    public SFTunnelEntry(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Throws before any native call when the handle is zero, so no forwarding method passes a zero
     * handle to native code.
     */
    private void ensureNativePtr() {
        if (mNativePtr == 0) {
            throw new RuntimeException("native引用为空! 可能原因\n"
                    + "1.您未初始化(请初始化)\n"
                    + "2.初始化失败(检查初始化时传入参数是否正确)");
        }
    }

    private native void setTunnelControlListenerNative(long nativePtr, Object listener);

    private native void setTunnelListenerNative(long nativePtr, Object listener);

    private native void setTunnelExitListenerNative(long nativePtr, Object listener);

    private native void startTunnelNative(long nativePtr);

    private native void stopTunnelNative(long nativePtr);

    /******************************************************************************************************
     **************************************** 以下是封装函数 ***********************************************
     ****************************************************************************************************/

    /**
     * 设置安全通道退出回调接口
     *
     * @param tunnelExitListener [in] 安全通道退出回调接口
     */
    public synchronized void setTunnelExitListener(SFTunnelExitListener tunnelExitListener) {
        ensureNativePtr();
        setTunnelExitListenerNative(mNativePtr, tunnelExitListener);
    }

    /**
     * 设置安全通道的状态监听器
     *
     * @param sfTunnelStateListener [in] 安全通道的状态监听器
     */
    public synchronized void setTunnelStateListener(TunnelStatusListener sfTunnelStateListener) {
        // Registration goes through setTunnelListenerNative, a different native method from the
        // one setTunnelExitListener() uses.
        ensureNativePtr();
        setTunnelListenerNative(mNativePtr, sfTunnelStateListener);
    }

    /**
     * 启动安全通道
     */
    public synchronized void startTunnel() {
        // Synchronized on the same instance as stopTunnel(), so a start and a stop on one object
        // never overlap on the Java side.
        ensureNativePtr();
        startTunnelNative(mNativePtr);
    }

    /**
     * 停止安全通道
     */
    public synchronized void stopTunnel() {
        ensureNativePtr();
        stopTunnelNative(mNativePtr);
    }

}
