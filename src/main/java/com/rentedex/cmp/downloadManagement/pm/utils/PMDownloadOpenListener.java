/*
 * Callback for a document download: the local file to open on success, or an error given as text
 * or as JSON.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import org.json.JSONObject;

/**
 * 资料下载完成后打开，或下载失败的消息
 */
public interface PMDownloadOpenListener {

    void onOpenFile(String fileId, String filePath, String fileName);

    void onMessage(String message);

    void onMessage(JSONObject message);
}
