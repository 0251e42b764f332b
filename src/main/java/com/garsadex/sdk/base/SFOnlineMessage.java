/*
 * Adds no fields; only its type sets online failures apart from other messages.
 */
package com.garsadex.sdk.base;

/**
 * 上线失败消息
 */
public class SFOnlineMessage extends SFBaseMessage {

    public SFOnlineMessage(long errCode, String errStr, String serverInfo) {
        super(errCode, errStr, serverInfo);
    }
}
