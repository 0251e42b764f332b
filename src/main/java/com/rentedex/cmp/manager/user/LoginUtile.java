/*
 * Calls the saved server's login-related APIs. login builds an encoded request from a
 * LoginListener's fields. On a "200" answer it saves the session and the user record, then calls
 * onLoginInterfaceSuccess followed by onSuccess. doAfterLogin then fetches config, app packages,
 * navigation and, for a fast login, the member record on a background thread. Each stage's flag is
 * posted to the main thread so AppConfingManager can signal the page once all three are in. Device
 * binding and the org-code lookup share the answer() handler, which turns a "200" reply into a
 * typed result.
 */
package com.rentedex.cmp.manager.user;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rentedex.cmp.R;
import com.rentedex.cmp.cmpex.CMPErrorCode;
import com.rentedex.cmp.common.utils.DeviceUtils;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;
import com.rentedex.cmp.lib_http.cookie.CookieManager;
import com.rentedex.cmp.lib_http.entity.SessionInfo;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.activity.CMPBaseWebActivity;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.ServerUserEntity;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.entity.CMPResultCallback;
import com.rentedex.cmp.m3_base.manager.MAppManager;
import com.rentedex.cmp.m3_base.utils.CMPSharedPreferenceUtil;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;
import com.rentedex.cmp.manager.AppConfingManager;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 登录当前服务器：账号密码（加短信验证码、图形验证码）、手机号、魔盾或第三方参数。
 * 成功后保存会话与用户，失败时把服务器的错误码交给 LoginListener。
 */
public class LoginUtile {
    /**
     * Supplies resource strings and the device id's context. In back() it reaches the page's web
     * view when it is a CMPBaseWebActivity.
     */
    private final Activity activity;

    public LoginUtile(Activity activity) {
        this.activity = activity;
    }

    /** 一次登录的参数与结果回调。 */
    public static abstract class LoginListener {
        public boolean isAuto;
        public boolean isPhoneLoginFaildLast;
        public String account;
        public String passWord;
        public String smsCode;
        /**
         * When login picks the loginType, isMokey takes precedence over isPhoneVerifyLogin, which
         * takes precedence over isPhoneLogin.
         */
        public boolean isMokey;
        /**
         * JSON holding loginName and password. It is used only when account is empty, and is then
         * also sent whole as thirdParams.
         */
        public String threeLoginPar;
        public boolean onlyLogin;
        public boolean isPhoneLogin;
        public boolean isPhoneVerifyLogin;
        public boolean isPhoneVerifyLoginByMsg;
        public String verify;
        public String orgCode;

        protected abstract void onSuccess();

        protected abstract void onError(CMPErrorCode errorCode);

        /** 服务器已接受登录，会话已保存 */
        protected void onLoginInterfaceSuccess() {
        }

        /**
         * The default reports true at once without any check.
         */
        public void onServerChange(CMPResultCallback<Boolean> callback) {
            callback.onSuccess(true);
        }

        public CordovaWebView onGetWebView() {
            return null;
        }

        public void onIntercept() {
        }

        public void onFinishIntercept() {
        }
    }

    /**
     * Every endpoint in this class is built here, so the server URL and the versioned path always
     * come from the same ServerInfo.
     */
    private static String url(ServerInfo info, String api) {
        return info.getServerurl() + M3UrlUtile.getVersionedUrlPath(info, api);
    }

