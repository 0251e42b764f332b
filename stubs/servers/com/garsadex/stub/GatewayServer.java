/*
 * Stand-in for the VPN gateway that the SDK's native core talks to (test scope). It runs on a
 * free 127.0.0.1 port, answers the server-type probe, and serves the auth paths of SFConstants
 * as form POSTs answered with JSON {"code", "msg", "data", "twfid", "next"}: code 0 is success,
 * "next" names the auth step still missing (SMS, RAND, RENEW_PASSWORD, PRIMARY_SMS). It checks
 * users, passwords, certificates, phone codes and third-party codes against the accounts it was
 * given, and keeps the sessions (twfid) it hands out.
 */
package com.garsadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GatewayServer {
    public static final int ERR_BAD_PASSWORD = 1101;
    public static final int ERR_BAD_CODE = 1102;
    public static final int ERR_NO_SESSION = 1103;
    public static final int ERR_UNKNOWN_ACCOUNT = 1104;

    /** An account; the second step (SMS, RAND, RENEW_PASSWORD) is asked after the password. */
    public static final class Account {
        public final String name;
        public volatile String password;
        public String secondStep;
        public String phone;
        public String certificate;       // Base64 of the certificate file
        public String certPassword;
        public String thirdPartyCode;
        public volatile String sentCode; // the last SMS or random code handed out

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private static final class Session {
        final Account account;
        volatile String pending;         // the step still missing, null when logged in

        Session(Account account) {
            this.account = account;
        }
    }

    private final HttpServer http;
    private final String type;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The paths asked, in order. */
    public final CopyOnWriteArrayList<String> requests = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private GatewayServer(HttpServer http, String type) {
        this.http = http;
        this.type = type;
    }

    /** Starts a gateway of the given kind ("VPN" or "SDP") on a free port of 127.0.0.1. */
    public static GatewayServer start(String type) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        GatewayServer gateway = new GatewayServer(http, type);
        http.createContext("/", gateway::handle);
        http.start();
        return gateway;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Account addUser(String name, String password) {
        Account account = new Account(name, password);
        accounts.put(name, account);
        return account;
    }

    public int sessionCount() {
        return sessions.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        JSONObject reply;
        try {
            reply = answer(path, form(exchange));
        } catch (Exception e) {
            reply = null;
        }
        byte[] body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws Exception {
        Session session = p.containsKey("twfid") ? sessions.get(p.get("twfid")) : null;
        switch (path) {
            case "/por/server_type.csp":
                return new JSONObject().put("type", type);
            case "/por/login_psw.csp": {
                Account a = accounts.get(String.valueOf(p.get("svpn_name")));
                if (a == null || !a.password.equals(p.get("svpn_password"))) {
                    return error(ERR_BAD_PASSWORD, "用户名或密码错误");
                }
                return newSession(a, a.secondStep);
            }
            case "/por/login_cert.csp":
                for (Account a : accounts.values()) {
                    if (a.certificate != null && a.certificate.equals(p.get("svpn_cert"))
                            && a.certPassword.equals(p.get("svpn_cert_password"))) {
                        return newSession(a, null);
                    }
                }
                return error(ERR_BAD_PASSWORD, "证书或证书密码错误");
            case "/por/login_dingtalk.csp":
                for (Account a : accounts.values()) {
                    if (a.thirdPartyCode != null && a.thirdPartyCode.equals(p.get("dingtalk_code"))) {
                        return newSession(a, null);
                    }
                }
                return error(ERR_UNKNOWN_ACCOUNT, "第三方认证失败");
            case "/por/login_sms1.csp":
                if (p.containsKey("sms_phone")) {
                    for (Account a : accounts.values()) {
                        if (p.get("sms_phone").equals(a.phone)) {
                            return newSession(a, "PRIMARY_SMS");
                        }
                    }
                    return error(ERR_UNKNOWN_ACCOUNT, "手机号未绑定");
                }
                return step(session, p, p.containsKey("sms_code") ? "sms_code" : "svpn_inputsms");
            case "/por/rand_code.csp":
                return step(session, p, "svpn_rand_code");
            case "/por/changepwd.csp":
                if (session == null || session.pending == null) {
                    return error(ERR_NO_SESSION, "会话无效");
                }
                if (!session.account.password.equals(p.get("pripsw")) || p.get("newpsw") == null) {
                    return error(ERR_BAD_PASSWORD, "原密码错误");
                }
                session.account.password = p.get("newpsw");
                return loggedIn(session, p.get("twfid"));
            case "/por/login_ticket.csp":
                return session != null && session.pending == null
                        ? loggedIn(session, p.get("twfid")) : error(ERR_NO_SESSION, "会话无效");
            case "/por/logout.csp":
                sessions.remove(String.valueOf(p.get("twfid")));
                return new JSONObject().put("code", 0).put("msg", "logout");
            default:
                return null;
        }
    }

    /** A code step (SMS or random code): with the code it checks it, without it sends a new one. */
    private JSONObject step(Session session, Map<String, String> p, String codeKey) throws Exception {
        if (session == null || session.pending == null) {
            return error(ERR_NO_SESSION, "会话无效");
        }
        String code = p.get(codeKey);
        if (code == null) {
            return new JSONObject().put("code", 0).put("msg", "sent").put("data", sendCode(session.account));
        }
        if (!code.equals(session.account.sentCode)) {
            return error(ERR_BAD_CODE, "验证码错误");
        }
        return loggedIn(session, p.get("twfid"));
    }

    private JSONObject newSession(Account account, String pending) throws Exception {
        String twfid = UUID.randomUUID().toString();
        Session session = new Session(account);
        session.pending = pending;
        sessions.put(twfid, session);
        if (pending == null) {
            return loggedIn(session, twfid);
        }
        String data = "RENEW_PASSWORD".equals(pending) ? "" : sendCode(account);
        // an SMS code goes to the phone, a random code is shown to the user
        return new JSONObject().put("code", 0).put("msg", "next: " + pending).put("next", pending)
                .put("twfid", twfid).put("data", "RAND".equals(pending) ? data : "");
    }

    private String sendCode(Account account) {
        account.sentCode = String.format("%06d", random.nextInt(1000000));
        return account.sentCode;
    }

    private static JSONObject loggedIn(Session session, String twfid) throws Exception {
        session.pending = null;
        return new JSONObject().put("code", 0).put("msg", "login ok").put("twfid", twfid)
                .put("data", session.account.name);
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
