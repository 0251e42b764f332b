/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it; WebViewReady is the fork's own class): runs a callback on the UI thread once the screen
 * that hosts a web view is set up, i.e. after the UI work now running (onCreate, onCreateView)
 * is done. A host that is finishing, destroyed or no longer added gets no callback.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public final class WebViewReady {

    public interface CallBack {
        void onReady();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WebViewReady() {
    }

    public static void listenOnUiThread(final Activity activity, final CallBack callBack) {
        MAIN.post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                callBack.onReady();
            }
        });
    }

    public static void listenOnUiThread(final Fragment fragment, final CallBack callBack) {
        MAIN.post(() -> {
            if (fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                callBack.onReady();
            }
        });
    }
}
