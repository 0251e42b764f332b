/*
 * Singleton that carries one scanned meeting code between steps. isPMQrCode stores the JSON, and
 * init records the activity and reports whether a code is waiting. gotoMeetingH5 then loads the
 * meeting page in that activity, and reset clears both. Because the code and activity live in
 * INSTANCE and are shared by all callers, reset must run when the meeting flow ends, or a later
 * init will still report success.
 */
package com.rentedex.cmp.ui.main.utile;

import android.app.Activity;

import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.m3_base.activity.CMPBaseWebActivity;

import org.json.JSONObject;

/** 无纸化会议的扫码登录：扫到会议码后切换服务器，再进入会议页面。 */
public class PMLoginUtil {
    private static final PMLoginUtil INSTANCE = new PMLoginUtil();
    private JSONObject qrCode;
    private Activity activity;

    public interface OnPMLoginListener {
        void onSuccess();

        void onFailed();
    }

    public static PMLoginUtil getInstance() {
        return INSTANCE;
    }

    /** 会议码带 meetingId：记下，等服务器切换后进入会议 */
    public boolean isPMQrCode(String server, JSONObject json) {
        if (json == null || !json.has("meetingId")) {
            return false;
        }
        // The whole JSON is kept so that gotoMeetingH5 can read meetingId from it later.
        qrCode = json;
        return true;
    }

    public boolean isQRCodeScaning() {
        return qrCode != null;
    }

    public void init(Activity activity, OnPMLoginListener listener) {
        this.activity = activity;
        if (qrCode != null) {
            // The listener hears success only when isPMQrCode has stored a code since the last
            // reset.
            listener.onSuccess();
        } else {
            listener.onFailed();
        }
    }

    public void gotoMeetingH5() {
        // Nothing happens unless a code is stored and init was given a CMPBaseWebActivity.
        if (qrCode != null && activity instanceof CMPBaseWebActivity) {
            ((CMPBaseWebActivity) activity).loadUrl(M3UrlUtile.getRequestM3PathForRentedex(
                    "/m3/apps/pm/meeting.html?meetingId=" + qrCode.optString("meetingId")));
        }
    }

    /** 会议页面显示本机信息：由会议页面自己读取，这里没有要做的 */
    public void showPaperlessDeviceInfo() {
    }

    public void reset() {
        qrCode = null;
        activity = null;
    }
}
