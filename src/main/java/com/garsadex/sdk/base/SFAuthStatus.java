/*
 * Order matters here: native 0 means AuthStatusNone and 1 means AuthStatusAuthOk.
 */
package com.garsadex.sdk.base;

/**
 * 认证状态；native返回的值是这里的序号
 */
public enum SFAuthStatus {
    AuthStatusNone,
    AuthStatusAuthOk
}
