/*
 * onCreate parses the intent's attachment JSON once and fills the name and size views; the rest is
 * left to open, which picks one of three routes by the path. A non-http path is shown at once, and
 * a server file already recorded as downloaded is opened from its record. Any other file is
 * downloaded into the attachment folder and then shown. Every route reports viewer results through
 * showFileCallBack, and all of them share actionInfo, which stays set for the activity's life.
 */
package com.rentedex.cmp.download.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;
import android.widget.Toast;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.downloadManagement.DownLoadManager;
import com.rentedex.cmp.downloadManagement.DownloadedFileInfoManager;
import com.rentedex.cmp.downloadManagement.ShowFileCallBack;
import com.rentedex.cmp.m3_base.activity.CMPBaseActivity;
import com.rentedex.cmp.m3_base.utils.FilePathUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * The preview of an attachment (FILE_PREVIEW_ACTION_BEAN, the attachment as JSON): its name and
 * size, and Open, which downloads a server file first and hands the file to a viewer app.
 */
public class CMPFilePreviewActivity extends CMPBaseActivity {
    public static final String FILE_PREVIEW_ACTION_BEAN = "file_preview_action_bean";
    public static final String FILE_PREVIEW_CAN_PRINT = "file_preview_can_print";
    public static final String FILE_PREVIEW_CAN_SHARE = "file_preview_can_share";

    private DownLoadManager.ActionInfo actionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);
        actionInfo = GsonUtil.fromJson(getIntent().getStringExtra(FILE_PREVIEW_ACTION_BEAN), DownLoadManager.ActionInfo.class);
        // GsonUtil gives null for a missing or unparsable extra. extData is also required, because
        // the size view and the download's file id read it, so either case ends the screen with a
        // toast.
        if (actionInfo == null || actionInfo.extData == null) {
            Toast.makeText(this, R.string.param_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_file_name)).setText(actionInfo.getFilename());
        ((TextView) findViewById(R.id.tv_file_size)).setText(Formatter.formatFileSize(this, actionInfo.extData.getFileSize()));
        findViewById(R.id.btn_open).setOnClickListener(v -> open());
    }

    private void open() {
        String path = actionInfo.getPath();
        String scheme = Uri.parse(path).getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            DownloadedFileInfoManager.showFile(this, actionInfo.getVideoMenuKey(), path.replaceFirst("^file://", ""), null, showFileCallBack, null);
        } else if (DownloadedFileInfoManager.isFileDownloaded(actionInfo)) {
            DownloadedFileInfoManager.openFileDownloaded(this, actionInfo, showFileCallBack, null);
        } else {
            // The target file must be set before startDownload, because download writes to it. The
            // folder comes from FilePathUtils.getAttachment, and the name is the file name passed
            // through FilePathUtils.getFileName.
            actionInfo.setFileDownload(new File(FilePathUtils.getAttachment(this), FilePathUtils.getFileName(actionInfo.getFilename())));
            // isVisible is false and joinRunning is true. A second tap while the same file id is
            // downloading adds another listener instead of starting a second download, so on
            // finish each added listener calls showFile.
            DownLoadManager.startDownload(actionInfo, new DownLoadManager.DownloadListener() {
                @Override
                public void onFinish(String filePath) {
                    // The server url is passed along with the local path of the finished file.
                    DownloadedFileInfoManager.showFile(CMPFilePreviewActivity.this, actionInfo.getVideoMenuKey(), filePath, actionInfo.path, showFileCallBack, null);
                }

                @Override
                public void onError(JSONObject error) {
                    // The text comes from the error JSON's "message" field; optString gives ""
                    // when that field is absent.
                    Toast.makeText(CMPFilePreviewActivity.this, error.optString("message"), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgressChanged(int currentByte, long currentLength, long totalLength) {
                }
            }, false, true);
        }
    }

    /**
     * A field initialized at construction, so it exists before open can run. Code 1 shows
     * app_not_found_error, 2 shows rc_file_not_exist, 3 shows rc_uri_error, and any other code
     * shows nothing.
     */
    private final ShowFileCallBack showFileCallBack = (resultCode, decryptFilePath) -> {
        if (resultCode == 1) {
            Toast.makeText(this, R.string.app_not_found_error, Toast.LENGTH_LONG).show();
        } else if (resultCode == 2) {
            Toast.makeText(this, R.string.rc_file_not_exist, Toast.LENGTH_LONG).show();
        } else if (resultCode == 3) {
            Toast.makeText(this, R.string.rc_uri_error, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected String getScreenShotPageTitle() {
        // Null when the extra did not parse.
        return actionInfo == null ? null : actionInfo.getFilename();
    }
}
