/*
 * Serves the server-defined login page and start page styles from per-server preferences. Saved
 * JSON is parsed with Gson, and an empty style is substituted when nothing is saved. getLoginStyle
 * also starts an asynchronous refresh from the server, so a changed style takes effect on the next
 * call, not the current one. getStartStyle only reads.
 */
package com.rentedex.cmp.manager.bg;

import android.app.Activity;

import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.utils.CMPSharedPreferenceUtil;

import org.json.JSONObject;

/** 后台取回并保存的服务器设置：登录页样式、启动页样式。 */
public class CMPBackgroundRequestsManager {
    private static final String KEY_LOGIN_STYLE = "loginStyle";

    public static class StartStyle {
        private String bg;

        public String getBg() {
            return bg;
        }
    }

    /** 已保存的登录页样式；同时向服务器取最新的样式，保存后下次使用 */
    public static LoginStyle getLoginStyle() {
        // The saved value is read before the request starts, so the returned style is always the
        // previously saved one, even if the refresh finishes quickly.
        LoginStyle style = GsonUtil.fromJson(CMPSharedPreferenceUtil.getStringValue(KEY_LOGIN_STYLE, true, false), LoginStyle.class);
        ServerInfo info = ServerInfoManager.getServerInfo();
        if (info != null) {
            // Without a saved server no request is made, and the saved or empty style is returned.
            OkHttpRequestUtil.getAsync(info.getServerurl() + M3UrlUtile.getVersionedUrlPath(info, "/api/login/style"),
                    new CMPStringHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            JSONObject data = null;
                            try {
                                // Only the "data" object is saved. An answer without it, or a body
                                // that is not JSON, leaves the saved style unchanged.
                                data = new JSONObject(response).optJSONObject("data");
                            } catch (Exception e) {
                                // not a style answer: keep the saved one
                            }
                            if (data != null) {
                                CMPSharedPreferenceUtil.putStringValue(KEY_LOGIN_STYLE, data.toString(), true, false);
                            }
                        }

                        // Request failures are ignored, and the saved style stays in use.
                        @Override
                        public void onError(JSONObject error) {
                        }
                    });
        }
        // Never returns null, so callers can read fields directly. An empty LoginStyle has null
        // strings and a maskAlpha of 0.
        return style == null ? new LoginStyle() : style;
    }

    public static StartStyle getStartStyle() {
        // Reads the per-server "startStyle" entry. Nothing in this class writes that entry.
        StartStyle style = GsonUtil.fromJson(CMPSharedPreferenceUtil.getStringValue("startStyle", true, false), StartStyle.class);
        return style == null ? new StartStyle() : style;
    }

    /** 离线进入时消息服务的登录：消息服务在联网后由主页面连接，这里没有要做的 */
    public static void ucLogin(Activity activity) {
    }
}
