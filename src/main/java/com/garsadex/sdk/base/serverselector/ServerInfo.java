/*
 * Mutable pair that SFServerSelector fills with the detected type and the URL the caller gave.
 */
package com.garsadex.sdk.base.serverselector;

import com.garsadex.sdk.base.SFSDKType;

/**
 * 服务器选择的结果：服务器类型和用于选线的地址
 */
public class ServerInfo {
    public SFSDKType type;
    public String inputUrl;

    public ServerInfo(SFSDKType type, String inputUrl) {
        this.type = type;
        this.inputUrl = inputUrl;
    }
}
