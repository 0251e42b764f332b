/*
 * Stand-in for the app server's paths that the app fetches after a login (see AppServer): the
 * app config (the IM watermark switches, the product type), the document reader's config (its auth
 * code), the list of web-app packages with each package as a zip (404 for one without files), the
 * main screen's nav bar, and a user's info (from the users LoginRoutes keeps). It answers from the
 * state it keeps here; its list holds the card-bag package, built from one plain page that shows
 * the query it was opened with.
 */
package com.rentedex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppConfigRoutes implements AppServer.Routes {

    static final String API = "/rentedex/rest/api";
    static final String PACKAGE = API + "/app/package/";

    /** A web-app package: where the app keeps it (product line / app name / version) and its files. */
    public static final class App {
        public final String productLine;
        public final String appName;
        public final String version;
        /** path in the package to content (none: the server has no package for it, 404) */
        public final Map<String, String> files = new ConcurrentHashMap<>();

        public App(String productLine, String appName, String version) {
            this.productLine = productLine;
            this.appName = appName;
            this.version = version;
        }
    }

    /** One plain page that shows the query it was opened with. */
    static final String QUERY_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n"
            + "<pre id=\"query\"></pre>\n<script>document.getElementById('query').textContent = "
            + "decodeURIComponent(location.search.substring(1)).split('&').join('\\n');</script>\n</body></html>\n";

    /** the app config's switches (materMarkEnable, materMarkNameEnable, ...) and the product type
     * (productType: a product object or a string such as "gov"; none by default) */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    /** the document reader's auth code (djAuthCode) */
    public volatile String readerCode = UUID.randomUUID().toString();
    /** the main screen's nav bar (JSON array text) */
    public volatile String navBar = "[{\"title\":\"卡包\",\"productLine\":\"m3\",\"appName\":\"cardbag\"}]";
    public final List<App> apps = new CopyOnWriteArrayList<>();

    /** The routes of a running server. */
    public static AppConfigRoutes of(AppServer server) {
        return (AppConfigRoutes) server.state.get("appConfig");
    }

    @Override
    public void install(AppServer server) {
        AppConfigRoutes routes = new AppConfigRoutes();
        App cardbag = new App("m3", "cardbag", "1.0.2");
        for (String page : new String[]{"package", "relevance", "schedule", "upFileList"}) {
            cardbag.files.put("html/" + page + ".html", QUERY_PAGE);
        }
        routes.apps.add(cardbag);
        server.state.put("appConfig", routes);
        routes.routes(server);
    }

    private static AppServer.Response ok(Object data) throws Exception {
        return AppServer.Response.json(new JSONObject().put("code", "200").put("message", "").put("data", data).toString());
    }

    private void routes(AppServer server) {
        server.route(API + "/app/config", r -> ok(new JSONObject(config)));
        server.route(API + "/app/config/ofd", r -> ok(new JSONObject().put("djAuthCode", readerCode)));
        server.route(API + "/navbar", r -> ok(new JSONArray(navBar)));
        server.route(API + "/app/list", r -> {
            JSONArray list = new JSONArray();
            for (App app : apps) {
                list.put(new JSONObject().put("productLine", app.productLine).put("appName", app.appName)
                        .put("version", app.version).put("url", PACKAGE + app.appName));
            }
            return ok(list);
        });
        server.route(PACKAGE, r -> {
            for (App app : apps) {
                if (app.appName.equals(r.rest(PACKAGE)) && !app.files.isEmpty()) {
                    return AppServer.Response.bytes(zip(app), "application/zip");
                }
            }
            return AppServer.Response.status(404, "no such app");
        });
        server.route(API + "/user/", r -> {
            for (LoginRoutes.User user : LoginRoutes.of(server).users.values()) {
                if (user.id.equals(r.rest(API + "/user/"))) {
                    return ok(new JSONObject().put("id", user.id).put("name", user.name)
                            .put("phone", user.phone == null ? "" : user.phone)
                            .put("accShortName", LoginRoutes.of(server).accShortName));
                }
            }
            return AppServer.Response.json(new JSONObject().put("code", "-3202").put("message", "用户不存在").toString());
        });
    }

    private static byte[] zip(App app) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : app.files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
