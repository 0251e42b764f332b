/*
 * Sends a map of strings to one sub-app as a JSON string inside a broadcast, under the same extra
 * key that MasterSlaveModeManager reads.
 */
package com.garsadex.sdk.storageipc;

import android.content.Context;
import android.content.Intent;

import com.garsadex.sdk.utils.SFLogN;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 主应用与子应用之间的数据同步
 */
public class RemoteSyncManager {
    private static final String TAG = "RemoteSyncManager";
    public static final String ACTION_SYNC_DATA = "com.garsadex.sdk.action.sync_all_data";
    public static final String EXTRA_SYNC_DATA = "com.garsadex.easyapp.extra_all_shared_data";

    public static String mapToJsonStr(Map<String, String> map) {
        // Each entry becomes a JSON string member, so {a=1} yields {"a":"1"}.
        return new JSONObject(map).toString();
    }

    /**
     * 以广播把数据发给子应用，发送失败返回false
     */
    public static boolean pushAllDataToSubApp(Context context, String packageName, HashMap<String, String> data) {
        try {
            Intent intent = new Intent(ACTION_SYNC_DATA);
            // setPackage limits delivery to receivers in that package. A true result only means
            // sendBroadcast returned, since the broadcast is delivered asynchronously.
            intent.setPackage(packageName);
            intent.putExtra(EXTRA_SYNC_DATA, mapToJsonStr(data));
            context.sendBroadcast(intent);
            return true;
        } catch (RuntimeException e) {
            SFLogN.warn(TAG, "pushAllDataToSubApp failed: " + packageName, e);
            return false;
        }
    }
}
