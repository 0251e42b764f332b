/*
 * Stand-in for the IM kit (io.rong.*, not served by any registry): members the attachment
 * plugin calls. No IM server is connected here.
 */
package io.rong.imkit.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening a chat file in the IM server's online office. That service is not here: onLineUsed
 * answers, on a worker thread, with no online address, so the caller's own preview runs.
 */
public class RongOnLineOpenFileUtil {

    public interface OfficeCall {
        void call(String filePath);
    }

    public static void onLineUsed(Activity activity, String fileType, String fileId, final OfficeCall call) {
        new Thread(() -> call.call("")).start();
    }

    /** The file's download parameters for the online office page. */
    public static JSONArray getDownloadParams(String path, String fileId, String filename, String targetName) {
        JSONObject params = new JSONObject();
        try {
            params.put("path", path).put("fileId", fileId).put("filename", filename).put("targetName", targetName);
        } catch (JSONException e) {
            // keys are never null
        }
        return new JSONArray().put(params);
    }

    /** Opens the online office address in a browser. */
    public static void openOfficePage(Activity activity, String filePath, String filename, boolean canReceive, JSONArray extra) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(filePath)));
    }

    /** Tells that the user may not receive this file. */
    public static void showDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("无权接收此文件")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
