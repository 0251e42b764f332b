package com.rentedex.cmp.lib_http.utile;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;

/** Absolute urls on the server site in use. */
public class M3UrlUtile {

    /** A REST path under the server's context path: /rest/x gives http://h:p/rentedex/rest/x. */
    public static String getRequestV5Path(String path) {
        return getRequestM3PathForRentedex(path);
    }

    /** A path under the server's context path. */
    public static String getRequestM3PathForRentedex(String path) {
        ServerInfo info = ServerInfoManager.getServerInfo();
        return (info == null ? "" : info.getServerurlForRentedex()) + path;
    }

    /** A path from the server's root: /rentedex/rest/x gives http://h:p/rentedex/rest/x. */
    public static String getRequestM3Path(String path) {
        ServerInfo info = ServerInfoManager.getServerInfo();
        return (info == null ? "" : info.getServerurl()) + path;
    }

    /** The path of a versioned REST api (/api/x) on the given server: its context path + /rest/api/x. */
    public static String getVersionedUrlPath(ServerInfo info, String path) {
        return (info == null ? ServerInfo.DEFAULT_CONTEXT_PATH : info.getContextPath()) + "/rest" + path;
    }
}
