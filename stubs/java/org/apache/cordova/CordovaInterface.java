/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it): what a plugin sees of the screen that hosts its web view.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {
    Activity getActivity();

    /** Starts an activity whose result goes to plugin.onActivityResult. */
    void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode);

    /** Starts an activity for a plugin (the fork's addition; no result comes back). */
    void startActivity(CordovaPlugin plugin, Intent intent);
}
