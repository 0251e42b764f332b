/*
 * Reads the last input URL and the last server type from SPUtil, each defaulting to an empty
 * string and turned into text with String.valueOf. Returns what RemoteSyncManager.mapToJsonStr
 * makes of that two-entry map.
 */
package com.garsadex.sdk.entry;

import android.java.com.sangfor.sdk.utils.SPUtil;

import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.storageipc.RemoteSyncManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 主应用同步给子应用的数据：上次成功接入的地址和服务器类型
 */
public class SFDataSyncEntry {

    public String getCompleteData() {
        Map<String, String> data = new HashMap<>();
        data.put(SFConstants.SP_LAST_SERVER_INPUT_URL, String.valueOf(SPUtil.get(SFConstants.SP_LAST_SERVER_INPUT_URL, "")));
        data.put(SFConstants.SP_LAST_SERVER_TYPE_KEY, String.valueOf(SPUtil.get(SFConstants.SP_LAST_SERVER_TYPE_KEY, "")));
        return RemoteSyncManager.mapToJsonStr(data);
    }
}
