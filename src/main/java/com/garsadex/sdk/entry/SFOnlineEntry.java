/*
 * Asks native code for the online state through the pointer given at construction and maps the int
 * with SFOnlineState.valueOfInt.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.base.SFOnlineState;

/**
 * 在线状态查询
 */
public class SFOnlineEntry {
    private final long mNativePtr;

    public SFOnlineEntry(long nativePtr) {
        mNativePtr = nativePtr;
    }

    private native int queryStateNative(long nativePtr);

    public SFOnlineState queryState() {
        return SFOnlineState.valueOfInt(queryStateNative(mNativePtr));
    }
}
