/*
 * Public mutable fields set by the constructor. toString uses the runtime class's simple name, so
 * an SFOnlineMessage prints as SFOnlineMessage{...}.
 */
package com.garsadex.sdk.base;

/**
 * 回调消息：错误码（0为成功）、错误信息、服务端返回的附加信息
 */
public class SFBaseMessage {
    public long mErrCode;
    public String mErrStr;
    public String mServerInfo;

    public SFBaseMessage(long errCode, String errStr, String serverInfo) {
        mErrCode = errCode;
        mErrStr = errStr;
        mServerInfo = serverInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{errCode=" + mErrCode + ", errStr=" + mErrStr
                + ", serverInfo=" + mServerInfo + "}";
    }
}
