/*
 * Sends Mokey requests to the current server and turns the replies into callbacks. post builds the
 * URL from the stored server and sends the JSON body asynchronously. When the reply code is "200"
 * it passes the "data" object to an Answer; otherwise it passes a code and message. reqMokeyKeyId
 * and doMokey each wrap post and translate Answer into their own callback type.
 */
package com.rentedex.cmp.ui.mokey;

import android.app.Activity;

import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.ui.serversite.ServerSiteCheckUtil;

import org.json.JSONObject;

/** 魔盾（密钥）：向服务器查询账号的密钥，扫码激活或重置。 */
public class Mokey_Manger {

    private static void post(String api, JSONObject body, Answer answer) {
        ServerInfo info = ServerInfoManager.getServerInfo();
        // With no current server nothing is sent, and the caller gets code -1 with a null message.
        if (info == null) {
            answer.onError(-1, null);
            return;
        }
        OkHttpRequestUtil.postAsync(info.getServerurl() + M3UrlUtile.getVersionedUrlPath(info, api), body.toString(),
                new CMPStringHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The code is compared as a string, so both "200" and 200 in the reply
                            // count as success. onData may receive null when the reply has no data
                            // object.
                            if ("200".equals(json.optString("code"))) {
                                answer.onData(json.optJSONObject("data"));
                            } else {
                                // A non-numeric code falls back to -1; for example {"code":"E1"}
                                // gives -1.
                                answer.onError(json.optInt("code", -1), json.optString("message"));
                            }
                        } catch (Exception e) {
                            // A reply that is not valid JSON ends here, with code -1 and the parse
                            // message.
                            answer.onError(-1, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        // Transport errors keep the code from the error object, or 0 when it has
                        // none.
                        answer.onError(error.optInt("code"), error.optString("message"));
                    }
                });
    }

    private interface Answer {
        void onData(JSONObject data);

        void onError(int code, String message);
    }

    /** 账号的密钥编号：onUse(keyID, keyUUID) */
    public static void reqMokeyKeyId(Activity activity, String account, ServerSiteCheckUtil.VerifyInUseResult result) {
        JSONObject body = new JSONObject();
        try {
            // The account name is sent encoded. If encoding throws, no request is sent and the
            // error reaches the result with code -1.
            body.put("name", AndroidDesUtil.encode(account));
        } catch (Exception e) {
            result.onError(-1, e.getMessage());
            return;
        }
        post("/api/mokey/keyId", body, new Answer() {
            @Override
            public void onData(JSONObject data) {
                // Missing fields arrive as empty strings, since optString is used.
                result.onUse(data.optString("keyID"), data.optString("keyUUID"));
            }

            @Override
            public void onError(int code, String message) {
                result.onError(code, message);
            }
        });
    }

    /** op 2：用扫到的 qrData 激活/重置 key；op 0：按服务器给出的 key 处理 */
    public void doMokey(Activity activity, int op, String key, String qrData, MokeyCallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            // The body carries op, key and qrData; with org.json a null key or qrData leaves that
            // field out of the JSON.
            body.put("op", op).put("key", key).put("qrData", qrData);
        } catch (Exception e) {
            // keys are never null
        }
        post("/api/mokey/operate", body, new Answer() {
            @Override
            public void onData(JSONObject data) {
                // A success without a data object still calls onSuccess, with an empty string.
                callBack.onSuccess(data == null ? "" : data.optString("message"));
            }

            @Override
            public void onError(int code, String message) {
                callBack.onError(code, message);
            }
        });
    }
}
