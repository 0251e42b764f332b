package com.rentedex.cmp.downloadManagement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.rentedex.uc.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * The attachments downloaded, by file id (their file, the version they were downloaded at, and
 * whether they show among the user's downloaded files), and opening a file in a viewer app.
 */
public class DownloadedFileInfoManager {
    private static final String PREFS = "downloaded_file_info";

    /** The office viewer's settings the web pages pass in extData. */
    public static class WPSParams {
        private boolean readOnly;
        private String copyRight;
        private boolean reviseMode;
        private boolean showReviewingPaneRightDefault;
        private boolean canPrint;

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public void setCopyRight(String copyRight) {
            this.copyRight = copyRight;
        }

        public boolean isReviseMode() {
            return reviseMode;
        }

        public void setShowReviewingPaneRightDefault(boolean showReviewingPaneRightDefault) {
            this.showReviewingPaneRightDefault = showReviewingPaneRightDefault;
        }

        public void setCanPrint(boolean canPrint) {
            this.canPrint = canPrint;
        }
    }

    /**
     * Hands the file to an app that can view it (through the app's file provider), with the office
     * viewer's settings as extras (readOnly, copyRight, canPrint) when there are any; the callback
     * gets 0 when one took it, 1 when none can, 2 when the file does not exist, 3 when the file
     * lies where no uri can be made for it.
     */
    public static void showFile(Activity activity, String videoMenuKey, String filePath, String originUrl,
                                ShowFileCallBack callBack, WPSParams wpsParams) {
        File file = new File(filePath);
        if (!file.isFile()) {
            callBack.onResult(2, null);
            return;
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            callBack.onResult(3, null);
            return;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (wpsParams != null) {
            intent.putExtra("readOnly", wpsParams.readOnly).putExtra("copyRight", wpsParams.copyRight)
                    .putExtra("canPrint", wpsParams.canPrint);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callBack.onResult(1, null);
            return;
        }
        callBack.onResult(0, null);
    }

    /** True when the file of info's id and version was downloaded and is still there. */
    public static boolean isFileDownloaded(DownLoadManager.ActionInfo info) {
        JSONObject record = record(info.extData.fileId);
        return record != null
                && record.optString("lastModified").equals(String.valueOf(info.extData.lastModified))
                && new File(record.optString("path")).isFile();
    }

    public static void openFileDownloaded(Activity activity, DownLoadManager.ActionInfo info,
                                          ShowFileCallBack callBack, WPSParams wpsParams) {
        JSONObject record = record(info.extData.fileId);
        showFile(activity, info.getVideoMenuKey(), record == null ? "" : record.optString("path"),
                info.path, callBack, wpsParams);
    }

    /** Shows a downloaded file among the user's downloaded files. */
    public static void changeToDownloadType(DownLoadManager.ActionInfo info) {
        JSONObject record = record(info.extData.fileId);
        if (record != null) {
            save(info.extData.fileId, record.optString("path"), record.optString("lastModified"), true);
        }
    }

    static void saveDownloaded(DownLoadManager.ActionInfo info, String path, boolean visible) {
        save(info.extData.fileId, path, String.valueOf(info.extData.lastModified), visible);
    }

    private static void save(String fileId, String path, String lastModified, boolean visible) {
        JSONObject record = new JSONObject();
        try {
            record.put("path", path).put("lastModified", lastModified).put("visible", visible);
        } catch (JSONException e) {
            // keys are never null
        }
        prefs().edit().putString(fileId, record.toString()).apply();
    }

    /** The record of a file id, or null. */
    static JSONObject record(String fileId) {
        String json = prefs().getString(fileId, null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
