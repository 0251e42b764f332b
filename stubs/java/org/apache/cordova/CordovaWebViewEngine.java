/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it): the engine under a CordovaWebView, a real android WebView with JavaScript on.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

public class CordovaWebViewEngine {
    private final WebView webView;
    /** Set when the page's last action opened an attachment in another app (the fork's flag). */
    private boolean isFromAttach;

    @SuppressLint("SetJavaScriptEnabled")
    CordovaWebViewEngine(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public WebView getView() {
        return webView;
    }

    public void setIsFromAttach(boolean isFromAttach) {
        this.isFromAttach = isFromAttach;
    }
}
