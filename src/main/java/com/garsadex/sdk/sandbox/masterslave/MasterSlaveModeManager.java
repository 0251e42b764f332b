/*
 * Reads launch data that another app put in an activity's intent and raises it as an
 * SFEventTypeLaunchApp event. When an activity is first created with the shared-data extra, the
 * JSON inside gives the calling package and a launch reason code, and the go-back extras give the
 * sub-app. All three go into one SFLaunchAppMessage that each registered listener receives. Only
 * onActivityCreated has a body.
 */
package com.garsadex.sdk.sandbox.masterslave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsadex.sdk.base.SFEventListener;
import com.garsadex.sdk.base.SFEventType;
import com.garsadex.sdk.base.SFLaunchReason;
import com.garsadex.sdk.entry.SFLaunchInfo;
import com.garsadex.sdk.lifecyclemonitor.SFBaseActivityLifeCycleCallbacks;
import com.garsadex.sdk.sandbox.masterslave.message.SFLaunchAppMessage;
import com.garsadex.sdk.sandbox.masterslave.model.SubAppInfo;
import com.garsadex.sdk.utils.SFLogN;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 主从模式（主应用与子应用）事件的分发：被对方应用拉起的Activity创建时，
 * 从它的Intent读出拉起信息，以 SFEventTypeLaunchApp 事件通知监听
 */
public class MasterSlaveModeManager implements SFBaseActivityLifeCycleCallbacks {
    private static final String TAG = "MasterSlaveModeManager";
    /**
     * Same key string as RemoteSyncManager.EXTRA_SYNC_DATA.
     */
    private static final String EXTRA_ALL_SHARED_DATA = "com.garsadex.easyapp.extra_all_shared_data";
    private static final String EXTRA_GO_BACK_PACKAGE = "com.garsadex.easyapp.extra_hostapp_go_back_package";
    private static final String EXTRA_GO_BACK_INTENT = "com.garsadex.easyapp.extra_hostapp_go_back_base_intent";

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

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        String shared = intent == null ? null : intent.getStringExtra(EXTRA_ALL_SHARED_DATA);
        // A non-null saved state means the activity is being recreated, for example after
        // rotation, so the event fires only on first creation.
        if (shared == null || savedInstanceState != null) {
            return;
        }
        SFLaunchReason reason = null;
        String callingPackage;
        try {
            JSONObject data = new JSONObject(shared);
            // getString and getInt throw when their key is missing, so both fields are required. A
            // failure is logged and no event is sent.
            callingPackage = data.getString("calling_package");
            int reasonValue = data.getInt("launch_reason");
            // Keeps the last constant whose intValue matches. With launch_reason 3 it is the
            // constant returning 3; with no match, reason stays null.
            for (SFLaunchReason r : SFLaunchReason.values()) {
                reason = r.intValue() == reasonValue ? r : reason;
            }
        } catch (JSONException e) {
            SFLogN.warn(TAG, "bad launch data: " + shared, e);
            return;
        }
        Intent goBack = intent.getParcelableExtra(EXTRA_GO_BACK_INTENT);
        // Either go-back extra may be absent, which leaves a SubAppInfo whose isValid returns
        // false.
        SubAppInfo subApp = new SubAppInfo(intent.getStringExtra(EXTRA_GO_BACK_PACKAGE), goBack);
        SFLaunchAppMessage message = new SFLaunchAppMessage(new SFLaunchInfo(callingPackage, reason, subApp));
        for (SFEventListener listener : mListeners) {
            listener.onEvent(SFEventType.SFEventTypeLaunchApp, message);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
