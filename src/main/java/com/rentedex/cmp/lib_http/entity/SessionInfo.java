package com.rentedex.cmp.lib_http.entity;

/** The login session with the server: its session cookie and the login token. */
public class SessionInfo {

    private String token;
    private String jsessionId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getJsessionId() {
        return jsessionId;
    }

    public void setJsessionId(String jsessionId) {
        this.jsessionId = jsessionId;
    }
}
