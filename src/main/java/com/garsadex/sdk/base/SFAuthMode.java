/*
 * Authentication modes with explicit codes for native code, so reordering constants leaves the
 * sent values unchanged.
 */
package com.garsadex.sdk.base;

/**
 * 认证模式，intValue 是传给native的值
 */
public enum SFAuthMode {
    Unknown(-1),
    LoginAuth(0),
    PrimarySmsAuth(1);

    private final int mValue;

    SFAuthMode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }
}
