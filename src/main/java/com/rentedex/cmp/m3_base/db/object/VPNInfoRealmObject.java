/*
 * A Realm row that holds one server site's VPN address, user name and password, with plain getters
 * and setters and no logic of its own.
 */
package com.rentedex.cmp.m3_base.db.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The VPN settings saved for one server site (values SM4-encrypted by GarsaDexVPNUtils), keyed by
 * the server's key.
 */
public class VPNInfoRealmObject extends RealmObject {

    /**
     * Keyed by the server's key, so each server site has at most one VPN row, and saving again
     * targets that same row.
     */
    @PrimaryKey
    private String serverKey;
    private String urlVPN;
    private String userNameVPN;
    private String pwVPN;

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getUrlVPN() {
        return urlVPN;
    }

    public void setUrlVPN(String urlVPN) {
        this.urlVPN = urlVPN;
    }

    public String getUserNameVPN() {
        return userNameVPN;
    }

    public void setUserNameVPN(String userNameVPN) {
        this.userNameVPN = userNameVPN;
    }

    public String getPwVPN() {
        return pwVPN;
    }

    public void setPwVPN(String pwVPN) {
        this.pwVPN = pwVPN;
    }
}
