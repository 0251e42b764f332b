/*
 * Describes one saved server site and builds its URLs from scheme, host, optional port and context
 * path. getServerurl() returns the same text as getBaseUrl(), and getServerurlForRentedex()
 * appends the context path. getRealmObj() gives the Realm form that ServerInfoManager saves, and
 * pKey is the record key there.
 */
package com.rentedex.cmp.m3_base.db.manager.serverinfo.entity;

import android.text.TextUtils;

import com.rentedex.cmp.m3_base.db.object.ServerInfoRealmObject;

/**
 * A server site: address parts, the context path the app's REST and web paths live under, the
 * server's version, the user's note (hint), and whether it is the one in use.
 */
public class ServerInfo {

    public static final String DEFAULT_CONTEXT_PATH = "/rentedex";

    /**
     * The record key; ServerInfoManager gives it a random UUID when saving a record without one.
     */
    private String pKey;
    /**
     * The server's own id; several records may share it, and users and linked accounts are matched
     * by it.
     */
    private String serverID;
    private String scheme;
    private String host;
    private String port;
    private String contextPath;
    private String serverVersion;
    private String hint;
    private String orgCode;
    /**
     * Marks the server in use; ServerInfoManager.getServerInfo() returns the first saved record
     * that has it set.
     */
    private boolean use;
    /**
     * AssociatedAccountManager prefers records with this set when it gives an account a pKey.
     */
    private boolean fromAssAccount;

    /** scheme://host[:port] */
    public String getBaseUrl() {
        return scheme + "://" + host + (TextUtils.isEmpty(port) ? "" : ":" + port);
    }

    public String getServerurl() {
        return getBaseUrl();
    }

    /** The server url with its context path, the root of the app's REST and web paths. */
    public String getServerurlForRentedex() {
        return getBaseUrl() + getContextPath();
    }

    public ServerInfoRealmObject getRealmObj() {
        return ServerInfoRealmObject.of(this);
    }

    public String getpKey() {
        return pKey;
    }

    public void setpKey(String pKey) {
        this.pKey = pKey;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getContextPath() {
        // An empty or null value falls back to DEFAULT_CONTEXT_PATH, so the URL built from it is
        // never without a context path.
        return TextUtils.isEmpty(contextPath) ? DEFAULT_CONTEXT_PATH : contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public boolean isUse() {
        return use;
    }

    public void setUse(boolean use) {
        this.use = use;
    }

    public boolean isFromAssAccount() {
        return fromAssAccount;
    }

    public void setFromAssAccount(boolean fromAssAccount) {
        this.fromAssAccount = fromAssAccount;
    }
}
