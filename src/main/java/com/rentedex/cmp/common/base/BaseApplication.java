/*
 * Application base that records each activity created after its onCreate and drops it when the
 * activity is destroyed. The list is in creation order, so the last entry is the most recently
 * created live activity. The static instance is set in onCreate and is null before then.
 */
package com.rentedex.cmp.common.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rentedex.uc.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Application base: keeps the stack of live activities, the newest last. */
public class BaseApplication extends AppContext {

    private static BaseApplication instance;
    /**
     * Copy-on-write, so other threads can iterate the list while lifecycle callbacks add and
     * remove entries.
     */
    private final List<Activity> activityStack = new CopyOnWriteArrayList<>();

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityStack.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityStack.remove(activity);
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
        });
    }

    public List<Activity> getActivityStack() {
        // Returns the tracked list itself, so any change a caller makes alters the tracking.
        return activityStack;
    }

    /** The newest live activity, or null. */
    public Activity getTopActivity() {
        // Newest by creation order, which is not necessarily the activity in front.
        return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
    }
}
