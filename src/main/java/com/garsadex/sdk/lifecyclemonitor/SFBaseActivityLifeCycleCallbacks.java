package com.garsadex.sdk.lifecyclemonitor;

import android.app.Application;

/**
 * sdk内部使用的Activity生命周期回调
 */
public interface SFBaseActivityLifeCycleCallbacks extends Application.ActivityLifecycleCallbacks {
}
