/*
 * Holds password and device-binding settings that Gson fills from a login answer's data.config;
 * without that config, the strings are null and the flags false.
 */
package com.rentedex.cmp.m3_base.db.manager.userinfo.entity;

/** The password and device-binding settings in a login answer's data.config. */
public class ServerUserConfig {

    private String passwordStrong;
    private String passwordOvertime;
    private boolean passwordChangeForce;
    private boolean devBindingForce;

    public String getPasswordStrong() {
        return passwordStrong;
    }

    public String getPasswordOvertime() {
        return passwordOvertime;
    }

    public boolean isPasswordChangeForce() {
        return passwordChangeForce;
    }

    public boolean isDevBindingForce() {
        return devBindingForce;
    }
}
