/*
 * The app server's paths for the meeting document reader (part of the app-server stand-in): the
 * materials' annotations and bookmarks, the screen-share rights of a meeting, the material files
 * and the reader's log upload. What it is sent is kept in a Meeting (server.state "reader").
 */
package com.rentedex.stub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReaderRoutes implements AppServer.Routes {

    static final String MATERIAL = "/rentedex/rest/paperlessMaterialResource/";
    static final String MEETING = "/rentedex/rest/paperlessMeetingResource/";

    /** A material of the meeting. */
    public static final class Material {
        public String annotation = "";
        public boolean screenShare = true;
        public final JSONArray bookMarks = new JSONArray();
    }

    /** The meeting's state on the server. */
    public static final class Meeting {
        public final Map<String, Material> materials = new ConcurrentHashMap<>();
        /** Material files by file id. */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final List<String> logs = new CopyOnWriteArrayList<>();
        public volatile boolean ended;
        public volatile boolean syncRight = true;
        public volatile int freeShareScreens = 5;
        /** The material being shared, or null. */
        public volatile String sharing;
    }

    public static Meeting meeting(AppServer server) {
        return (Meeting) server.state.get("reader");
    }

    @Override
    public void install(AppServer server) {
        Meeting m = new Meeting();
        server.state.put("reader", m);
        server.route(MATERIAL + "getMaterialAuthInfo", r -> {
            Material material = m.materials.get(String.valueOf(r.query.get("materialId")));
            if (material == null) {
                return AppServer.Response.json("{\"code\":1,\"data\":null}");
            }
            JSONObject data = new JSONObject().put("annotation", material.annotation)
                    .put("bookMarkList", material.bookMarks).put("hasScreenShareAuthorization", material.screenShare);
            return ok(data);
        });
        server.route(MATERIAL + "saveAnnotation", r -> {
            JSONObject body = new JSONObject(r.bodyText());
            boolean saved = body.length() == 1 && m.materials.containsKey(body.keys().next());
            if (saved) {
                String id = body.keys().next();
                m.materials.get(id).annotation = body.getString(id);
            }
            return ok(saved);
        });
        server.route(MATERIAL + "saveOrUpdateBookMarkInfo", r -> {
            JSONObject body = new JSONObject(r.bodyText());
            Material material = m.materials.get(body.optString("materialId"));
            if (material == null || body.optString("name").isEmpty() || !body.optString("location").matches("\\d+,\\d+")) {
                return AppServer.Response.json("{\"code\":1,\"data\":null}");
            }
            JSONObject mark = new JSONObject().put("materialId", Long.parseLong(body.getString("materialId")))
                    .put("name", body.getString("name")).put("location", body.getString("location"))
                    .put("createDate", System.currentTimeMillis());
            material.bookMarks.put(mark);
            return ok(mark);
        });
        server.route(MATERIAL + "download/", r -> {
            byte[] file = m.files.get(r.rest(MATERIAL + "download/"));
            return file == null ? AppServer.Response.status(404, "no file") : AppServer.Response.bytes(file, "application/octet-stream");
        });
        server.route(MEETING + "canUseScreenShare", r -> {
            String id = String.valueOf(r.query.get("shareItemId"));
            Material material = m.materials.get(id);
            int answer = m.ended ? 1 : material == null ? 2 : m.freeShareScreens <= 0 ? 3
                    : !m.syncRight || !material.screenShare ? 4 : m.sharing != null && !m.sharing.equals(id) ? 5 : 0;
            if (answer == 0) {
                m.sharing = id;
            }
            return ok(answer);
        });
        server.route(MEETING + "getFreeShareScreenNum", r -> ok(m.ended ? 0 : m.freeShareScreens));
        server.route(MEETING + "saveClientLog", r -> {
            m.logs.add(new JSONObject(r.bodyText()).optString("log"));
            return ok(true);
        });
    }

    private static AppServer.Response ok(Object data) throws Exception {
        return AppServer.Response.json(new JSONObject().put("code", 0).put("data", data).toString());
    }
}
