/*
 * Holds three static flags that login code sets as each data set arrives. sysAll tells the web
 * page that everything is ready by setting window.cmpDataReady through a javascript: URL.
 */
package com.rentedex.cmp.manager;

import org.apache.cordova.CordovaWebView;

/** 登录后配置、应用列表与用户信息是否已取回（离线登录时用本地保存的）。 */
public class AppConfingManager {
    public static boolean configBack;
    public static boolean applistBack;
    public static boolean userBack;

    /** 把已取回的数据同步给页面：隐藏页面只在三者都已取回时继续 */
    public static void sysAll(CordovaWebView webView) {
        // Does nothing until all three flags are set, so among calls made after each arrival, the
        // one after the last arrival is the first to reach the page.
        if (webView != null && configBack && applistBack && userBack) {
            webView.loadUrl("javascript:void(window.cmpDataReady=true)");
        }
    }
}
