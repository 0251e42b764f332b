/*
 * Posts the bundled page version to the saved server's update endpoint. When the answer reports a
 * newer version, shows a one-button dialog on the top activity. A shared counter tags each check
 * so only the latest one reports back, and cancel() just increments the counter. On a forced
 * update, the button finishes the activity. On an optional update, the button records the version
 * as skipped, so later checks for that same version end quietly with a finish callback.
 */
package com.rentedex.cmp.manager.updateapp;

import android.app.Activity;
import android.app.Dialog;

import com.rentedex.cmp.R;
import com.rentedex.cmp.common.base.BaseApplication;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.m3_base.utils.M3StaticValue;
import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 向服务器检查应用更新。有新版本时提示（提示显示期间 isUpdateShow 为 true），
 * 选择“以后再说”的可选更新不再提示，直到 clearOptionalUpdateFlag()。
 */
public class CMPCheckUpdate {
    /**
     * Set when the dialog opens and cleared only by the optional-update button. The forced path
     * finishes the activity without clearing it.
     */
    public static final AtomicBoolean isUpdateShow = new AtomicBoolean(false);
    /** 无法连接服务器 */
    public static final int ERROR_OFFLINE = 13;
    /**
     * Sequence number of the latest check. An answer whose captured id no longer matches it is
     * dropped.
     */
    private static final AtomicInteger CHECKS = new AtomicInteger();
    /**
     * The version the user chose to skip. Only optional updates of exactly this version are
     * suppressed. It is held only in memory, so a process restart clears it.
     */
    private static String skippedVersion;

    /** isDownloadStart: an update download starts (the app is updated through the app market: never). */
    public interface DownloadListener {
        default void isDownloadStart() {
        }

        default void isDownloadError(int errorCode) {
        }

        default void isDownloadFinish(boolean isFinish) {
        }
    }

    public static void check(DownloadListener listener) {
        // The default timeout is 30 seconds, and the check is not marked as coming from login.
        check(listener, 30000L, false);
    }

    public static void check(DownloadListener listener, long timeoutMs, boolean fromLogin) {
        ServerInfo info = ServerInfoManager.getServerInfo();
        // With no server saved there is nothing to ask: the listener gets -1 at once and no id is
        // taken.
        if (info == null) {
            listener.isDownloadError(-1);
            return;
        }
        // The id is taken before the request, so a later check or a cancel() makes this one's
        // answer stale.
        int id = CHECKS.incrementAndGet();
        JSONObject body = new JSONObject();
        try {
            body.put("version", M3StaticValue.CHECK_UPDATE_VERSION).put("client", "androidphone");
        } catch (Exception e) {
            // keys are never null
        }
        OkHttpRequestUtil.postAsync(info.getServerurl() + M3UrlUtile.getVersionedUrlPath(info, "/api/app/checkUpdate"),
                body.toString(), (int) timeoutMs, new CMPStringHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // A newer check or a cancel() has run since this request started, so its
                        // result is discarded without any callback.
                        if (id != CHECKS.get()) {
                            return;
                        }
                        JSONObject data = null;
                        try {
                            data = new JSONObject(response).optJSONObject("data");
                        } catch (Exception e) {
                            // no update data
                        }
                        // optString returns "" when "version" is absent, so a missing version
                        // still compares safely against skippedVersion.
                        String version = data == null ? "" : data.optString("version");
                        Activity top = BaseApplication.getInstance().getTopActivity();
                        // Ends with finish(true) and no dialog when the answer is unreadable,
                        // reports no update, has no activity on top, or is an optional update of
                        // the skipped version. A forced update is shown even if its version was
                        // skipped.
                        if (data == null || !data.optBoolean("hasUpdate") || top == null
                                || (!data.optBoolean("force") && version.equals(skippedVersion))) {
                            listener.isDownloadFinish(true);
                            return;
                        }
                        showUpdate(top, version, data.optBoolean("force"), listener);
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (id == CHECKS.get()) {
                            int code = error.optInt("code");
                            // Example: code -1001 becomes ERROR_OFFLINE (13). Any other code
                            // passes through unchanged, including 0 when the error has no code.
                            listener.isDownloadError(code == -1009 || code == -1001 ? ERROR_OFFLINE : code);
                        }
                    }
                });
    }

    private static void showUpdate(Activity activity, String version, boolean force, DownloadListener listener) {
        // The flag goes up before the dialog is built, so other code sees an update in progress
        // from this point on.
        isUpdateShow.set(true);
        CMPDialogEntity entity = new CMPDialogEntity();
        entity.setTitle(activity.getString(R.string.update_title));
        // The version is passed as a format argument into the forced or the optional message
        // string.
        entity.setMessage(activity.getString(force ? R.string.update_force : R.string.update_optional, version));
        entity.setButtonTitles(Collections.singletonList(activity.getString(R.string.common_sure)));
        CMPDialogUtile.showAlertView(activity, entity, false, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog dialog, int index) {
                if (force) {
                    // 强制更新：不能继续使用旧版本
                    activity.finish();
                    return;
                }
                // Recorded before the listener is told, so any check answered afterwards sees this
                // version as skipped.
                skippedVersion = version;
                isUpdateShow.set(false);
                dialog.dismiss();
                listener.isDownloadFinish(true);
            }
        });
    }

    /** 取消进行中的检查：其结果不再回调 */
    public static void cancel() {
        // Incrementing the counter invalidates every check already in flight without stopping its
        // request. The answers still arrive but are discarded.
        CHECKS.incrementAndGet();
    }

    public static void clearOptionalUpdateFlag() {
        // Forgets the skipped version, so the next check offers that optional update again.
        skippedVersion = null;
    }
}
