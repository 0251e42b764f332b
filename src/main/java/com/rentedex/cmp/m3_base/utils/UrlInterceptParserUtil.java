package com.rentedex.cmp.m3_base.utils;

import com.rentedex.cmp.common.utils.CMPDebugUtil;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.common.utils.StringUtils;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;
import com.rentedex.cmp.m3_base.manager.MAppManager;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlInterceptParserUtil {

    /**
     * Filled by Gson from the JSON stored under "v5ProductType"; this class reads only suffix and
     * g6ProductLine.
     */
    public static class V5Product {
        public String checkSSL;
        public String canUseSMS;
        public String screenshotEnable;
        String value;
        String suffix;
        String g6ProductLine;
        String productLine;
    }

    /**
     * Keyed by the original URL. Debug-mapped results are never stored, so they get a fresh
     * buildversion on each call.
     */
    private static ConcurrentHashMap<String, String> replaceUrlMaps = new ConcurrentHashMap<>(200);

    public static String ReplaceLoadUrl(String url) throws Exception {
        if (replaceUrlMaps.containsKey(url))
            return replaceUrlMaps.get(url);
        // Mapping is skipped for any URL containing ".html".
        if (CMPDebugUtil.isMapping() && !url.contains(".html")) {
            Map<String, String> maps = CMPDebugUtil.getMap();
            Iterator<Map.Entry<String, String>> entries = maps.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                String key = entry.getKey();
                if (url.contains(key)) {
                    String mappedUrl = url.substring(key.length() + 1, url.length());
                    mappedUrl = mappedUrl.substring(mappedUrl.indexOf('/'), mappedUrl.length());
                    mappedUrl = entry.getValue() + mappedUrl;
                    if (mappedUrl.contains("__CMPSHELL_PLATFORM__"))
                        mappedUrl = mappedUrl.replace("__CMPSHELL_PLATFORM__", "android");
                    // The millisecond timestamp makes each mapped URL distinct.
                    return mappedUrl + (mappedUrl.contains("?") ? "&" : "?") + "buildversion=" + new Date().getTime();
                }
            }
        }
        String[] fragments = url.split("\\/");
        String appName = fragments[2];
        String productLine = "";
        String latestVersion;
        // For cmp hosts the product line stays empty and the whole host is the app name.
        if (url.contains("http://cmp") || url.contains("https://cmp")) {
            latestVersion = MAppManager.getLatestVersion(appName, productLine);
            if (latestVersion == null)
                throw new Exception("未正确加载资源文件" + productLine + "_" + appName);
        } else {
            if (url.contains("seeyonbase.v5.cmp")) {
                String baseUrl = getBaseUrl();
                if (baseUrl == null || "".equals(baseUrl))
                    throw new Exception("获取baseUrl为空");
                // This result is cached and returned without version or gov-suffix processing.
                String newUrl = url.replace("http://seeyonbase.v5.cmp", baseUrl).replace("https://seeyonbase.v5.cmp", baseUrl);
                replaceUrlMaps.put(url, newUrl);
                return newUrl;
            } else if (url.startsWith("http://") && url.contains(".cmp")) {
                // Host "commons.m3.cmp" gives app name "commons" and product line "m3".
                appName = appName.split("\\.")[0];
                productLine = fragments[2].split("\\.")[1];
                latestVersion = MAppManager.getLatestVersion(appName, productLine);
                if (latestVersion == null) {
                    throw new Exception("未正确加载资源文件" + productLine + "_" + appName);
                }
            } else if (url.startsWith("https://") && url.contains(".cmp")) {
                appName = appName.split("\\.")[0];
                productLine = fragments[2].split("\\.")[1];
                latestVersion = MAppManager.getLatestVersion(appName, productLine);
                if (latestVersion == null) {
                    throw new Exception("未正确加载资源文件" + productLine + "_" + appName);
                }
            } else {
                // Unchanged URLs are cached as well, so a repeat call returns straight from the
                // map.
                replaceUrlMaps.put(url, url);
                return url;
            }
        }
        if (fragments.length > 4) {
            // The fifth segment starts after the first four and their four slashes.
            int nUrlEndIndex = fragments[0].length() + fragments[1].length() + fragments[2].length() + fragments[3].length() + 4;
            String newUrl = latestVersion + url.substring(nUrlEndIndex - 1);
            if (newUrl.contains("__CMPSHELL_PLATFORM__")) {
                newUrl = newUrl.replace("__CMPSHELL_PLATFORM__", "android");
            }
            newUrl = replaceForGovVersion(newUrl);
            replaceUrlMaps.put(url, newUrl);
            return newUrl;
        } else {
            // A URL with nothing after the version segment is rejected.
            throw new Exception("url 格式不对：ex：http://commons.m3.cmp/v1.0.0/-----替换地址" + url);
        }
    }

    /**
     * Lazily loaded and then held until clear: a V5Product, a plain String, or the "none"
     * fallback.
     */
    private static Object v5ProductType;

    public static String replaceForGovVersion(String url) {
        // The stored JSON is tried as an object first, then as a bare string, and "none" is used
        // when both fail.
        if (v5ProductType == null) {
            String json = CMPSharedPreferenceUtil.getStringValue("v5ProductType", true, false);
            v5ProductType = GsonUtil.fromJson(json, V5Product.class);
            if (v5ProductType == null) {
                v5ProductType = GsonUtil.fromJson(json, String.class);
            }
            if (v5ProductType == null) {
                v5ProductType = "none";
            }
        }
        // Only a V5Product with a non-empty suffix, or the exact string "gov", goes on to
        // rewriting. "none" and other strings return the URL unchanged.
        if (v5ProductType instanceof V5Product) {
            if (StringUtils.isEmpty(((V5Product) v5ProductType).suffix)) {
                return url;
            }
        } else if (v5ProductType instanceof String) {
            if (!"gov".equals(v5ProductType)) {
                return url;
            }
        }
        try {
            String path = new URL(url).getPath();
            String suffix = "";
            if (v5ProductType instanceof V5Product) {
                suffix = ((V5Product) v5ProductType).suffix;
            } else if (v5ProductType instanceof String){
                suffix = "-gov";
            }
            //去掉扩展名后的路径
            String suffixPath = path.substring(0, path.lastIndexOf("."));
            // Path "/a/b.js" with suffix "-gov" becomes "/a/b-gov.js". A path with no dot makes
            // substring throw, and the catch returns the original URL.
            String typePath = suffixPath + suffix + path.substring(suffixPath.length());
            String newUrl = url.replace(path, typePath);
            //判断路径是否存在，不存在在返回最开始路径
            File file = new File(typePath);
            // The URL path is checked as a filesystem path, so the suffixed variant is used only
            // when that file is on disk.
            if (file.exists()) {
                return newUrl;
            }
        } catch (Exception e) {

        }
        return url;
    }

    /**
     * Reads and parses the preference on every call instead of using the cached field. It is true
     * only for an object whose g6ProductLine is "supervision".
     */
    public static boolean isSupervision() {
        String json = CMPSharedPreferenceUtil.getStringValue("v5ProductType", true, false);
        Object productType = GsonUtil.fromJson(json, V5Product.class);
        return productType instanceof V5Product
                &&"supervision".equals(((V5Product) productType).g6ProductLine);
    }

    /**
     * 获取baseurl
     */
    private static String getBaseUrl() {
        ServerInfo serverinfo = ServerInfoManager.getServerInfo();
        if (serverinfo == null) {
            return "";
        }
        // A null server info yields "", which ReplaceLoadUrl turns into an exception.
        return serverinfo.getServerurlForRentedex();
    }

    public static String getVersion(String url) {
        String[] fragments = url.split("\\/");
        String version;
        if (fragments.length >= 4) {
            version = fragments[3];
        } else {
            version = "v";
        }
        if (!version.equals("v")) {
            version = version.substring(1, version.length());
        }
        return version;
    }

    /**
     * Follows ReplaceLoadUrl's routing, but checks the debug mapping last and without the ".html"
     * exclusion; null gives false.
     */
    public static boolean shouldRepalceLoadUrl(String url) {
        if (url == null) {
            return false;
        }
        if (replaceUrlMaps.containsKey(url))
            return true;
        if (url.contains("http://cmp") || url.contains("https://cmp")) {
            return true;
        } else {
            if (url.contains("seeyonbase.v5.cmp")) {
                return true;
            } else if (url.startsWith("http://") && url.contains(".cmp")) {
                return true;
            } else if (url.startsWith("https://") && url.contains(".cmp")) {
                return true;
            } else {

                if (CMPDebugUtil.isMapping()) {
                    Map<String, String> maps = CMPDebugUtil.getMap();
                    Iterator<Map.Entry<String, String>> entries = maps.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, String> entry = entries.next();
                        String key = entry.getKey();
                        if (url.contains(key)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    /**
     * Resetting v5ProductType makes the next replaceForGovVersion call re-read the preference.
     */
    public static void clear() {
        v5ProductType = null;
        replaceUrlMaps.clear();
    }
}
