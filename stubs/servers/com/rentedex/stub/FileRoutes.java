/*
 * Stand-in for the app server's attachment files: serves, under /files/NAME, the files it was
 * given (put), from AppServer.state "files"; a file not given answers 404.
 */
package com.rentedex.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileRoutes implements AppServer.Routes {
    static final String PREFIX = "/files/";

    @Override
    public void install(AppServer server) {
        server.state.put("files", new ConcurrentHashMap<String, byte[]>());
        server.route(PREFIX, request -> {
            byte[] data = files(server).get(request.rest(PREFIX));
            return data == null ? AppServer.Response.status(404, "no such file")
                    : AppServer.Response.bytes(data, "application/octet-stream");
        });
    }

    /** Gives the server a file to serve; returns its address. */
    public static String put(AppServer server, String name, byte[] data) {
        files(server).put(name, data);
        return server.baseUrl() + PREFIX + name;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> files(AppServer server) {
        return (Map<String, byte[]>) server.state.get("files");
    }
}
