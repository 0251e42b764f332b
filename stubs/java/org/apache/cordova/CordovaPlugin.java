/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it): the base of the app's plugins. The web container creates a plugin, hands it its host
 * (cordova) and web view, and runs execute for each call of the page.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    /** Called by the web container before the first execute. */
    public final void privateInitialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Runs one action; returns false when the plugin has no such action. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** The result of an activity started with cordova.startActivityForResult(this, ...). */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** The web container is destroyed. */
    public void onDestroy() {
    }
}
