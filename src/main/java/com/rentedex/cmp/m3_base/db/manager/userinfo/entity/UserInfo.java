/*
 * Holds one user's login as a plain bean that CMPUserInfoManager stores in its JSON list, keyed by
 * serverID plus userID. It carries the member's ids, the password and device-binding settings, the
 * raw login answer that getUcConfig() reads, and the encoded credentials that
 * AssociatedAccountManager copies into a new current account.
 */
package com.rentedex.cmp.m3_base.db.manager.userinfo.entity;

/**
 * A user who logged in to a server site; login name and password are kept encoded (AndroidDesUtil),
 * loginResult is the server's login answer (its data.config holds the user's settings).
 */
public class UserInfo {

    private String statisticId;
    /**
     * Together with serverID, this forms the key of the stored list; setUserInfo() replaces any
     * entry with the same pair.
     */
    private String userID;
    private String userName;
    private String jessionId;
    private String accountID;
    private String departmentID;
    private String levelID;
    private String postID;
    /**
     * Password and device-binding settings; the two flags are false until set.
     */
    private String passwordStrong;
    private String passwordOvertime;
    private boolean passwordChangeForce;
    private boolean devBindingForce;
    /**
     * A new current account in AssociatedAccountManager uses this as both its companyShortName and
     * its originShortName.
     */
    private String accShortName;
    /**
     * The raw login answer as JSON; getUcConfig() parses data.config from it on every call, and a
     * null or empty value makes every setting fall back to its default.
     */
    private String loginResult;
    /**
     * setUserInfo() fills this with the server in use when it is empty; it also forms the
     * current-user key of that server.
     */
    private String serverID;
    private String loginUrl;
    /**
     * The login name and password are kept encoded; AssociatedAccountManager copies them as they
     * are and decodes only the copies it gives to pages.
     */
    private String loginName;
    private String userPassword;
    private String phoneNumber;
    private boolean forceLogin;

    public String getStatisticId() {
        return statisticId;
    }

    public void setStatisticId(String statisticId) {
        this.statisticId = statisticId;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getJessionId() {
        return jessionId;
    }

    public void setJessionId(String jessionId) {
        this.jessionId = jessionId;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public String getLevelID() {
        return levelID;
    }

    public void setLevelID(String levelID) {
        this.levelID = levelID;
    }

    public String getPostID() {
        return postID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    public String getPasswordStrong() {
        return passwordStrong;
    }

    public void setPasswordStrong(String passwordStrong) {
        this.passwordStrong = passwordStrong;
    }

    public String getPasswordOvertime() {
        return passwordOvertime;
    }

    public void setPasswordOvertime(String passwordOvertime) {
        this.passwordOvertime = passwordOvertime;
    }

    public boolean getPasswordChangeForce() {
        return passwordChangeForce;
    }

    public void setPasswordChangeForce(boolean passwordChangeForce) {
        this.passwordChangeForce = passwordChangeForce;
    }

    public boolean getDevBindingForce() {
        return devBindingForce;
    }

    public void setDevBindingForce(boolean devBindingForce) {
        this.devBindingForce = devBindingForce;
    }

    public String getAccShortName() {
        return accShortName;
    }

    public void setAccShortName(String accShortName) {
        this.accShortName = accShortName;
    }

    public String getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(String loginResult) {
        this.loginResult = loginResult;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }
}
