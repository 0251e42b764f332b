/*
 * Wraps a native handle for line selection, passing it to native start and cancel calls that are
 * synchronized on the instance so they never overlap.
 */
package com.garsadex.sdk.entry;

import android.text.TextUtils;

public class SFLineEntry {
    private final long mNativePtr;

    public SFLineEntry(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private void ensureNativePtr() {
        // A zero handle means the native side was never set up, so every public call fails before
        // reaching native code.
        if (mNativePtr == 0) {
            throw new RuntimeException("native\u5f15\u7528\u4e3a\u7a7a! \u53ef\u80fd\u539f\u56e0\n1.\u60a8\u672a\u521d\u59cb\u5316(\u8bf7\u521d\u59cb\u5316)\n2.\u521d\u59cb\u5316\u5931\u8d25(\u68c0\u67e5\u521d\u59cb\u5316\u65f6\u4f20\u5165\u53c2\u6570\u662f\u5426\u6b63\u786e)");
        }
    }

    private native void startSelectLineNative(long nativePtr, String url);

    private native void cancelNative(long nativePtr);

    /**
     * 开始选线
     * @param url 选线使用的地址
     */
    public synchronized void startSelectLine(String url) {
        ensureNativePtr();

        // Empty or null URLs are rejected before any native call.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url不合法！");
        }

        startSelectLineNative(mNativePtr, url);
    }

    /**
     * 取消选线
     */
    public synchronized void cancel() {
        ensureNativePtr();

        cancelNative(mNativePtr);
    }
}
