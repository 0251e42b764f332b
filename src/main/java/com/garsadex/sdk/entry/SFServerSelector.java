/*
 * Learns whether a server is VPN or SDP by fetching a fixed path under the caller's URL, on a new
 * thread for each execute call, and passes the result to a Callback. cancel and destoryInstance do
 * not stop the request; the worker checks both only after the request ends. Static helpers store
 * the last type in SPUtil under its constant name.
 */
package com.garsadex.sdk.entry;

import android.java.com.sangfor.sdk.utils.SPUtil;

import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.base.serverselector.ServerInfo;
import com.garsadex.sdk.utils.SFLogN;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 服务器选择：向接入地址询问服务器类型（VPN或SDP），并记住上次的类型
 */
public class SFServerSelector {
    private static final String TAG = "SFServerSelector";
    private static final String SERVER_TYPE_PATH = "/por/server_type.csp";
    /**
     * Sent for any exception during the query; ERROR_UNKNOWN_SERVER means a reply came but named
     * no known type.
     */
    public static final long ERROR_CONNECT_FAILED = 2008L;
    public static final long ERROR_UNKNOWN_SERVER = 2009L;

    public interface Callback {
        void onResult(SFBaseMessage message, ServerInfo info);
    }

    private final String mInputUrl;
    /**
     * Volatile because caller threads write these fields while the worker thread reads them.
     */
    private volatile Callback mCallback;
    private volatile boolean mCanceled = false;

    private SFServerSelector(String inputUrl, Callback callback) {
        mInputUrl = inputUrl;
        mCallback = callback;
    }

    public static SFServerSelector create(String inputUrl, Callback callback) {
        return new SFServerSelector(inputUrl, callback);
    }

    /**
     * 在后台线程询问服务器类型，结果通过Callback返回
     *
     * @param timeout 超时时间，单位秒
     */
    public void execute(final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SFBaseMessage message;
                ServerInfo info = null;
                try {
                    // Converts seconds to milliseconds, e.g. 5 becomes 5000. 0 means no timeout,
                    // and a negative value throws and is reported as a connect failure.
                    SFSDKType type = queryServerType(timeout * 1000);
                    // info is set even for an unknown type and stays null only when an exception
                    // was thrown.
                    info = new ServerInfo(type, mInputUrl);
                    message = type == SFSDKType.SDK_TYPE_UNKNOWN
                            ? new SFBaseMessage(ERROR_UNKNOWN_SERVER, "unknown server type", "")
                            : new SFBaseMessage(0, "", "");
                } catch (Exception e) {
                    SFLogN.warn(TAG, "select server failed: " + mInputUrl, e);
                    message = new SFBaseMessage(ERROR_CONNECT_FAILED, "connect server failed: " + e.getMessage(), "");
                }
                // Read once, so a destoryInstance between the check and the call cannot lead to
                // calling null.
                Callback callback = mCallback;
                if (!mCanceled && callback != null) {
                    callback.onResult(message, info);
                }
            }
        }, TAG).start();
    }

    private SFSDKType queryServerType(int timeoutMillis) throws Exception {
        // The path is appended as it is, so an input URL that ends in a slash gets a double slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(mInputUrl + SERVER_TYPE_PATH).openConnection();
        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);
        // An HTTP error status makes getInputStream throw, and execute reports that as a connect
        // failure.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // A body that is not a JSON object throws, and execute reports a connect failure. A
            // missing type reads as empty, and matching is case-sensitive, so vpn gives
            // SDK_TYPE_UNKNOWN.
            String type = new JSONObject(out.toString("UTF-8")).optString("type");
            if ("VPN".equals(type)) {
                return SFSDKType.SDK_TYPE_VPN;
            }
            return "SDP".equals(type) ? SFSDKType.SDK_TYPE_SDP : SFSDKType.SDK_TYPE_UNKNOWN;
        } finally {
            conn.disconnect();
        }
    }

    public void cancel() {
        mCanceled = true;
    }

    public void destoryInstance() {
        mCallback = null;
    }

    public static SFSDKType getLastServerType() {
        Object type = SPUtil.get(SFConstants.SP_LAST_SERVER_TYPE_KEY, SFSDKType.SDK_TYPE_UNKNOWN.name());
        try {
            // A stored value that is not a constant name, such as "5", falls back to
            // SDK_TYPE_UNKNOWN.
            return SFSDKType.valueOf(String.valueOf(type));
        } catch (IllegalArgumentException e) {
            return SFSDKType.SDK_TYPE_UNKNOWN;
        }
    }

    public static void setLastServerType(SFSDKType type) {
        // Stored as the constant name so getLastServerType can parse it; the write is dropped
        // silently before SPUtil.init.
        SPUtil.put(SFConstants.SP_LAST_SERVER_TYPE_KEY, type.name());
    }
}
