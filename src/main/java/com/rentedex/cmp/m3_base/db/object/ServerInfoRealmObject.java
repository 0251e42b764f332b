/*
 * Converts a saved server site between the Realm row stored in the database and the ServerInfo
 * object the rest of the app uses. Both methods copy all eleven fields one at a time, one method
 * in each direction. An object built by of is a plain Java object and is not stored until a caller
 * copies it into a Realm. A field added to either class must be copied in both methods, or it is
 * lost on the round trip.
 */
package com.rentedex.cmp.m3_base.db.object;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** A saved server site as the database keeps it; ServerInfo is the form the app works with. */
public class ServerInfoRealmObject extends RealmObject {

    /**
     * Realm allows one row per pKey value, so this key identifies the saved site.
     */
    @PrimaryKey
    String pKey;
    String serverID;
    String scheme;
    String host;
    String port;
    String contextPath;
    String serverVersion;
    String hint;
    String orgCode;
    boolean use;
    boolean fromAssAccount;

    public ServerInfo getServerInfo() {
        ServerInfo info = new ServerInfo();
        info.setpKey(pKey);
        info.setServerID(serverID);
        info.setScheme(scheme);
        info.setHost(host);
        info.setPort(port);
        info.setContextPath(contextPath);
        info.setServerVersion(serverVersion);
        info.setHint(hint);
        info.setOrgCode(orgCode);
        info.setUse(use);
        info.setFromAssAccount(fromAssAccount);
        return info;
    }

    /**
     * A null info throws NullPointerException on the first getter call.
     */
    public static ServerInfoRealmObject of(ServerInfo info) {
        ServerInfoRealmObject object = new ServerInfoRealmObject();
        object.pKey = info.getpKey();
        object.serverID = info.getServerID();
        object.scheme = info.getScheme();
        object.host = info.getHost();
        object.port = info.getPort();
        object.contextPath = info.getContextPath();
        object.serverVersion = info.getServerVersion();
        object.hint = info.getHint();
        object.orgCode = info.getOrgCode();
        object.use = info.isUse();
        object.fromAssAccount = info.isFromAssAccount();
        return object;
    }
}
