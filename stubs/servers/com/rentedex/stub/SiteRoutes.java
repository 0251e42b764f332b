/*
 * Stand-in app-server paths of the server-site and associated-account screens: the server's
 * identity check, the password login of an (associated) account, its part-time posts, its new
 * messages. Each AppServer keeps its own Site (server.state "site")
 * and its users (server.state "users", name -> User).
 */
package com.rentedex.stub;

import com.rentedex.cmp.common.utils.safe.AndroidDesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SiteRoutes implements AppServer.Routes {
    static final String API = "/rentedex/rest/api";

    /** A user of this server. */
    public static final class User {
        public final String name;
        public final String password;
        public String id = UUID.randomUUID().toString();
        public String accountId = "1";
        public String accShortName = "单位";
        /** Devices allowed to log in; null: any device. */
        public Set<String> boundDevices;
        /** Part-time posts: org account id -> short name. */
        public final Map<String, String> partJobs = new ConcurrentHashMap<>();
        /** Times of the messages the user got. */
        public final List<Long> messages = new ArrayList<>();

        public User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** What this server says of itself. */
    public static final class Site {
        public String serverID = UUID.randomUUID().toString();
        public String serverVersion = "7.1";
        final Map<String, User> tickets = new ConcurrentHashMap<>();
    }

    public static Site site(AppServer server) {
        return (Site) server.state.get("site");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, User> users(AppServer server) {
        return (Map<String, User>) server.state.computeIfAbsent("users", k -> new ConcurrentHashMap<String, User>());
    }

    public static User addUser(AppServer server, String name, String password) {
        User user = new User(name, password);
        users(server).put(name, user);
        return user;
    }

    @Override
    public void install(AppServer server) {
        Site site = new Site();
        server.state.put("site", site);
        server.route(API + "/verification/checkServer", r -> ok(new JSONObject()
                .put("serverID", site.serverID)
                .put("serverVersion", site.serverVersion)
                .put("contextPath", "/rentedex")));
        server.route(API + "/verification/login", r -> login(server, site, new JSONObject(r.bodyText())));
        server.route(API + "/partjob/list", r -> {
            User user = site.tickets.get(new JSONObject(r.bodyText()).optString("ticket"));
            if (user == null) {
                return fail("未登录");
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : user.partJobs.entrySet()) {
                list.put(new JSONObject().put("orgAccountId", Long.parseLong(e.getKey())).put("shortName", e.getValue()));
            }
            return ok(list);
        });
        server.route(API + "/partjob/switch", r -> {
            JSONObject body = new JSONObject(r.bodyText());
            User user = site.tickets.get(body.optString("ticket"));
            String org = body.optString("orgAccountId");
            if (user == null || !user.partJobs.containsKey(org)) {
                return fail("无此兼职单位");
            }
            user.partJobs.put(user.accountId, user.accShortName);
            user.accShortName = user.partJobs.remove(org);
            user.accountId = org;
            return ok(member(user));
        });
        server.route(API + "/message/newCount", r -> {
            JSONObject body = new JSONObject(r.bodyText());
            User user = site.tickets.get(body.optString("ticket"));
            if (user == null) {
                return fail("未登录");
            }
            long since = body.optLong("since");
            int count = 0;
            for (long time : user.messages) {
                count += time > since ? 1 : 0;
            }
            return ok(new JSONObject().put("count", count));
        });
    }

    /** Binds the device to the named user (the bind path is LoginRoutes'); false when there is no such user. */
    static boolean bindDevice(AppServer server, String name, String deviceCode) {
        User user = users(server).get(name);
        if (user != null && user.boundDevices != null) {
            user.boundDevices.add(deviceCode);
        }
        return user != null;
    }

    /** Name and password come encoded the way the app encodes them. */
    private static AppServer.Response login(AppServer server, Site site, JSONObject body) throws Exception {
        User user = users(server).get(AndroidDesUtil.decode(body.optString("name")));
        if (user == null || !user.password.equals(AndroidDesUtil.decode(body.optString("password")))) {
            return fail("用户名或密码错误");
        }
        if (user.boundDevices != null && !user.boundDevices.contains(body.optString("deviceCode"))) {
            // answered as an HTTP error whose body holds the code, as the app reads it
            return new AppServer.Response(403, "application/json;charset=UTF-8",
                    new JSONObject().put("code", -3010).put("message", "设备未绑定").toString().getBytes("UTF-8"));
        }
        String ticket = UUID.randomUUID().toString();
        site.tickets.put(ticket, user);
        return ok(new JSONObject()
                .put("statisticId", user.id)
                .put("ticket", ticket)
                .put("currentMember", member(user))
                .put("config", new JSONObject().put("passwordStrong", "1").put("passwordOvertime", "0")
                        .put("passwordChangeForce", false).put("devBindingForce", user.boundDevices != null)));
    }

    private static JSONObject member(User user) throws Exception {
        return new JSONObject().put("id", user.id).put("name", user.name).put("accShortName", user.accShortName)
                .put("accountId", user.accountId).put("departmentId", "1").put("levelId", "1").put("postId", "1");
    }

    private static AppServer.Response ok(Object data) throws Exception {
        return AppServer.Response.json(new JSONObject().put("code", "200").put("message", "").put("data", data).toString());
    }

    private static AppServer.Response fail(String message) throws Exception {
        return AppServer.Response.json(new JSONObject().put("code", "500").put("message", message).toString());
    }
}
