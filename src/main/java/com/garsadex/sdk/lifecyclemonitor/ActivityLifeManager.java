/*
 * Turns application foreground and background changes into calls to two static native methods.
 * setUp() registers, once per process, a method proxy named callApplicationOnCreate with the
 * MobileSecurityCore singleton. When that proxy runs with an Application argument, it may swap the
 * argument for another instance, registers Foreground's activity callbacks on it and adds this
 * singleton as a Foreground listener. Foreground then calls onBecameForeground and
 * onBecameBackground here, which forward to becomeFront() and becomeBack().
 */
package com.garsadex.sdk.lifecyclemonitor;

import android.app.Application;
import android.os.Build;

import com.garsadex.sdk.sandbox.common.utils.ReflectHelper;
import com.garsadex.sdk.sandbox.instrument.core.MobileSecurityCore;
import com.garsadex.sdk.sandbox.proxy.method.MethodProxy;
import com.garsadex.sdk.utils.SFLogN;

import java.lang.reflect.Method;

/**
 * 应用进入前后台通知管理类
 * 通过hook application的onCreate方法,
 * 注册一个activity的lifeCycle来监听activity进入前后台
 *
 */
public class ActivityLifeManager implements Foreground.Listener {

    private static final String TAG = "ActivityLifeManager";

    /**
     * Assigned only in setUp(). While it is null, hookApplicationOnCreate() registers nothing.
     */
    private MobileSecurityCore hookManager;

    private boolean initialized = false;

    public static final ActivityLifeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Static synchronized plus the initialized flag make repeated calls register the proxy only
     * once. The flag is set even when hookManager came back null, so no later call retries.
     */
    public static synchronized void setUp() {
        if (!getInstance().initialized) {
            SFLogN.info(TAG, "ActivityLifeManager setUpActivityLifeCallBack");
            getInstance().hookManager = MobileSecurityCore.getInstance();
            getInstance().hookApplicationOnCreate();
            getInstance().initialized = true;
        }
    }

    @Override
    public void onBecameBackground() {
        SFLogN.info(TAG, "onBecameBackground");
        becomeBack();
    }

    @Override
    public void onBecameForeground() {
        SFLogN.info(TAG, "onBecameForeground");
        becomeFront();
    }

    private static final class InstanceHolder {
        public static final ActivityLifeManager INSTANCE = new ActivityLifeManager();
    }

    private ActivityLifeManager() {
    }

    private void hookApplicationOnCreate() {
        if (hookManager != null) {
            hookManager.addMethodProxy(new MethodProxy() {
                @Override
                public Object call(Object obj, Method method, Object... args) {
                    // Only an Application first argument triggers listener setup; anything else is
                    // logged and passed through unchanged.
                    if (args[0] instanceof Application) {
                        SFLogN.info(TAG, "hook callApplicationOnCreate call");
                        // samsung Android 11及以上时，把参数中的application换成HookedApplication的实例
                        revertHookedApplicationIfNeed(args);
                        // args[0] may have been replaced just above, so the cast applies to the
                        // replacement, which must itself be an Application or this line throws
                        // ClassCastException.
                        Foreground.init((Application) args[0]);
                        // addListener ignores a listener already present, so repeated onCreate
                        // calls do not register this one twice.
                        Foreground.get().addListener(ActivityLifeManager.this);
                    } else {
                        SFLogN.info(TAG, "hook callApplicationOnCreate compatible errno");
                    }
                    // The same args array, including any replaced application, is passed on to the
                    // proxied call.
                    return super.call(obj, method, args);
                }

                @Override
                public String getMethodName() {
                    return "callApplicationOnCreate";
                }
            });
        }
    }

    /**
     * Changes the caller's array in place: an Object[] passed to a varargs parameter arrives as
     * that same array, which is how the replacement reaches call() and super.call().
     */
    private void revertHookedApplicationIfNeed(Object... args) {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) || !Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            SFLogN.info(TAG, "revertHookedApplicationIfNeed ignore，not samsung");
            return;
        }
        if (!(args[0] instanceof Application)) {
            SFLogN.warn2(TAG, "can not revertHookedApplication", "args[0] is not application, args[0]: " + args[0]);
            return;
        }
        // The argument is already that class, so there is nothing to swap.
        if (args[0].getClass().getName().equals("com.garsadex.classloaderhook.HookedApplication")) {
            SFLogN.info(TAG, "revertHookedApplicationIfNeed Application is HookedApplication");
            return;
        }
        SFLogN.info(TAG, "revertHookedApplicationIfNeed, application: " + args[0]);
        try {
            Object hookedApplication = ReflectHelper.invokeStaticMethod("com.garsadex.classloaderhook.HookedApplication",
                    "getInstance", ReflectHelper.PARAM_TYPE_VOID);
            // A null result leaves the original application in place, and a reflection failure
            // caught below also leaves it unchanged.
            if (hookedApplication != null) {
                args[0] = hookedApplication;
            }
        } catch (Exception e) {
            SFLogN.warn(TAG, "revertHookedApplicationIfNeed failed.", e);
        }
    }

    /**
     * Native entry points reached from the Foreground callbacks. They are static, so no instance
     * state is passed to native code.
     */
    public static native void becomeBack();

    public static native void becomeFront();
}
