/*
 * Authentication types with explicit int codes for native code, so reordering constants does not
 * change what is sent.
 */
package com.garsadex.sdk.base;

/**
 * 认证类型，intValue 是传给native的值
 */
public enum SFAuthType {
    AUTH_TYPE_UNKNOWN(-1),
    AUTH_TYPE_CERTIFICATE(0),
    AUTH_TYPE_PASSWORD(1),
    AUTH_TYPE_SMS(2),
    AUTH_TYPE_RAND(3),
    AUTH_TYPE_RENEW_PASSWORD(4),
    AUTH_TYPE_PRIMARY_SMS_PRE(5),
    AUTH_TYPE_PRIMARY_SMS(6);

    private final int mValue;

    SFAuthType(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Linear scan over values; an unmatched code such as 9 falls back to AUTH_TYPE_UNKNOWN.
     */
    public static SFAuthType valueOfInt(int value) {
        for (SFAuthType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return AUTH_TYPE_UNKNOWN;
    }
}
