/*
 * Stand-in for the VPN SDK's native core library (libgarsadexcore.so), which can't be had here.
 * stubs/native/garsadexcore.c implements the JNI methods of the SDK classes and forwards each one
 * to a static method of this class, which does the core's work in Java: line selection, primary
 * and secondary auth against the gateway over HTTP (the /por/*.csp paths of SFConstants), online
 * state, logout, the tunnel state, foreground/background and network state. It calls back the
 * listeners the SDK handed it (network work on its own worker thread) and reports state changes
 * as native events through SdpNativeRequest.
 */
package com.garsadex.standin;

import com.garsadex.atrust.JNIBridge.SdpNativeRequest;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFConstants;
import com.garsadex.sdk.base.SFLineResultListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFOnlineMessage;
import com.garsadex.sdk.base.SFOnlineResultListener;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;
import com.garsadex.sdk.base.SFTunnelExitListener;
import com.garsadex.sdk.base.interval.TunnelStatusListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class NativeCore {
    static final long ERR_NETWORK = 3001;
    static final long ERR_SELECT_LINE = 3002;
    static final long ERR_NOT_ONLINE = 3003;
    static final long ERR_CERT = 3004;
    private static final int TIMEOUT_MS = 5000;

    /** One native SDK instance (what the nativePtr points at). */
    private static final class Instance {
        volatile Object lineListener, authListener, logoutListener, onlineListener;
        volatile Object tunnelListener, tunnelExitListener, tunnelControlListener;
        volatile String url, twfid;
        volatile boolean authOk, tunnelRunning;
        volatile int generation;   // bumped by cancel: results of older requests are dropped
    }

    private static final AtomicLong NEXT_PTR = new AtomicLong(1);
    private static final Map<Long, Instance> INSTANCES = new ConcurrentHashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "garsadex-core");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean connected = true;

    private NativeCore() {
    }

    private static Instance get(long ptr) {
        Instance inst = INSTANCES.get(ptr);
        if (inst == null) {
            throw new IllegalStateException("no native instance " + ptr);
        }
        return inst;
    }

    // ---- SFSecuritySDK ----

    static long create(int sdkType, int flags) {
        long ptr = NEXT_PTR.getAndIncrement();
        INSTANCES.put(ptr, new Instance());
        return ptr;
    }

    static void setLineListener(long ptr, Object l) {
        get(ptr).lineListener = l;
    }

    static void setLogoutListener(long ptr, Object l) {
        get(ptr).logoutListener = l;
    }

    static void setOnlineListener(long ptr, Object l) {
        get(ptr).onlineListener = l;
    }

    static void logout(long ptr) {
        Instance inst = get(ptr);
        WORKER.execute(() -> {
            String twfid = inst.twfid;
            if (twfid != null) {
                try {
                    post(inst.url + "/por/logout.csp", single("twfid", twfid));
                } catch (Exception e) {
                    // the session ends here whatever the gateway answers
                }
            }
            endSession(inst);
            if (inst.logoutListener != null) {
                ((SFLogoutListener) inst.logoutListener).onLogout(SFLogoutType.LOGOUT_TYPE_USER_ACTIVE,
                        new SFBaseMessage(0, "logout", ""));
            }
        });
    }

    static boolean startAutoTicket(long ptr) {
        Instance inst = get(ptr);
        String twfid = inst.twfid;
        if (twfid == null) {
            return false;
        }
        int gen = inst.generation;
        WORKER.execute(() -> {
            JSONObject r = request(inst, gen, inst.url + SFConstants.AUTH_PATH_TICKET, single("twfid", twfid));
            if (r == null || gen != inst.generation) {
                return;
            }
            SFBaseMessage msg = message(r);
            if (msg.mErrCode == 0) {
                goOnline(inst, msg);
            } else if (inst.onlineListener != null) {
                ((SFOnlineResultListener) inst.onlineListener).onOnlineFailed(
                        new SFOnlineMessage(msg.mErrCode, msg.mErrStr, msg.mServerInfo));
            }
        });
        return true;
    }

    // ---- SFLineEntry: a line is usable when its address answers a TCP connect ----

    static void selectLine(long ptr, String url) {
        Instance inst = get(ptr);
        int gen = inst.generation;
        WORKER.execute(() -> {
            boolean ok;
            try (Socket socket = new Socket()) {
                URL u = new URL(url);
                int port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
                socket.connect(new InetSocketAddress(u.getHost(), port), TIMEOUT_MS);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            SFLineResultListener l = (SFLineResultListener) inst.lineListener;
            if (gen != inst.generation || l == null) {
                return;
            }
            if (ok) {
                l.onSelectLineSuccess(url);
            } else {
                l.onSelectLineFailed(new SFBaseMessage(ERR_SELECT_LINE, "no line available: " + url, ""));
            }
        });
    }

    static void cancelLine(long ptr) {
        get(ptr).generation++;
    }

    // ---- SFAuthEntry / SFSecondaryAuthEntry ----

    static void setAuthListener(long ptr, Object l) {
        get(ptr).authListener = l;
    }

    static void primaryAuth(long ptr, String url, int authType, String authPath, HashMap<String, String> params,
                            int authMode) {
        Instance inst = get(ptr);
        inst.url = url;
        inst.twfid = null;   // a new primary auth replaces the session
        inst.authOk = false;
        String path = authPath != null ? authPath : pathOf(SFAuthType.valueOfInt(authType));
        auth(inst, path, params);
    }

    static boolean secondaryAuth(long ptr, int authType, HashMap<String, String> params, int authMode) {
        Instance inst = get(ptr);
        if (inst.twfid == null) {
            return false;
        }
        params.put("twfid", inst.twfid);
        auth(inst, pathOf(SFAuthType.valueOfInt(authType)), params);
        return true;
    }

    static int authStatus(long ptr) {
        return get(ptr).authOk ? 1 : 0;   // SFAuthStatus: AuthStatusNone, AuthStatusAuthOk
    }

    static void regetSmsCode(long ptr, Object l) {
        reget(get(ptr), SFConstants.AUTH_PATH_SMS1, (ok, msg) -> ((SFRegetSmsListener) l).onRegetSmsCode(ok, msg));
    }

    static void regetRandCode(long ptr, Object l) {
        reget(get(ptr), SFConstants.AUTH_PATH_RANDCODE,
                (ok, msg) -> ((SFRegetRandCodeListener) l).onRegetRandCode(ok, msg));
    }

    static void cancelAuth(long ptr) {
        get(ptr).generation++;
    }

    static void destroy(long ptr) {
        Instance inst = INSTANCES.remove(ptr);
        if (inst != null) {
            inst.generation++;
        }
    }

    // ---- SFOnlineEntry: online while a session exists and the network is up ----

    static int onlineState(long ptr) {
        Instance inst = get(ptr);
        if (!inst.authOk) {
            return 0;
        }
        return connected ? 1 : 2;   // SFOnlineState values
    }

    // ---- SFTunnelEntry ----

    static void setTunnelControlListener(long ptr, Object l) {
        get(ptr).tunnelControlListener = l;
    }

    static void setTunnelListener(long ptr, Object l) {
        get(ptr).tunnelListener = l;
    }

    static void setTunnelExitListener(long ptr, Object l) {
        get(ptr).tunnelExitListener = l;
    }

    static void startTunnel(long ptr) {
        Instance inst = get(ptr);
        if (onlineState(ptr) != 1) {
            tunnelExit(inst, new SFBaseMessage(ERR_NOT_ONLINE, "not online", ""));
            return;
        }
        setTunnel(inst, true);
    }

    static void stopTunnel(long ptr) {
        Instance inst = get(ptr);
        if (inst.tunnelRunning) {
            setTunnel(inst, false);
            tunnelExit(inst, new SFBaseMessage(0, "tunnel stopped", ""));
        }
    }

    // ---- ActivityLifeManager, JniTool ----

    static void becomeBack() {
        event("appStateChanged", "background");
    }

    static void becomeFront() {
        event("appStateChanged", "foreground");
    }

    static void networkChanged(int isConnected) {
        connected = isConnected != 0;
        for (Instance inst : INSTANCES.values()) {
            if (inst.authOk) {
                event("onlineStateChanged", connected ? "online" : "offline");
            }
        }
    }

    static void nameserverChanged() {
        event("nameserverChanged", "");
    }

    // ---- the work ----

    private static String pathOf(SFAuthType type) {
        switch (type) {
            case AUTH_TYPE_PASSWORD:
                return SFConstants.AUTH_PATH_PASSWORD;
            case AUTH_TYPE_CERTIFICATE:
                return SFConstants.AUTH_PATH_CERTIFICATE;
            case AUTH_TYPE_RAND:
                return SFConstants.AUTH_PATH_RANDCODE;
            case AUTH_TYPE_RENEW_PASSWORD:
                return SFConstants.AUTH_PATH_RENEW_PWD;
            default:   // the SMS kinds
                return SFConstants.AUTH_PATH_SMS1;
        }
    }

    private static void auth(Instance inst, String path, HashMap<String, String> params) {
        int gen = inst.generation;
        WORKER.execute(() -> {
            SFAuthResultListener l = (SFAuthResultListener) inst.authListener;
            String certPath = params.remove(SFConstants.AUTH_KEY_CERT_PATH);
            if (certPath != null) {
                try {
                    params.put("svpn_cert", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(certPath).toPath())));
                } catch (Exception e) {
                    if (l != null) {
                        l.onAuthFailed(new SFBaseMessage(ERR_CERT, "can't read certificate: " + certPath, ""));
                    }
                    return;
                }
            }
            JSONObject r = request(inst, gen, inst.url + path, params);
            if (r == null || gen != inst.generation || l == null) {
                return;
            }
            SFBaseMessage msg = message(r);
            if (msg.mErrCode != 0) {
                l.onAuthFailed(msg);
                return;
            }
            inst.twfid = r.optString("twfid", inst.twfid);
            String next = r.optString("next");
            if (!next.isEmpty()) {
                l.onAuthProgress(SFAuthType.valueOf("AUTH_TYPE_" + next), msg);
                return;
            }
            l.onAuthSuccess(msg);
            goOnline(inst, msg);
        });
    }

    private interface RegetCallback {
        void done(boolean ok, SFBaseMessage msg);
    }

    private static void reget(Instance inst, String path, RegetCallback callback) {
        int gen = inst.generation;
        String twfid = inst.twfid;
        WORKER.execute(() -> {
            if (twfid == null) {
                callback.done(false, new SFBaseMessage(ERR_NOT_ONLINE, "no auth in progress", ""));
                return;
            }
            JSONObject r = request(inst, gen, inst.url + path, single("twfid", twfid));
            if (r != null && gen == inst.generation) {
                SFBaseMessage msg = message(r);
                callback.done(msg.mErrCode == 0, msg);
            }
        });
    }

    private static void goOnline(Instance inst, SFBaseMessage msg) {
        inst.authOk = true;
        event("onlineStateChanged", connected ? "online" : "offline");
        if (inst.onlineListener != null) {
            ((SFOnlineResultListener) inst.onlineListener).onOnlineSuccess(msg);
        }
    }

    private static void endSession(Instance inst) {
        boolean wasOnline = inst.authOk;
        inst.twfid = null;
        inst.authOk = false;
        if (inst.tunnelRunning) {
            setTunnel(inst, false);
        }
        if (wasOnline) {
            event("onlineStateChanged", "offline");
        }
    }

    private static void setTunnel(Instance inst, boolean running) {
        inst.tunnelRunning = running;
        if (inst.tunnelListener != null) {
            ((TunnelStatusListener) inst.tunnelListener).onTunnelStatusChanged(running ? 1 : 0);
        }
    }

    private static void tunnelExit(Instance inst, SFBaseMessage msg) {
        if (inst.tunnelExitListener != null) {
            ((SFTunnelExitListener) inst.tunnelExitListener).onTunnelExit(msg);
        }
    }

    private static void event(String type, String data) {
        SdpNativeRequest.sdpNativeRequestEventHandler(type, data);
    }

    private static SFBaseMessage message(JSONObject r) {
        return new SFBaseMessage(r.optLong("code", -1), r.optString("msg"), r.optString("data"));
    }

    private static HashMap<String, String> single(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** POST to the gateway; a network failure is reported to the auth listener, then null. */
    private static JSONObject request(Instance inst, int gen, String url, Map<String, String> params) {
        try {
            return post(url, params);
        } catch (Exception e) {
            SFAuthResultListener l = (SFAuthResultListener) inst.authListener;
            if (gen == inst.generation && l != null) {
                l.onAuthFailed(new SFBaseMessage(ERR_NETWORK, "gateway unreachable: " + e.getMessage(), ""));
            }
            return null;
        }
    }

    private static JSONObject post(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            if (status != 200) {
                return new JSONObject().put("code", status).put("msg", "HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }
}
