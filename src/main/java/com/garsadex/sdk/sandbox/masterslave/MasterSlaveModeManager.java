package com.garsadex.sdk.sandbox.masterslave;

import com.garsadex.sdk.base.SFEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 主从模式（主应用与子应用）事件的分发
 */
public class MasterSlaveModeManager {
    private final CopyOnWriteArrayList<SFEventListener> mListeners = new CopyOnWriteArrayList<>();

    private static final class Holder {
        private static final MasterSlaveModeManager INSTANCE = new MasterSlaveModeManager();
    }

    public static MasterSlaveModeManager getInstance() {
        return Holder.INSTANCE;
    }

    public void registerSFAppCallbackListener(SFEventListener listener) {
        mListeners.addIfAbsent(listener);
    }
}
