/*
 * Cordova plugin that serves JavaScript requests to preview, open (downloading first when needed),
 * open with WPS, or download an attachment. execute first checks write-storage permission, then
 * completes the request's extData, builds WPS options and a DownLoadManager.ActionInfo from the
 * same JSON, and dispatches on the action name. Opening results come back through
 * showFileCallBack, which records the decrypted temp file and deletes it on failure. The same temp
 * file is also deleted when the plugin is destroyed and when request 1000 returns. The
 * callbackContext field is shared by all asynchronous replies, so a later execute call redirects
 * the replies of an earlier one.
 */
package com.rentedex.cmp.plugins.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;
import com.rentedex.cmp.R;
import com.rentedex.cmp.cmpex.CMPToJsErrorEntityUtile;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.download.activity.CMPFilePreviewActivity;
import com.rentedex.cmp.downloadManagement.DownLoadManager;
import com.rentedex.cmp.downloadManagement.DownloadedFileInfoManager;
import com.rentedex.cmp.downloadManagement.ShowFileCallBack;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.utils.FeatureSupportControl;
import com.rentedex.cmp.m3_base.utils.FilePathUtils;
import com.rentedex.rongyun.zx.ZhixinConfigUtile;

import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utils.RongOnLineOpenFileUtil;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附件处理插件：预览附件、打开附件（必要时先下载）以及下载附件
 */
public class AttachmentPlugin extends CordovaPlugin {
    /**
     * Action names compared against the action string sent from JavaScript; "openFile" leads to
     * the preview branch.
     */
    private static final String ACTION_OPEN_FILE_DIR = "openFile";
    private static final String ACTION_SHOW_FILE_AND_DOWNLOAD_IF_NEED = "readAttachment";

    //使用wps
    private static final String ACTION_OPEN_WITH_WPS = "openWithWps";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    /**
     * Set only after the permission check passes; showFileCallBack, download errors and
     * onActivityResult all reply through it, while execute's own synchronous errors use the
     * parameter.
     */
    private CallbackContext callbackContext;
    /**
     * Last path reported by showFileCallBack; removeDecryptedTempFile deletes the file at this
     * path.
     */
    private String decryptedFilePath;
    private static boolean LOCAL_ENCRYPTION_FLAG = false;	//附件是否进行本地加密的标志

