/*
 * Stand-in for the company's app server (the REST paths the app's classes call). Test scope:
 * the tests and the README's start command run it on a free 127.0.0.1 port, and the app reaches
 * it through the same settings a user would use (the saved server site).
 * Each area keeps its paths in a class of its own (XxxRoutes) that start() installs; the state
 * they keep (users, servers, data) lives in the fields of this object.
 */
package com.rentedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer {

    /** One area's paths. */
    public interface Routes {
        void install(AppServer server);
    }

    /** Answers one request; returns the response (see {@link Response}). */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** The areas' route classes, installed by start(). */
    private static final List<Routes> ROUTES = new ArrayList<>();

    static {
        // each area adds its own line here
        ROUTES.add(new SiteRoutes());
        ROUTES.add(new ReaderRoutes());
        ROUTES.add(new FileRoutes());
        ROUTES.add(new CoreRoutes());
        ROUTES.add(new SignRoutes());
        ROUTES.add(new LoginRoutes());
        ROUTES.add(new AppConfigRoutes());
    }

    /** Free-form state the routes keep (users, servers, rights, files ...), by name. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private AppServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server on a free port of 127.0.0.1 with every area's routes. */
    public static AppServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AppServer server = new AppServer(http);
        for (Routes routes : ROUTES) {
            routes.install(server);
        }
        http.createContext("/", server::dispatch);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return "http://" + host() + ":" + port();
    }

    /**
     * Answers every request whose path starts with {@code pathPrefix}; the longest prefix wins.
     */
    public void route(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Handler best = null;
        int bestLength = -1;
        for (Map.Entry<String, Handler> e : handlers.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        Response response;
        try {
            response = best == null ? Response.status(404, "no such path: " + path)
                    : best.handle(new Request(exchange));
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** A request as the routes read it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            body = readAll(exchange.getRequestBody());
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body read as an html form (a=1&b=2). */
        public Map<String, String> form() {
            return parseForm(bodyText());
        }

        /** The part of the path after {@code prefix}. */
        public String rest(String prefix) {
            return path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        }
    }

    /** A response: status, content type, body. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(byte[] data, String contentType) {
            return new Response(200, contentType, data);
        }

        public static Response status(int status, String text) {
            return new Response(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // not a form: leave it out
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