    public void login(LoginListener listener) {
        ServerInfo info = ServerInfoManager.getServerInfo();
        // With no saved server, login fails at once with code -1 and sends no request.
        if (info == null) {
            listener.onError(new CMPErrorCode(-1, activity.getString(R.string.login_no_server), null));
            return;
        }
        String account = listener.account;
        String password = listener.passWord;
        JSONObject body = new JSONObject();
        try {
            // Third-party parameters replace the account and password only when no account was
            // typed. A threeLoginPar that is not valid JSON throws here and is reported as -1 with
            // the parse message.
            if (TextUtils.isEmpty(account) && !TextUtils.isEmpty(listener.threeLoginPar)) {
                // 第三方应用带来的登录参数
                JSONObject third = new JSONObject(listener.threeLoginPar);
                account = third.optString("loginName");
                password = third.optString("password");
                body.put("thirdParams", listener.threeLoginPar);
            }
            // A null account or password is sent as an encoded empty string instead of failing.
            body.put("name", AndroidDesUtil.encode(account == null ? "" : account));
            body.put("password", AndroidDesUtil.encode(password == null ? "" : password));
            // Example: with isMokey and isPhoneLogin both true, "mokey" is sent. With all three
            // flags false, "account" is sent.
            body.put("loginType", listener.isMokey ? "mokey" : listener.isPhoneVerifyLogin ? "phoneVerify"
                    : listener.isPhoneLogin ? "phone" : "account");
            // JSONObject.put with a null value removes the key, so an unset smsCode, verify or
            // orgCode is simply left out of the body.
            body.put("smsCode", listener.smsCode);
            body.put("verifyCode", listener.verify);
            body.put("orgCode", listener.orgCode);
            body.put("client", "androidphone");
            body.put("deviceCode", DeviceUtils.getUuid(activity.getApplicationContext()));
            body.put("timezone", DeviceUtils.getTimeZoneID());
        } catch (Exception e) {
            listener.onError(new CMPErrorCode(-1, e.getMessage(), null));
            return;
        }
        // Copies for the anonymous handler, since account and password may have been reassigned
        // above and are not effectively final.
        String finalAccount = account;
        String finalPassword = password;
        OkHttpRequestUtil.postAsync(url(info, "/api/login"), body.toString(), 30000, new CMPStringHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Any code other than "200" means the login was refused. The server's code (or
                    // -1), message and detail go to onError unchanged.
                    if (!"200".equals(json.optString("code"))) {
                        listener.onError(new CMPErrorCode(json.optInt("code", -1), json.optString("message", null),
                                json.optString("detail", null)));
                        return;
                    }
                    // A success answer with no data, or one that is malformed, throws inside
                    // saveLogin and ends as a generic login failure with code -1.
                    saveLogin(info, json.getJSONObject("data"), response, finalAccount, finalPassword);
                } catch (Exception e) {
                    listener.onError(new CMPErrorCode(-1, activity.getString(R.string.login_fail), null));
                    return;
                }
                // Both success callbacks run only after the session and user are saved, and always
                // in this order.
                listener.onLoginInterfaceSuccess();
                listener.onSuccess();
            }

