/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it): the host's side of CordovaInterface. The hosting screen passes its activity results to
 * onActivityResult; a host that starts activities itself (a fragment) overrides launch.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public class CordovaInterfaceImpl implements CordovaInterface {
    private final Activity activity;
    private CordovaPlugin activityResultCallback;
    private int activityResultRequestCode;

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        activityResultCallback = plugin;
        activityResultRequestCode = requestCode;
        launch(intent, requestCode);
    }

    @Override
    public void startActivity(CordovaPlugin plugin, Intent intent) {
        launch(intent, -1);
    }

    /** Starts the intent from the host; requestCode -1 asks for no result. */
    protected void launch(Intent intent, int requestCode) {
        if (requestCode < 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Hands a result to the plugin that asked for it; true when one took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        if (callback == null || requestCode != activityResultRequestCode) {
            return false;
        }
        activityResultCallback = null;
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }
}