    /**
     * Normalises the request, then dispatches; returns true for the four known actions and false
     * for any other, which Cordova treats as an unknown action.
     */
    @Override
    public boolean execute(String action, final JSONArray jsonArray, CallbackContext callbackContext) throws JSONException {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without permission the request is started, success is returned at once and the action is
        // not run; nothing replays it after the user grants access, so JavaScript must call again.
        if (!PermissionCheckUtil.checkPermissions(cordova.getActivity(), permissions)) {
            requestWritePermission();
            callbackContext.success();
            return true;
        } else {
            this.callbackContext = callbackContext;
        }
        // If the first argument is not a JSON object, params is null and the has() call below
        // throws out of execute.
        JSONObject params = jsonArray.optJSONObject(0);
        /**
         * 补全extData中的fileId、origin、lastModified
         */
        if (params.has("extData") && params.optJSONObject("extData") != null) {
            JSONObject extData = params.optJSONObject("extData");
            if (!extData.has("fileId") || extData.optString("fileId").equals("null")) {
                extData.put("fileId", params.optString("path"));
            }
            if (!extData.has("origin") || extData.optString("origin").equals("null")) {
                extData.put("origin", ServerInfoManager.getServerInfo().getServerurl());
            }
            if (!extData.has("lastModified") || extData.optString("lastModified").equals("null")) {
                extData.put("lastModified", "");
            }
            params.put("extData", extData);
        } else {
            // Without extData, all three keys are created with the same defaults used above.
            JSONObject extData = new JSONObject();
            extData.put("fileId", params.optString("path"));
            extData.put("origin", ServerInfoManager.getServerInfo().getServerurl());
            extData.put("lastModified", "");
            params.put("extData", extData);
        }
        JSONObject wpsParamsObj = params.optJSONObject("extData");
        // Gson maps the completed extData object onto WPSParams, so its keys must match that
        // class's field names.
        DownloadedFileInfoManager.WPSParams wpsParams
                = GsonUtil.fromJson(wpsParamsObj.toString(), DownloadedFileInfoManager.WPSParams.class);
        if (params.has("edit") && wpsParams != null) {
            boolean edit = params.optBoolean("edit");
            wpsParams.setReadOnly(!edit);
        }

        wpsParams.setCopyRight(params.optString("copyRight"));
        // When extData does not set the flag, it follows revise mode: no key and isReviseMode()
        // true gives true.
        boolean isShowReviewingPaneRightDefault = wpsParamsObj.optBoolean("isShowReviewingPaneRightDefault", wpsParams.isReviseMode());
        wpsParams.setShowReviewingPaneRightDefault(isShowReviewingPaneRightDefault);
        //打印控制，extData中未指定时关闭
        boolean canPrint = wpsParamsObj.optBoolean("canPrint", false);
        wpsParams.setCanPrint(canPrint);
        // 去掉文件名中的引号
        params.put("filename", params.optString("filename", "").replace("\"", ""));
        // Parsed after the fixes above, so ActionInfo sees the cleaned filename and the completed
        // extData.
        final DownLoadManager.ActionInfo actionInfo = GsonUtil.fromJson(params, DownLoadManager.ActionInfo.class);
        DownLoadManager.ActionInfo.ActionExtBean ext = actionInfo.getExtData();
        ext.setEncryption(ext.isEncryption() || LOCAL_ENCRYPTION_FLAG);
        actionInfo.setExtData(ext);
        actionInfo.setGroupKey(FeatureSupportControl.getFileSelectKey());
        //下面是方法流程
        switch (action) {
            // The preview branch overrides path, filename and extData fields from this request's
            // own "url", "fileName"/"filename" and "extra" keys; a missing "extra" object throws
            // and is answered by the catch as error 17004.
            case ACTION_OPEN_FILE_DIR://预览文件
                try {
                    final JSONObject jsonObject = jsonArray.optJSONObject(0);
                    actionInfo.path = jsonObject.optString("url");
                    if (jsonObject.has("fileName")) {
                        actionInfo.setFilename(jsonObject.optString("fileName"));
                    } else
                        actionInfo.setFilename(jsonObject.optString("filename"));
                    actionInfo.extData.fileId = jsonObject.optJSONObject("extra").optString("fileId");
                    actionInfo.extData.lastModified = jsonObject.optJSONObject("extra").optString("lastModified");
                    actionInfo.extData.origin = jsonObject.optJSONObject("extra").optString("origin");
                    actionInfo.extData.setFileSize(jsonObject.optLong("fileSize", 0));
                    // URLs carrying ucFlag=yes are opened through the online office path; fileId
                    // then comes from the top-level key instead of "extra".
                    if (actionInfo.path != null && actionInfo.path.contains("ucFlag=yes")) {
                        //在线预览状态,从当前文件信息获取URL和fileId，选用不同接口
                        actionInfo.extData.fileId = jsonObject.optString("fileId");
                        RongOnLineOpenFileUtil.onLineUsed(cordova.getActivity(), jsonObject.optString("fileType"),
                                actionInfo.extData.fileId, new RongOnLineOpenFileUtil.OfficeCall() {
                                    @Override
                                    public void call(String filePath) {
                                        JSONObject targetInfo = jsonObject.optJSONObject("extra").optJSONObject("targetInfo");
                                        String targetId = jsonObject.optJSONObject("extra").optString("groupId");
                                        // Receiving is allowed by default; a groupId takes
                                        // precedence, and targetInfo is consulted only when its
                                        // targetType is the group type.
                                        boolean canReceiveFileFlag = true;
                                        if (!TextUtils.isEmpty(targetId)) {
                                            canReceiveFileFlag = ZhixinConfigUtile.getCanReceiveFile4Plugin(Conversation.ConversationType.GROUP, targetId);
                                        } else if (targetInfo != null) {
                                            targetId = targetInfo.optString("targetId");
                                            String targetType = targetInfo.optString("targetType");
                                            if (Conversation.ConversationType.GROUP.getName().equals(targetType)) {
                                                canReceiveFileFlag = ZhixinConfigUtile.getCanReceiveFile4Plugin(Conversation.ConversationType.GROUP, targetId);
                                            }
                                        }
                                        // 52428800 is 50 × 1024 × 1024 bytes; a fileSize missing
                                        // from the request defaults to 0 and so passes this check.
                                        if (!TextUtils.isEmpty(filePath) && actionInfo.extData.getFileSize() <= 52428800) {

                                            // The display name is the group name, else the
                                            // file-transfer label when the target is the current
                                            // user, else the user's name, and finally rc_name if
                                            // none was found.
                                            String targetName = null;
                                            Group groupinfo = RongUserInfoManager.getInstance().getGroupInfo(targetId);
                                            if (groupinfo != null)
                                                targetName = groupinfo.getName();
                                            else if (targetId.equals(RongIM.getInstance().getCurrentUserId()))
                                                targetName = cordova.getActivity().getString(R.string.file_transfer);
                                            else {
                                                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId);
                                                if (userInfo != null)
                                                    targetName = userInfo.getName();
                                            }
                                            JSONArray extra = RongOnLineOpenFileUtil.getDownloadParams(actionInfo.getPath(), actionInfo.extData.fileId, actionInfo.getFilename(), TextUtils.isEmpty(targetName) ? cordova.getActivity().getString(R.string.rc_name) : targetName);
                                            RongOnLineOpenFileUtil.openOfficePage(cordova.getActivity(), filePath, actionInfo.getFilename(), canReceiveFileFlag, extra);
                                        } else {
                                            //不可下载的文件直接预览展示读取文件信息
                                            if (canReceiveFileFlag) {
                                                Intent previewIntent = new Intent(cordova.getActivity(), CMPFilePreviewActivity.class);
                                                previewIntent.putExtra(CMPFilePreviewActivity.FILE_PREVIEW_ACTION_BEAN, GsonUtil.toJson(actionInfo));
                                                previewIntent.putExtra(CMPFilePreviewActivity.FILE_PREVIEW_CAN_PRINT, true);
                                                previewIntent.putExtra(CMPFilePreviewActivity.FILE_PREVIEW_CAN_SHARE, true);
                                                cordova.startActivity(AttachmentPlugin.this, previewIntent);
                                            } else {
                                                if (cordova.getActivity() instanceof Activity) {
                                                    cordova.getActivity().runOnUiThread(() -> RongOnLineOpenFileUtil.showDialog(cordova.getActivity()));
                                                }
                                            }
                                        }
                                    }
                                });
                    } else {
                        //读取文件信息
                        Intent previewIntent = new Intent(cordova.getActivity(), CMPFilePreviewActivity.class);
                        // The whole ActionInfo travels to the preview screen as JSON, with
                        // printing and sharing turned on.
                        previewIntent.putExtra(CMPFilePreviewActivity.FILE_PREVIEW_ACTION_BEAN, GsonUtil.toJson(actionInfo));
                        previewIntent.putExtra(CMPFilePreviewActivity.FILE_PREVIEW_CAN_PRINT, true);
                        previewIntent.putExtra(CMPFilePreviewActivity.FILE_PREVIEW_CAN_SHARE, true);
                        cordova.startActivity(this, previewIntent);
                    }
                } catch (Exception e) {
                    // Any exception in this branch, including a missing "extra" object, ends here
                    // with code 17004 and the exception text.
                    callbackContext.error(CMPToJsErrorEntityUtile.creatError(17004, cordova.getActivity().getString(R.string.param_error), "参数错误" + e.toString()));
                }
                return true;

            // Both actions share one path; WPS-specific behaviour comes only from wpsParams.
            case ACTION_SHOW_FILE_AND_DOWNLOAD_IF_NEED://显示或者下载文件（如果需要）
            case ACTION_OPEN_WITH_WPS: {//使用wps打开附件
                //首先判断传入的是路径还是url，如果是路径就直接打开，url接着往下走
                boolean fileInterlVisible = actionInfo.extData.getAutoSave();
                String path = actionInfo.getPath();
                // An empty path is rejected with 17001 before any parsing.
                if (path.isEmpty()) {
                    callbackContext.error(CMPToJsErrorEntityUtile.creatError(17001, cordova.getActivity().getString(R.string.attach_path_error), null));
                    return true;
                }
                // protocol stays empty for plain paths with no scheme, which sends them to the
                // local-file branch.
                Uri uri = Uri.parse(path);
                String protocol = "";
                if (uri != null && uri.getScheme() != null) {
                    protocol = uri.getScheme();
                }
                //path直接打开路径
                if (path.startsWith("file://")) {
                    String filePath = path.substring(7, path.length());
                    DownloadedFileInfoManager.showFile(cordova.getActivity(), actionInfo.getVideoMenuKey(), filePath, null, showFileCallBack, wpsParams);
                } else if (protocol.equals("http") || protocol.equals("https")) {
                    if (DownloadedFileInfoManager.isFileDownloaded(actionInfo)) {
                        DownloadedFileInfoManager.openFileDownloaded(cordova.getActivity(), actionInfo, showFileCallBack, wpsParams);
                    } else {
                        // An online-play request is downloaded without being opened afterwards
                        // (isOpen is false).
                        downloadFile(actionInfo, wpsParams, !actionInfo.getOnlinePlay(), fileInterlVisible);
                    }
                } else {
                    if (new File(path).exists()) {
                        // A bare path is opened only if it exists on disk; otherwise 17003 is
                        // returned.
                        DownloadedFileInfoManager.showFile(cordova.getActivity(), actionInfo.getVideoMenuKey(), path, null, showFileCallBack, wpsParams);
                    } else {
                        callbackContext.error(CMPToJsErrorEntityUtile.creatError(17003, cordova.getActivity().getString(R.string.attach_path_illegal), null));
                        return true;
                    }
                }
                return true;
            }
            // An already downloaded file is switched to the download type instead of being fetched
            // again; a new download gets no WPS options, is not opened and is visible.
            case ACTION_DOWNLOAD_FILE: {
                if (DownloadedFileInfoManager.isFileDownloaded(actionInfo))
                    DownloadedFileInfoManager.changeToDownloadType(actionInfo);
                else
                    downloadFile(actionInfo, null, false, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the attachment under the app's attachment folder using a name derived from the
     * filename, then opens it on finish only when isOpen is set.
     */
    private void downloadFile(DownLoadManager.ActionInfo originParam, final DownloadedFileInfoManager.WPSParams wpsParams, final boolean isOpen, boolean isVisible) {
        File attachFilePath = FilePathUtils.getAttachment(cordova.getActivity());
        File destFile = new File(attachFilePath, FilePathUtils.getFileName(originParam.getFilename()));
        originParam.setFileDownload(destFile);
        DownLoadManager.startDownload(originParam, new DownLoadManager.DownloadListener() {
            @Override
            public void onFinish(String filePath) {
                // The original URL is passed along with the local path so showFile can relate the
                // two.
                if (isOpen)
                    DownloadedFileInfoManager.showFile(cordova.getActivity(), originParam.getVideoMenuKey(), filePath, originParam.path, showFileCallBack, wpsParams);
            }

            @Override
            public void onError(JSONObject error) {
                // Errors go to the shared callbackContext, so they reach the latest caller; the
                // listener is then unregistered by fileId, whether or not an error object was
                // given.
                if (error != null)
                    AttachmentPlugin.this.callbackContext.error(error);
                DownLoadManager.removeListener(originParam.extData.fileId, this);
            }

            @Override
            public void onProgressChanged(int currentByte, long currentLength, long totalLength) {
            }
        }, isVisible, true);
    }

    /**
     * Maps showFile result codes to replies: 0 marks the web engine as returning from an
     * attachment and succeeds; 1, 2 and 3 first delete the temp file. Any other code sends no
     * reply.
     */
    private ShowFileCallBack showFileCallBack = new ShowFileCallBack() {
        @Override
        public void onResult(int resultCode, String decryptFilePath) {
            // Stored before the switch so the cleanup calls in each case delete this result's file
            // and not an older one.
            decryptedFilePath = decryptFilePath;
            switch (resultCode) {
                case 0:
                    webView.getEngine().setIsFromAttach(true);
                    callbackContext.success();
                    break;
                // No app can open the file: a toast is shown on the UI thread, yet JavaScript
                // still receives success.
                case 1:
                    removeDecryptedTempFile();
                    //没有可打开该文件的应用
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cordova.getActivity(), cordova.getActivity().getString(R.string.app_not_found_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    callbackContext.success();
                    break;
                case 2:
                    removeDecryptedTempFile();
                    callbackContext.error(CMPToJsErrorEntityUtile.creatError(17004, cordova.getActivity().getString(R.string.rc_file_not_exist), ""));
                    break;
                case 3:
                    removeDecryptedTempFile();
                    callbackContext.error(CMPToJsErrorEntityUtile.creatError(17004, cordova.getActivity().getString(R.string.rc_uri_error), ""));
                    break;
            }
        }
    };

    /**
     * The return value of delete() is ignored and the field is not cleared, so later calls retry
     * the same path.
     */
    private void removeDecryptedTempFile() {
        if (decryptedFilePath != null) {
            File file = new File(decryptedFilePath);
            file.delete();
        }
    }

    /**
     * Deletes any remaining decrypted copy when the plugin is torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeDecryptedTempFile();
    }

    /**
     * Only request 1000 is handled: its temp file is removed however the screen closed, and any
     * result other than RESULT_OK is reported as "cancel request!".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1000) {
            removeDecryptedTempFile();
            if (resultCode != Activity.RESULT_OK) {
                if (callbackContext != null) {
                    callbackContext.error("cancel request!");
                }
            }
        }
    }

    /**
     * Uses request code 112; the rationale callback resumes at once without showing an
     * explanation. Success does nothing further, and denial opens the settings dialog with the
     * storage-permission message.
     */
    private void requestWritePermission() {
        AndPermission.with(cordova.getActivity())
                .requestCode(112)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // 调用rationale.resume()继续申请。
                        rationale.resume();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, List<String> grantPermissions) {
                        // 权限申请成功回调。
                    }

                    @Override
                    public void onFailed(int requestCode, List<String> deniedPermissions) {
                        // 权限申请失败回调。
                        String tip = cordova.getActivity().getString(R.string.file_permission) + " " + cordova.getActivity().getString(R.string.permission_message_permission_failed);
                        AndPermission.defaultSettingDialog(cordova.getActivity())
                                .setMessage(tip)
                                .show();
                    }
                })
                .start();
    }
}
