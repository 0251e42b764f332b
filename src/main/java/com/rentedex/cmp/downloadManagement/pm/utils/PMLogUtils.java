/*
 * Writes a meeting log line to the local debug log and posts it, with the current time in
 * milliseconds, to the server's client-log path. The post is asynchronous and both of its
 * callbacks ignore the result, so nothing is reported back; only an exception thrown while
 * building or starting the request is logged.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.lib_http.handler.CMPCheckSuccessStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;

import org.json.JSONObject;

/**
 * 无纸化会议的日志，记录在本地并上传到服务器
 */
public class PMLogUtils {

    public static final String PATH_SAVE_LOG = "/rentedex/rest/paperlessMeetingResource/saveClientLog";

    public static void saveLogToServer(String log) {
        LogUtils.d("PMLog", log);
        try {
            JSONObject json = new JSONObject();
            json.put("log", log);
            json.put("time", System.currentTimeMillis());
            OkHttpRequestUtil.postAsync(M3UrlUtile.getRequestM3Path(PATH_SAVE_LOG), json.toString(),
                    new CMPCheckSuccessStringHttpResponseHandler() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onError(JSONObject error) {
                        }
                    });
        } catch (Exception e) {
            LogUtils.e("PMLog", e.getMessage(), e);
        }
    }
}
