/*
 * Stateless pass-through to the SdpConfigManager singleton; each result comes straight from that
 * manager.
 */
package com.garsadex.sdk.entry;

import com.garsadex.sdk.internal.config.SdpConfigManager;

/**
 * 沙箱配置与策略的更新入口，配置和策略都是JSON
 */
public class SFSandboxEntry {

    public boolean updateConfig(String config) {
        return SdpConfigManager.getInstance().updateConfig(config);
    }

    public boolean updatePolicy(String policy) {
        return SdpConfigManager.getInstance().updatePolicy(policy);
    }
}