            @Override
            public void onError(JSONObject error) {
                // A transport error passes on the handler's code (0 when absent) with its message
                // and detail.
                listener.onError(new CMPErrorCode(error.optInt("code"), error.optString("message", null), error.optString("detail", null)));
            }
        });
    }

    /**
     * Sets the HTTP session from the ticket and token first. Then looks up the stored user by
     * server and member id, updating that record if one exists, or creating a new one. Stores the
     * raw login answer along with the encoded login name, password and phone.
     */
    private static void saveLogin(ServerInfo info, JSONObject data, String response, String account, String password) throws Exception {
        ServerUserEntity entity = GsonUtil.fromJson(data, ServerUserEntity.class);
        SessionInfo session = new SessionInfo();
        session.setJsessionId(entity.getTicket());
        session.setToken(data.optString("token"));
        CookieManager.setSession(session);
        ServerUserEntity.CurrentMember member = entity.getCurrentMember();
        // Reusing the existing record keeps any fields this method does not set.
        UserInfo user = CMPUserInfoManager.getUserInfoByServerIDAndUserId(info.getServerID(), member.getId());
        user = user == null ? new UserInfo() : user;
        user.setServerID(info.getServerID());
        user.setUserID(member.getId());
        user.setUserName(member.getName());
        user.setAccountID(member.getAccountId());
        user.setAccShortName(member.getAccShortName());
        user.setStatisticId(entity.getStatisticId());
        user.setJessionId(entity.getTicket());
        user.setLoginResult(response);
        user.setLoginName(AndroidDesUtil.encode(account));
        user.setUserPassword(AndroidDesUtil.encode(password));
        String phone = data.optJSONObject("currentMember").optString("phone");
        // An empty phone is stored as "" rather than as an encoded empty string.
        user.setPhoneNumber(phone.isEmpty() ? "" : AndroidDesUtil.encode(phone));
        CMPUserInfoManager.setUserInfo(user);
    }

    /**
     * 登录后的数据准备：向服务器取回配置（阅读控件的授权码另取）、应用列表（下载本地还没有的版本）、
     * 导航与用户信息（登录答复已带时不取，快速登录时取），保存在本地供离线登录使用；
     * 每项答复回来后置其标志（未取到时沿用本地保存的），再同步给页面
     */
    public void doAfterLogin(String loginResult, boolean fastLogin, boolean sync) {
        // Marks the login as online and clears all three flags before any fetch, so a page sync
        // cannot fire on flags left over from an earlier login.
        CMPUserInfoManager.setIsOffLineLogin(false);
        AppConfingManager.configBack = false;
        AppConfingManager.applistBack = false;
        AppConfingManager.userBack = false;
        // Captured on the calling thread. All background fetches go to this server and update this
        // user object.
        ServerInfo info = ServerInfoManager.getServerInfo();
        UserInfo user = CMPUserInfoManager.getUserInfo();
        // Each fetch blocks, so the stages run strictly in order: config, app packages,
        // navigation, then the user.
        new Thread(() -> {
            JSONObject config = fetch(info, "/api/app/config");
            JSONObject ofd = fetch(info, "/api/app/config/ofd");
            if (config != null) {
                // Saved per server and per user, replacing any stored value.
                LocalDataUtile.saveDataForKey("config_key", config.toString(), true, true);
                // 服务器的产品类型（产品对象的 JSON，或 "gov" 这样的字符串），按服务器保存
                CMPSharedPreferenceUtil.putStringValue("v5ProductType", config.optJSONObject("data").optString("productType", null), true, false);
            }
            if (ofd != null) {
                LocalDataUtile.saveDataForKey("config_key_ofd", ofd.toString(), true, true);
            }
            // Posted only after the saves above, so the flag never goes up before the config is
            // stored.
            back(() -> AppConfingManager.configBack = true, sync);
            JSONObject apps = fetch(info, "/api/app/list");
            JSONArray list = apps == null ? null : apps.optJSONArray("data");
            for (int i = 0; list != null && i < list.length(); i++) {
                // 每个应用包单独取：一个失败只记下，其余的照常下载
                try {
                    JSONObject app = list.getJSONObject(i);
                    String line = app.getString("productLine");
                    String name = app.getString("appName");
                    String version = app.getString("version");
                    // A package whose productLine/appName/version folder already exists is
                    // skipped, so each version downloads only once.
                    if (!new File(MAppManager.getAppsRoot(), line + "/" + name + "/" + version).exists()) {
                        // The download runs synchronously on this thread. A failed download or
                        // install is caught below and affects only this package.
                        MAppManager.install(line, name, version, OkHttpRequestUtil.getSyncBytes(info.getServerurl() + app.getString("url")));
                    }
                } catch (Exception e) {
                    LogUtils.e("LoginUtile", "app list", e);
                }
            }
            back(() -> AppConfingManager.applistBack = true, sync);
            JSONObject navBar = fetch(info, "/api/navbar");
            if (navBar != null) {
                // Stored as the text of "data", per server and per user. When "data" is absent,
                // optString stores "".
                CMPSharedPreferenceUtil.putStringValue("navBar", navBar.optString("data"), true, true);
            }
            // 刚登录时登录答复已带用户信息（login 已保存）；快速登录沿用的是上次的，向服务器取
            JSONObject member = fastLogin ? fetch(info, "/api/user/" + user.getUserID()) : null;
            if (member != null) {
                ServerUserEntity.CurrentMember current = GsonUtil.fromJson(member.optJSONObject("data"), ServerUserEntity.CurrentMember.class);
                user.setUserName(current.getName());
                user.setAccountID(current.getAccountId());
                user.setAccShortName(current.getAccShortName());
                CMPUserInfoManager.setUserInfo(user);
            }
            // The user flag is set whether or not the member fetch ran or succeeded.
            back(() -> AppConfingManager.userBack = true, sync);
        }).start();
    }

    /** GET 服务器的 api 并等答复：code 为 "200" 时为答复，否则（或未连上）为 null */
    private static JSONObject fetch(ServerInfo info, String api) {
        try {
            // No connection or a body that is not JSON is logged and treated the same as a refused
            // answer.
            JSONObject json = new JSONObject(new String(OkHttpRequestUtil.getSyncBytes(url(info, api)), "UTF-8"));
            return "200".equals(json.optString("code")) ? json : null;
        } catch (Exception e) {
            LogUtils.e("LoginUtile", api, e);
            return null;
        }
    }

    /** 一项答复已回来：在主线程置其标志，sync 时把已取回的同步给页面 */
    private void back(Runnable flag, boolean sync) {
        // Posting to the main looper keeps the static flags and the web view call on the UI
        // thread, in the order the stages finish.
        new Handler(Looper.getMainLooper()).post(() -> {
            flag.run();
            // Without sync, or from an activity that is not a CMPBaseWebActivity, only the flag is
            // set, and a later sysAll call has to notify the page.
            if (sync && activity instanceof CMPBaseWebActivity) {
                AppConfingManager.sysAll(((CMPBaseWebActivity) activity).appView);
            }
        });
    }

    /** 把会话写进页面的 Cookie */
    public void sysCookie(CordovaWebView webView, CMPResultCallback<Boolean> callback) {
        ServerInfo info = ServerInfoManager.getServerInfo();
        SessionInfo session = CookieManager.getSession();
        // Fails with -1 and "no session" when there is no server, no saved session, or an empty
        // session id.
        if (info == null || session == null || TextUtils.isEmpty(session.getJsessionId())) {
            callback.onError(new CMPErrorCode(-1, "no session", null));
            return;
        }
        // The fully qualified android.webkit.CookieManager is the WebView's cookie store, separate
        // from the imported CookieManager that holds the session.
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        // Only the session id is written, scoped to the whole site by path=/. flush() persists it
        // to disk at once.
        cookies.setCookie(info.getServerurl(), "JSESSIONID=" + session.getJsessionId() + "; path=/");
        cookies.flush();
        callback.onSuccess(true);
    }

    /** 登录令牌已失效 */
    public static boolean checkTokenExpired() {
        return !CookieManager.isTokenOk();
    }

    /** 申请把本设备绑定到账号 */
    public static void requestDeviceBind(Activity activity, boolean isPhoneLogin, String account, CMPResultCallback<Boolean> callback) {
        // Shorthand that uses the currently saved server.
        requestDeviceBind(activity, ServerInfoManager.getServerInfo(), isPhoneLogin, account, callback);
    }

    /** 申请把本设备绑定到服务器 info 上的账号 */
    public static void requestDeviceBind(Activity activity, ServerInfo info, boolean isPhoneLogin, String account, CMPResultCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            // The account is encoded the same way as at login, and deviceName is the device model.
            body.put("name", AndroidDesUtil.encode(account)).put("phoneLogin", isPhoneLogin)
                    .put("deviceCode", DeviceUtils.getUuid(activity.getApplicationContext()))
                    .put("deviceName", android.os.Build.MODEL);
        } catch (Exception e) {
            callback.onError(new CMPErrorCode(-1, e.getMessage(), null));
            return;
        }
        // Success is reported as Boolean.TRUE, and no data is read from the answer.
        OkHttpRequestUtil.postAsync(url(info, "/api/device/bind"), body.toString(), answer(callback, null));
    }

    /** 按组织码查服务器地址 */
    public void getServerByOrgCode(String orgCode, CMPResultCallback<String> callback) {
        // The lookup is sent to the currently saved server, and the address found comes back as
        // the "url" string inside data.
        ServerInfo info = ServerInfoManager.getServerInfo();
        JSONObject body = new JSONObject();
        try {
            body.put("orgCode", orgCode);
        } catch (Exception e) {
            // the key is never null
        }
        OkHttpRequestUtil.postAsync(url(info, "/api/org/server"), body.toString(), answer(callback, "url"));
    }

    /** 服务器答复 code 为 "200" 时成功：dataKey 为空时结果为 true，否则为 data 中该项 */
    @SuppressWarnings("unchecked")
    private static <T> CMPStringHttpResponseHandler answer(CMPResultCallback<T> callback, String dataKey) {
        return new CMPStringHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if ("200".equals(json.optString("code"))) {
                        // T must be Boolean when dataKey is null and String otherwise, which is
                        // how the two callers in this class use it.
                        callback.onSuccess(dataKey == null ? (T) Boolean.TRUE : (T) json.getJSONObject("data").getString(dataKey));
                    } else {
                        callback.onError(new CMPErrorCode(json.optInt("code", -1), json.optString("message", null), null));
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or one missing data or the key, ends here with code
                    // -1, and the raw response is passed as detail.
                    callback.onError(new CMPErrorCode(-1, e.getMessage(), response));
                }
            }

            @Override
            public void onError(JSONObject error) {
                // Transport errors are mapped the same way as in login: the handler's code (0 when
                // absent), message and detail.
                callback.onError(new CMPErrorCode(error.optInt("code"), error.optString("message", null), error.optString("detail", null)));
            }
        };
    }
}
