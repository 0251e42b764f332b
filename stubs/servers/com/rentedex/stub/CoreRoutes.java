/*
 * The app server's IM rights paths (stand-in, see AppServer): a user's file rights in a group,
 * and who may make video calls, from the rights kept in server.state.
 */
package com.rentedex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class CoreRoutes implements AppServer.Routes {

    static final String GROUP_AUTH = "/rentedex/rest/m3/individual/zx/getGroupAuth";
    static final String VIDEO_GROUP = "/rentedex/rest/uc/rong/video/group/auth/";
    static final String VIDEO_PERSONAL = "/rentedex/rest/uc/rong/video/personal/auth/";

    /** Gives a member of a group rights (SENDFILE, RECEIVEFILE, VIDEO); none makes a plain member. */
    public static void grant(AppServer server, String groupId, String memberId, String... rights) {
        Set<String> set = groups(server).computeIfAbsent(groupId, g -> new ConcurrentHashMap<>())
                .computeIfAbsent(memberId, m -> new HashSet<>());
        for (String right : rights) {
            set.add(right);
        }
    }

    /** Lets a user be video-called in private chats. */
    public static void allowPersonalVideo(AppServer server, String userId) {
        grant(server, "", userId, "VIDEO");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Set<String>>> groups(AppServer server) {
        return (Map<String, Map<String, Set<String>>>) server.state.computeIfAbsent("core.groupRights", k -> new ConcurrentHashMap<>());
    }

    @Override
    public void install(AppServer server) {
        server.route(GROUP_AUTH, request -> {
            if (!"POST".equals(request.method)) {
                return AppServer.Response.status(405, "POST only");
            }
            JSONObject body = new JSONObject(request.bodyText());
            Map<String, Set<String>> members = groups(server).get(body.optString("groupId"));
            Set<String> rights = members == null ? null : members.get(body.optString("memberId"));
            if (rights == null) {
                return AppServer.Response.json(new JSONObject().put("code", 500)
                        .put("message", "not a member of the group").toString());
            }
            JSONObject data = new JSONObject();
            for (String key : new String[]{"SENDFILE", "RECEIVEFILE"}) {
                data.put(key, new JSONObject().put("data", String.valueOf(rights.contains(key))));
            }
            return AppServer.Response.json(new JSONObject().put("code", 200).put("data", data).toString());
        });
        server.route(VIDEO_GROUP, request -> {
            JSONArray allowed = new JSONArray();
            Map<String, Set<String>> members = groups(server).get(request.rest(VIDEO_GROUP));
            if (members != null) {
                for (Map.Entry<String, Set<String>> member : new TreeMap<>(members).entrySet()) {
                    if (member.getValue().contains("VIDEO")) {
                        allowed.put(member.getKey());
                    }
                }
            }
            return AppServer.Response.json(new JSONObject().put("code", 200).put("data", allowed).toString());
        });
        server.route(VIDEO_PERSONAL, request -> {
            Map<String, Set<String>> users = groups(server).get("");
            Set<String> rights = users == null ? null : users.get(request.rest(VIDEO_PERSONAL));
            return AppServer.Response.json(new JSONObject().put("code", 200)
                    .put("data", rights != null && rights.contains("VIDEO") ? "1" : "0").toString());
        });
    }
}
