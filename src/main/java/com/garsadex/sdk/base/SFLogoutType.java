/*
 * Holds only one logout cause: a logout the user started.
 */
package com.garsadex.sdk.base;

/**
 * 注销原因
 */
public enum SFLogoutType {
    LOGOUT_TYPE_USER_ACTIVE // 用户主动注销
}
