/*
 * Checks the format of server address text. isIp removes an http or https prefix and accepts an
 * IPv4 address, an IPv6 address (bare or in brackets) or a domain-style name. isIpV6 checks the
 * colon groups by length and count.
 */
package com.rentedex.cmp.common.utils;

import java.util.regex.Pattern;

/**
 * 服务器地址格式校验。
 */
public class ServerCheckUtil {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern DOMAIN = Pattern.compile(
            "^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$");

    /** 地址（可带 http:// 或 https://）是 IPv4、IPv6 或域名 */
    public static boolean isIp(String url) {
        if (url == null) {
            return false;
        }
        String host = url.replaceFirst("^https?://", "");
        if (host.startsWith("[") && host.endsWith("]")) {
            return isIpV6(host.substring(1, host.length() - 1));
        }
        return IPV4.matcher(host).matches() || isIpV6(host) || DOMAIN.matcher(host).matches();
    }

    public static boolean isIpV6(String host) {
        if (host == null || !host.contains(":") || !host.matches("[0-9A-Fa-f:.]+")) {
            return false;
        }
        int doubleColon = host.indexOf("::");
        if (doubleColon >= 0 && host.indexOf("::", doubleColon + 1) >= 0) {
            return false;
        }
        // The limit -1 keeps the empty strings around "::", and they are not counted. "fe80::1"
        // splits into "fe80", "" and "1", giving a count of 2 < 8, so it is accepted.
        String[] groups = host.split(":", -1);
        int count = 0;
        for (String g : groups) {
            if (g.length() > 4) {
                return false;
            }
            if (!g.isEmpty()) {
                count++;
            }
        }
        // Without "::", exactly 8 groups are required.
        return doubleColon >= 0 ? count < 8 : count == 8;
    }
}
