/*
 * Holds the config and policy JSON objects the server sends, in one lazily created shared
 * instance. An update replaces the stored object only when the text parses, and the methods are
 * synchronized so a reader never sees a half-made swap.
 */
package com.garsadex.sdk.internal.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存服务端下发的SDP配置和策略（JSON）
 */
public class SdpConfigManager {
    private static final String KEY_NETWORK_CHECKED = "networkChecked";

    /**
     * Starts empty, so reads made before any update get their defaults. An update replaces the
     * whole object rather than merging keys.
     */
    private JSONObject mConfig = new JSONObject();
    private JSONObject mPolicy = new JSONObject();

    private SdpConfigManager() {
    }

    private static final class Holder {
        private static final SdpConfigManager INSTANCE = new SdpConfigManager();
    }

    public static SdpConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Any JSONException or NullPointerException thrown while parsing, as for malformed or null
     * text, gives false.
     */
    public static boolean isJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public synchronized boolean updateConfig(String config) {
        // Text that fails the check returns false and leaves the previous config in place.
        if (!isJson(config)) {
            return false;
        }
        try {
            mConfig = new JSONObject(config);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public synchronized boolean updatePolicy(String policy) {
        if (!isJson(policy)) {
            return false;
        }
        try {
            mPolicy = new JSONObject(policy);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * 配置中的 networkChecked 开关
     */
    public synchronized boolean isNetworkChecked() {
        return mConfig.optBoolean(KEY_NETWORK_CHECKED, false);
    }
}
