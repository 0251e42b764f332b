/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it): the web view of a hosting screen. It wraps a real android WebView, loads the pages, runs
 * the page's plugin calls through its PluginManager (the JavaScript bridge "_cordovaNative") and
 * passes the plugins' results to the page's cordova.callbackFromNative.
 */
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

public class CordovaWebView {
    private final CordovaWebViewEngine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PluginManager pluginManager;

    public CordovaWebView(Context context) {
        engine = new CordovaWebViewEngine(context);
    }

    /** Joins the web view to its host and the plugins of res/xml/config.xml. */
    public void init(CordovaInterface cordova) {
        pluginManager = new PluginManager(this, cordova);
        engine.getView().addJavascriptInterface(pluginManager, "_cordovaNative");
    }

    public View getView() {
        return engine.getView();
    }

    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Loads a page, or runs a "javascript:" url in the current one; from any thread. */
    public void loadUrl(final String url) {
        runOnUiThread(() -> engine.getView().loadUrl(url));
    }

    /** Hands a plugin's result to the page's callback. */
    public void sendPluginResult(PluginResult result, String callbackId) {
        final String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + (result.getStatus() == PluginResult.Status.OK) + "," + result.getStatus().code
                + ",[" + result.getMessage() + "]," + result.getKeepCallback() + ");";
        runOnUiThread(() -> engine.getView().evaluateJavascript(js, null));
    }

    /** The host is destroyed: the plugins and then the WebView. */
    public void handleDestroy() {
        if (pluginManager != null) {
            pluginManager.onDestroy();
        }
        WebView webView = engine.getView();
        webView.removeJavascriptInterface("_cordovaNative");
        webView.destroy();
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
