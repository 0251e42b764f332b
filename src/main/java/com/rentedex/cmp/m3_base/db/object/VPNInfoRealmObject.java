package com.rentedex.cmp.m3_base.db.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The VPN settings saved for one server site (values SM4-encrypted by GarsaDexVPNUtils), keyed by
 * the server's key.
 */
public class VPNInfoRealmObject extends RealmObject {

    @PrimaryKey
    private String serverKey;
    private String urlVPN;
    private String userNameVPN;
    private String pwVPN;

    public String realmGet$serverKey() {
        return serverKey;
    }

    public void realmSet$serverKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String realmGet$urlVPN() {
        return urlVPN;
    }

    public void realmSet$urlVPN(String urlVPN) {
        this.urlVPN = urlVPN;
    }

    public String realmGet$userNameVPN() {
        return userNameVPN;
    }

    public void realmSet$userNameVPN(String userNameVPN) {
        this.userNameVPN = userNameVPN;
    }

    public String realmGet$pwVPN() {
        return pwVPN;
    }

    public void realmSet$pwVPN(String pwVPN) {
        this.pwVPN = pwVPN;
    }

    public String getUrlVPN() {
        return urlVPN;
    }

    public String getUserNameVPN() {
        return userNameVPN;
    }

    public String getPwVPN() {
        return pwVPN;
    }
}
