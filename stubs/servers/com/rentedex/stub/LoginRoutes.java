/*
 * Stand-in for the app server's login paths (see AppServer): the users it keeps, login with
 * account and password (with the SMS code it sent and, after a wrong password, the captcha of
 * the session; the answer carries the site's config), SMS codes, captcha images, device binding,
 * the login page style, the update check and the key-device (mokey) paths. The app's LoginUtile,
 * CMPCheckUpdate, Mokey_Manger, CMPBackgroundRequestsManager and IpPhoneNumFragment call these.
 */
package com.rentedex.stub;

import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class LoginRoutes implements AppServer.Routes {

    /** A user of the server. */
    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public final String name;
        public String password;
        public final String phone;
        /** with device binding on, only bound devices may log in */
        public boolean bindDevice;
        public final Set<String> devices = ConcurrentHashMap.newKeySet();
        /** a wrong password was given: the next login needs the captcha */
        boolean needsCaptcha;

        User(String name, String password, String phone) {
            this.name = name;
            this.password = password;
            this.phone = phone;
        }
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** the last SMS code sent, by user name */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** the captcha text of each session (JSESSIONID) */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** the app version the update check offers ("" for none) and whether it is forced */
    public volatile String latestVersion = "";
    public volatile boolean forceUpdate;
    /** the company's short name, in the login answer */
    public volatile String accShortName = "单位";
    /** the site's config in the login answer (fileUploadEnable, ...) */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    /** the login page style answered to the app (JSON object text) */
    public volatile String loginStyle = "{}";
    private final Random random = new Random();

    /** The routes of a running server. */
    public static LoginRoutes of(AppServer server) {
        return (LoginRoutes) server.state.get("login");
    }

    public User addUser(String name, String password, String phone) {
        User user = new User(name, password, phone);
        users.put(name, user);
        return user;
    }

    private static AppServer.Response answer(int code, String message, Object data) throws Exception {
        JSONObject json = new JSONObject().put("code", String.valueOf(code)).put("message", message);
        if (data != null) {
            json.put(code == 200 ? "data" : "detail", code == 200 ? data : data.toString());
        }
        return AppServer.Response.json(json.toString());
    }

    private static String decode(String value) {
        try {
            return AndroidDesUtil.decode(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static String session(AppServer.Request request) {
        String cookie = request.header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("JSESSIONID=")) {
                    return part.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    @Override
    public void install(AppServer server) {
        LoginRoutes routes = new LoginRoutes();
        server.state.put("login", routes);
        routes.routes(server);
    }

    private void routes(AppServer server) {
        String api = "/rentedex/rest/api";
        server.route("/rentedex/rest/jssdk/sendsms", r -> {
            String name = new JSONObject(r.bodyText()).optString("loginUserName");
            User user = find(name);
            if (user == null) {
                return AppServer.Response.json(new JSONObject().put("code", 1).put("message", "用户不存在").toString());
            }
            smsCodes.put(user.name, String.format("%06d", random.nextInt(1000000)));
            return AppServer.Response.json("{\"code\":0}");
        });
        server.route(api + "/captcha", r -> {
            String session = session(r);
            if (session == null) {
                return AppServer.Response.status(403, "no session");
            }
            String code = String.format("%04d", random.nextInt(10000));
            captchas.put(session, code);
            return AppServer.Response.bytes(captchaPng(code), "image/png");
        });
        server.route(api + "/login", r -> login(r));
        server.route(api + "/device/bind", r -> {
            JSONObject body = new JSONObject(r.bodyText());
            String name = String.valueOf(decode(body.optString("name")));
            User user = users.get(name);
            if (user != null) {
                user.devices.add(body.optString("deviceCode"));
            } else if (!SiteRoutes.bindDevice(server, name, body.optString("deviceCode"))) {
                return answer(-3202, "用户不存在", null);
            }
            return answer(200, "", true);
        });
        server.route(api + "/login/style", r -> answer(200, "", new JSONObject(loginStyle)));
        server.route(api + "/app/checkUpdate", r -> {
            boolean newer = !latestVersion.isEmpty()
                    && !latestVersion.equals(new JSONObject(r.bodyText()).optString("version"));
            return answer(200, "", new JSONObject().put("hasUpdate", newer).put("version", latestVersion)
                    .put("force", forceUpdate));
        });
        server.route(api + "/mokey/keyId", r -> {
            User user = users.get(String.valueOf(decode(new JSONObject(r.bodyText()).optString("name"))));
            if (user == null) {
                return answer(160104, "账号没有魔盾", null);
            }
            return answer(200, "", new JSONObject().put("keyID", user.id).put("keyUUID", "key-" + user.id));
        });
        server.route(api + "/mokey/operate", r -> {
            JSONObject body = new JSONObject(r.bodyText());
            if (body.optString("qrData").isEmpty() && body.optInt("op") == 2) {
                return answer(811033, "二维码无效", null);
            }
            return answer(200, "", new JSONObject().put("message", "ok"));
        });
    }

    /** The user with this name, or else with this phone number. */
    private User find(String name) {
        User user = name == null ? null : users.get(name);
        if (user == null) {
            for (User u : users.values()) {
                if (u.phone != null && u.phone.equals(name)) {
                    user = u;
                }
            }
        }
        return user;
    }

    private AppServer.Response login(AppServer.Request r) throws Exception {
        JSONObject body = new JSONObject(r.bodyText());
        String name = decode(body.optString("name"));
        String password = decode(body.optString("password"));
        User user = find(name);
        if (user != null && user.needsCaptcha) {
            String expected = captchas.get(String.valueOf(session(r)));
            if (expected == null || !expected.equals(body.optString("verifyCode"))) {
                return answer(9, "验证码错误", null);
            }
        }
        if (user == null || !user.password.equals(password)) {
            String ticket = UUID.randomUUID().toString();
            if (user != null) {
                user.needsCaptcha = true;
            }
            return answer(-3202, "用户名或密码错误", new JSONObject().put("ticket", ticket)
                    .put("verify_code_enable", user != null).put("verify_code_url", "/rentedex/rest/api/captcha"));
        }
        String sms = body.optString("smsCode");
        if (!sms.isEmpty() && !sms.equals(smsCodes.get(user.name)) && !sms.equals(smsCodes.get(user.phone))) {
            return answer(2, "短信验证码错误", null);
        }
        if (user.bindDevice && !user.devices.contains(body.optString("deviceCode"))) {
            return answer(-3010, "设备未绑定", null);
        }
        user.needsCaptcha = false;
        smsCodes.remove(user.name);
        JSONObject member = new JSONObject().put("id", user.id).put("name", user.name)
                .put("phone", user.phone == null ? "" : user.phone).put("accShortName", accShortName);
        return answer(200, "", new JSONObject().put("ticket", UUID.randomUUID().toString())
                .put("token", UUID.randomUUID().toString()).put("currentMember", member)
                .put("config", new JSONObject(config)));
    }

    /** The code in black on a white image the size of the app's captcha row (96 x 36). */
    private static byte[] captchaPng(String code) throws IOException {
        BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 36);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(code, (96 - g.getFontMetrics().stringWidth(code)) / 2, 27);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
