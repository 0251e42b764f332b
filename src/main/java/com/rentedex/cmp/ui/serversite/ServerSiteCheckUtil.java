/*
 * Verifies server addresses by calling the check endpoint on each URL in turn and stopping at the
 * first usable reply. check drives the chain: on a failed or unusable reply it moves to the next
 * index, and it reports an error only after the last URL. verifyServer then turns the reply into a
 * server record, merges it into a matching saved record and stores it as current.
 * Associated-account servers are the exception and are returned unsaved. verifyServerInUse passes
 * the URL and the raw reply straight to the caller.
 */
package com.rentedex.cmp.ui.serversite;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.rentedex.cmp.R;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.db.object.ServerInfoRealmObject;

import org.json.JSONObject;

/**
 * 校验服务器地址：依次向 urls 询问服务器信息（标识、版本、上下文路径），第一个给出可用回答的地址即为
 * 该服务器的地址。
 */
public class ServerSiteCheckUtil {
    /** 服务器信息接口 */
    public static final String CHECK_PATH = "/api/verification/checkServer";
    public static final String ADD_TYPE_ASS_ACCOUNT = "fromAssAccount";

    public static class Params {
        public Context context;
        public String[] urls;
        public String contextPath;
        public String hint;
        /** 要更新的服务器记录的 pKey，新增时为 null */
        public String updateServerKey;
        /** "fromAssAccount"：关联账号的服务器，只校验不保存 */
        public String addType;
        /** 预置地址：已有同一服务器时直接切换到它 */
        public boolean presetSwitchIfExists;
        public VerifyResult verifyResult;
        public VerifyInUseResult verifyInUseResult;
    }

    public interface VerifyResult {
        void onSuccess(ServerInfoRealmObject serverInfo);

        void onError(int errorCode, String errorMsg);
    }

    public interface VerifyInUseResult {
        void onUse(String url, String result);

        void onError(int errorCode, String errorMsg);
    }

    /** 校验地址并保存为当前服务器（关联账号的服务器不保存），结果交给 params.verifyResult */
    public static void verifyServer(Params params) {
        check(params, 0, new VerifyInUseResult() {
            @Override
            public void onUse(String url, String result) {
                Uri uri = Uri.parse(url);
                // A URL without a port gives -1 from Uri, and that is stored as an empty port.
                ServerInfo fresh = getServerBeanFromResult(uri.getScheme(), uri.getHost(),
                        uri.getPort() < 0 ? "" : String.valueOf(uri.getPort()), params.hint, result);
                // Associated-account servers are flagged and returned without touching the saved
                // list.
                if (ADD_TYPE_ASS_ACCOUNT.equals(params.addType)) {
                    fresh.setFromAssAccount(true);
                    params.verifyResult.onSuccess(fresh.getRealmObj());
                    return;
                }
                ServerInfo stored = TextUtils.isEmpty(params.updateServerKey) ? null
                        : ServerInfoManager.getServerInfo(params.updateServerKey);
                // With no key to update, a saved record is looked up by server ID instead.
                if (stored == null) {
                    for (ServerInfo info : ServerInfoManager.getServerInfoList()) {
                        // A saved record matches when it is not an associated-account server, has
                        // the same server ID, and either presetSwitchIfExists is set or the base
                        // URL is the same. For example, the same ID with a different base URL
                        // matches only when presetSwitchIfExists is set. The loop does not stop at
                        // a match, so the last match wins.
                        if (!info.isFromAssAccount() && fresh.getServerID().equals(info.getServerID())
                                && (params.presetSwitchIfExists || fresh.getBaseUrl().equals(info.getBaseUrl()))) {
                            stored = info;
                        }
                    }
                }
                // With no match the fresh record is saved as a new one; otherwise the saved record
                // keeps its identity and takes the fresh fields.
                ServerInfo info = getUpdateServerInfo(stored, fresh);
                ServerInfoManager.setServerInfo(info);
                params.verifyResult.onSuccess(info.getRealmObj());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                params.verifyResult.onError(errorCode, errorMsg);
            }
        });
    }

    /** 校验服务器可用，把第一个可用地址和服务器的回答交给 params.verifyInUseResult */
    public static void verifyServerInUse(Params params) {
        check(params, 0, params.verifyInUseResult);
    }

    /**
     * params.urls must hold at least one entry, since the first call reads index 0.
     */
    private static void check(Params params, int index, VerifyInUseResult result) {
        ServerInfo probe = new ServerInfo();
        // The probe record carries only the context path, so the check path gets the right prefix.
        probe.setContextPath(params.contextPath);
        String url = params.urls[index];
        OkHttpRequestUtil.getAsync(url + M3UrlUtile.getVersionedUrlPath(probe, CHECK_PATH), new CMPStringHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // The parse serves only as a validity test, so a placeholder scheme and host are
                // used and the record is discarded.
                if (getServerBeanFromResult("http", "h", "", null, response) != null) {
                    result.onUse(url, response);
                } else {
                    next(-1);
                }
            }

            @Override
            public void onError(JSONObject error) {
                // The code of the last failure is what reaches onError; an unusable reply counts
                // as -1.
                next(error.optInt("code"));
            }

            private void next(int code) {
                if (index + 1 < params.urls.length) {
                    check(params, index + 1, result);
                } else {
                    // The message is always the generic server_url_error text, whatever the
                    // failure was.
                    result.onError(code, params.context.getString(R.string.server_url_error));
                }
            }
        });
    }

    /**
     * 由服务器信息接口的回答建立服务器记录；回答不可用时为 null。
     * 回答：{"code":"200","data":{"serverID":..,"serverVersion":..,"contextPath":..}}
     */
    public static ServerInfo getServerBeanFromResult(String scheme, String host, String port, String hint, String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("data");
            // A usable reply needs both a "200" code and a non-empty serverID. A missing data
            // object throws and also ends in null.
            if (!"200".equals(json.optString("code")) || TextUtils.isEmpty(data.optString("serverID"))) {
                return null;
            }
            ServerInfo info = new ServerInfo();
            info.setScheme(scheme);
            info.setHost(host);
            info.setPort(port);
            info.setHint(hint);
            info.setServerID(data.getString("serverID"));
            info.setServerVersion(data.optString("serverVersion"));
            info.setContextPath(data.optString("contextPath"));
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 把服务器的最新信息并入已保存的记录（保留记录的 pKey、是否当前、来源）；
     * 没有已保存的记录时就是最新信息，没有最新信息时为 null。
     */
    public static ServerInfo getUpdateServerInfo(ServerInfo old, ServerInfo fresh) {
        // For example, a null old record returns fresh, and a null fresh record returns null.
        if (fresh == null || old == null) {
            return fresh;
        }
        old.setServerID(fresh.getServerID());
        old.setScheme(fresh.getScheme());
        old.setHost(fresh.getHost());
        old.setPort(fresh.getPort());
        old.setServerVersion(fresh.getServerVersion());
        old.setContextPath(fresh.getContextPath());
        // An empty fresh hint keeps the saved hint, so verifying again without a hint does not
        // erase it.
        if (!TextUtils.isEmpty(fresh.getHint())) {
            old.setHint(fresh.getHint());
        }
        return old;
    }
}
