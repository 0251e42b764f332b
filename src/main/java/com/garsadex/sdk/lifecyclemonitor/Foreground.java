/*
 * Tracks whether any activity of the process is visible, using the lifecycle callbacks of one
 * shared instance, and notifies two listener lists. Resume and start mark the app foreground and,
 * on a false-to-true change, call each registered Listener's onBecameForeground. Pause schedules a
 * check after CHECK_DELAY ms on the main looper, and stop checks at once. The app is reported
 * background only when the paused or stopped activity is still the top one and is not being
 * recreated. Every lifecycle event is also forwarded to the proxy listeners. Listener lists are
 * copied under the instance lock and called outside it.
 */
package com.garsadex.sdk.lifecyclemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.sdk.sandbox.log.SandboxLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * allows any code running in the main thread of the process to
 * know if any of its activities is currently visible to the user,
 * i.e. "in the foreground".
 * <p>Call {@link #init(Application)}
 * from your {@link Application#onCreate()} method, and thereafter you
 * can safely call {@link #isForeground()} and {@link #isBackground()}
 * on any code running in the main thread to know if your app is in the
 * foreground.</p>
 * <p/>
 * <p>You can always use {@link #isForeground()} and {@link #isBackground()}
 * to check the current state, or you can implement {@link Foreground.Listener}
 * and subscribe it with {@link #addListener(Listener)} to have callbacks
 * on state change events. Listener callbacks happen on the main thread.
 * They have a flag that debounces quick foreground/background switches that
 * last less than {@link #CHECK_DELAY} ms.</p>
 * <p/>
 * <p>You can also call {@link #getForegroundActivity()} or {@link #getTopActivity()}
 * and get a context of the activity that is currently visible,
 * or most recently visible (the top of the activity stack).</p>
 */
public class Foreground implements SFBaseActivityLifeCycleCallbacks {
    public static final String TAG = "Foreground-sdk1";

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Debounce window in milliseconds. Example: A pauses at t=0 and B starts at t=200;
     * onActivityStarted cancels the check and makes B the top activity, so no background is
     * reported. If nothing starts, the check runs at t=500, finds A still on top and reports
     * background.
     */
    public static final long CHECK_DELAY = 500;

    /**
     * Read and written without locking. Consistency relies on the lifecycle callbacks and the
     * delayed check all running on the main thread.
     */
    private boolean foreground;
    private ArrayList<Listener> listeners = new ArrayList<Listener>(4);
    private ArrayList<SFBaseActivityLifeCycleCallbacks> proxyListeners = new ArrayList<SFBaseActivityLifeCycleCallbacks>(4);
    /**
     * Bound to the main looper so the delayed check runs on the same thread as the lifecycle
     * callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently posted background check so that a later start, resume or stop can
     * cancel it.
     */
    private Runnable pendingCheck = null;
    /**
     * Set on resume and cleared on every pause, so it is null between one activity pausing and the
     * next resuming.
     */
    private Activity foregroundActivity;
    /**
     * Set on start and on resume, and cleared only when that same activity is destroyed.
     * checkWentBackground compares against it.
     */
    private Activity topActivity;

    private static class InstanceHolder {
        final static Foreground INSTANCE = new Foreground();
    }


    public static Foreground get() {
        return Foreground.InstanceHolder.INSTANCE;
    }

    /**
     * Registers the shared instance for the activity lifecycle callbacks of the application.
     *
     * @param application
     */
    public static Foreground init(final Application application) {
        // Returns the same shared object that get() returns, now receiving this application's
        // activity callbacks.
        SandboxLog.info(TAG, "Foreground init");
        final Foreground instance = Foreground.get();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }


    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    /**
     * A listener already present, by equals through contains, is ignored, so each listener is
     * notified at most once per change.
     */
    public void addListener(final Listener listener) {
        synchronized (this) {
            if (listeners.contains(listener)) {
                SandboxLog.info(TAG, "addListener duplication");
                return;
            }
            listeners.add(listener);
        }
    }

    public void removeListener(final Listener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Unlike addListener, there is no duplicate check here. Adding the same callback twice makes
     * it receive each event twice, and one remove drops only the first copy.
     */
    public void addProxyListener(final SFBaseActivityLifeCycleCallbacks listener) {
        synchronized (this) {
            proxyListeners.add(listener);
        }
    }

    public void removeProxyListener(final SFBaseActivityLifeCycleCallbacks listener) {
        synchronized (this) {
            proxyListeners.remove(listener);
        }
    }

    /**
     * Copies the list under the lock and calls the callbacks outside it. A callback may therefore
     * add or remove listeners without a ConcurrentModificationException and without holding this
     * object's monitor. Each dispatch method below repeats this pattern, and each returns early on
     * an empty list.
     */
    private void dispatchActivityDestroyed(final Activity activity) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivityDestroyed(activity);
    }

    private void dispatchActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivityCreated(activity, savedInstanceState);
    }

    private void dispatchActivityPaused(final Activity activity) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivityPaused(activity);
    }

    private void dispatchActivitySaveInstanceState(final Activity activity, Bundle outState) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivitySaveInstanceState(activity, outState);
    }

    private void dispatchActivityResumed(final Activity activity) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivityResumed(activity);
    }

    private void dispatchActivityStarted(final Activity activity) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivityStarted(activity);
    }

    private void dispatchActivityStopped(final Activity activity) {
        int size = 0;
        SFBaseActivityLifeCycleCallbacks[] cachedArray = null;
        synchronized (this) {
            if (proxyListeners.isEmpty()) {
                return;
            } else {
                size = proxyListeners.size();
                cachedArray = new SFBaseActivityLifeCycleCallbacks[size];
                proxyListeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onActivityStopped(activity);
    }

    /**
     * Same snapshot pattern for the state listeners, called only when checkWentBackground detects
     * a true-to-false change.
     */
    private void dispatchBecameBackground() {
        int size = 0;
        Listener[] cachedArray = null;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            } else {
                size = listeners.size();
                cachedArray = new Listener[size];
                listeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++)
            cachedArray[i].onBecameBackground();
    }

    private void dispatchBecameForeground() {
        int size = 0;
        Listener[] cachedArray = null;
        synchronized (this) {
            if (listeners.isEmpty()) {
                SandboxLog.debug(TAG, "listeners is Empty");
                return;
            } else {
                size = listeners.size();
                cachedArray = new Listener[size];
                listeners.toArray(cachedArray);
            }
        }
        for (int i = 0; i < size; i++) {
            SandboxLog.debug(TAG, "dispatchBecameForeground -- " + cachedArray[i].toString());
            cachedArray[i].onBecameForeground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatchActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // for Foreground
        if (topActivity == activity)
            topActivity = null;

        // topActivity is cleared first, so a background check still pending for this activity then
        // finds it no longer on top and does nothing.
        dispatchActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatchActivityPaused(activity);

        SandboxLog.info(TAG, "onActivityPaused:" + activity);

        // Cleared before the configuration-change return, so getForegroundActivity() is null even
        // while an activity is only being recreated.
        foregroundActivity = null;

        // A pause for recreation, such as on rotation, schedules no background check.
        if (activity.isChangingConfigurations())
            return;

        // if no activity started in CHECK_DELAY period, go background
        final WeakReference<Activity> ref = new WeakReference<Activity>(activity);

        // A weak reference keeps the queued Runnable from holding the paused activity alive. If
        // the activity is collected first, ref.get() returns null and checkWentBackground does
        // nothing, because it requires a non-null activity.
        handler.postDelayed(pendingCheck = new Runnable() {

            public void run() {
                checkWentBackground(ref.get());
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        SandboxLog.info(TAG, "onActivityResumed:" + activity);

        topActivity = activity;
        foregroundActivity = activity;

        // Cancels the check posted by the last pause, since an activity is visible again.
        if (pendingCheck != null)
            handler.removeCallbacks(pendingCheck);

        // Only the false-to-true change notifies listeners, and a resume during a configuration
        // change does not notify them.
        if (!foreground) {
            if (activity != null && !activity.isChangingConfigurations()) {
                foreground = true;
                SandboxLog.warn(TAG, "AppLock became foreground start!");
                dispatchBecameForeground();
                SandboxLog.warn(TAG, "AppLock became foreground end!");
            }
        }
        // Set whichever branch ran above, so a resume during a configuration change still marks
        // the app foreground without notifying anyone.
        foreground = true;
        dispatchActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatchActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Unlike in resume, foreground is set after the listeners run here, so a listener that
        // reads isForeground() during this callback still sees false.
        topActivity = activity;
        if (pendingCheck != null)
            handler.removeCallbacks(pendingCheck);

        if (!foreground) {
            if (activity != null && !activity.isChangingConfigurations()) {
                SandboxLog.warn(TAG, "AppLock became foreground start!");
                dispatchBecameForeground();
                SandboxLog.warn(TAG, "AppLock became foreground end!");
                foreground = true;
            }
        }
        dispatchActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When the top activity stops, the delayed check is cancelled and the same check runs
        // right away instead of after CHECK_DELAY ms.
        if (activity == topActivity && pendingCheck != null)
            handler.removeCallbacks(pendingCheck);

        // For a stop of an activity that is not on top, for example A stopping after B already
        // started, the check does nothing because topActivity is B.
        checkWentBackground(activity);
        dispatchActivityStopped(activity);
    }

    /**
     * Reports background at most once per foreground period. It requires foreground to be true and
     * the activity to be the current non-null top one, not being recreated. foreground is cleared
     * before listeners run, so they read isBackground() as true.
     */
    private void checkWentBackground(Activity activity) {
        if (foreground && activity == topActivity) {
            if (activity != null && !activity.isChangingConfigurations()) {
                foreground = false;
                SandboxLog.warn(TAG, "went background");
                dispatchBecameBackground();
            }
        }
    }

}
