/*
 * Opens a meeting document: checks that a reading-control auth code is stored, downloads the file
 * through PMFileDownloadUtils, then starts either the plain reader or the sync reader with the
 * attachment. Gson builds the attachment from the same JSON, and the local path, name and auth
 * code are filled in afterwards. Either kind of download failure only shows a load-failed toast.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.downloadManagement.pm.activity.PMDianJuReaderActivity;
import com.rentedex.cmp.downloadManagement.pm.activity.PMDianjuReaderSyncActivity;
import com.rentedex.cmp.downloadManagement.pm.model.PMAttach;
import com.rentedex.cmp.downloadmanagment.R;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 打开会议资料：下载后以阅读界面打开（syncLocked 为 true 时以跟随主持人的同屏界面打开）
 */
public class PMOpenFileUtils {

    public static void open(final Context context, final JSONObject fileParams) {
        final String djAuthCode = getDjAuthCode();
        if (TextUtils.isEmpty(djAuthCode)) {
            PMViewUtils.showCenterToast(context, R.string.str_dj_no_code);
            return;
        }
        // Both keys are read and then removed before the JSON goes on, so they reach neither the
        // download nor the attachment's stored original JSON.
        final boolean syncLocked = fileParams.optBoolean("syncLocked");
        final int orientation = fileParams.optInt("orientation");
        fileParams.remove("syncLocked");
        fileParams.remove("orientation");
        PMFileDownloadUtils.downloadDocument(fileParams, context, new PMDownloadOpenListener() {
            @Override
            public void onOpenFile(String fileId, String filePath, String fileName) {
                PMAttach attach = GsonUtil.fromJson(fileParams.toString(), PMAttach.class);
                attach.setOriginJson(fileParams.toString());
                attach.setFilePath(filePath);
                attach.setFilename(fileName);
                attach.setDjAuthCode(djAuthCode);
                attach.setCurOpen(true);
                ArrayList<PMAttach> attachList = new ArrayList<>();
                attachList.add(attach);
                // syncLocked picks the reader that follows the presenter; NEW_TASK lets a context
                // that is not an activity start it.
                Intent intent = new Intent(context, syncLocked ? PMDianjuReaderSyncActivity.class : PMDianJuReaderActivity.class);
                intent.putParcelableArrayListExtra("attachList", attachList);
                intent.putExtra("orientation", orientation);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            @Override
            public void onMessage(String message) {
                PMViewUtils.showCenterToast(context, R.string.pm_load_data_failed);
            }

            @Override
            public void onMessage(JSONObject message) {
                PMViewUtils.showCenterToast(context, R.string.pm_load_data_failed);
            }
        });
    }

    /** The document view's auth code the app keeps ("config_key_ofd": data.djAuthCode). */
    public static String getDjAuthCode() {
        // No config, bad JSON or no data object all give an empty string, which open treats as
        // having no code.
        String config = LocalDataUtile.getDataForKey("config_key_ofd", true, true);
        try {
            return TextUtils.isEmpty(config) ? "" : new JSONObject(config).getJSONObject("data").optString("djAuthCode");
        } catch (Exception e) {
            return "";
        }
    }
}
