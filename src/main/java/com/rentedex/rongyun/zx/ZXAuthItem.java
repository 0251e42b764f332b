package com.rentedex.rongyun.zx;

/** One right of the user in an IM group (authKey SENDFILE / RECEIVEFILE, authValue "true"). */
public class ZXAuthItem {

    private String authKey;
    private String authValue;

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthValue() {
        return authValue;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }
}
