/*
 * Launch reasons with fixed codes 1 to 5 that are sent with the launch data. The other app
 * receives these numbers, not the constant order.
 */
package com.garsadex.sdk.base;

/**
 * 主应用与子应用互相拉起的原因，intValue 随拉起数据一起传给对方
 */
public enum SFLaunchReason {
    Launch_HOSTAPP_AUTH_AUTHORIZATION(1),   // 子应用拉起主应用进行认证授权
    Launch_HOSTAPP_APPLOCK_AUTHORIZATION(2), // 子应用拉起主应用进行应用锁授权
    Launch_SUBAPP_ACTIVE(3),                 // 主应用主动拉起子应用
    Launch_SUBAPP_AUTH_BACK(4),              // 认证授权后返回子应用
    Launch_SUBAPP_APPLOCK_BACK(5);           // 应用锁授权后返回子应用

    private final int mValue;

    SFLaunchReason(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }
}
