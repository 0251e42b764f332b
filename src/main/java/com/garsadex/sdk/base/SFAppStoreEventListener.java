/*
 * Callback contract for app store download, install and update events, each identified by the
 * software URL string it is passed.
 */
package com.garsadex.sdk.base;

/**
 * Function: appstore事件监听接口
 */

public interface SFAppStoreEventListener {

    void onDownloadStart(String softUrl);

    void onDownloadProgress(String softUrl);

    void onDownloadResult(String softUrl);

    void onInstallStart(String softUrl);

    void onInstallResult(String softUrl);

    void onAppUpdate(String softUrl);

}
