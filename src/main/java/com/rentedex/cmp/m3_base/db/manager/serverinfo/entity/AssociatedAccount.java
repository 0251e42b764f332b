/*
 * Holds one linked account as a plain Serializable bean that AssociatedAccountManager keeps in its
 * JSON list and hands to pages. id identifies the entry for modify and delete, groupId ties
 * together accounts that link to each other, and serverId plus userId name the server-user pair.
 * pKey points at a saved ServerInfo record, while schema, ip, port and desc copy that server's
 * address parts and hint.
 */
package com.rentedex.cmp.m3_base.db.manager.serverinfo.entity;

import java.io.Serializable;

/**
 * 关联账号：用户在另一单位服务器上的账号。同一 groupId 的账号互相关联，可切换。
 */
public class AssociatedAccount implements Serializable {
    /**
     * Null until the account joins a group; the manager then gives it a random UUID if it has
     * none.
     */
    private String id;
    /**
     * Shared by all accounts linked together; made as a random UUID when the current account first
     * gets a link.
     */
    private String groupId;
    /** 服务器记录的主键（ServerInfo.pKey） */
    private String pKey;
    private String serverId;
    private String schema;
    private String ip;
    /**
     * Text, not a number; for the current account it is taken from the server record's port.
     */
    private String port;
    private String desc;
    private String userId;
    /**
     * The login name and password are stored encoded; copies given to pages hold the decoded text.
     */
    private String loginName;
    private String password;
    private String phoneNumber;
    private String companyShortName;
    /**
     * Starts as companyShortName when the account is added, and is kept from the stored entry when
     * a modification leaves it null.
     */
    private String originShortName;
    private boolean fromAssAcc;
    /**
     * Set from System.currentTimeMillis() when messages were last fetched as the current account;
     * 0 until then.
     */
    private long lastGetMessageTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPKey() {
        return pKey;
    }

    public void setPKey(String pKey) {
        this.pKey = pKey;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCompanyShortName() {
        return companyShortName;
    }

    public void setCompanyShortName(String companyShortName) {
        this.companyShortName = companyShortName;
    }

    public String getOriginShortName() {
        return originShortName;
    }

    public void setOriginShortName(String originShortName) {
        this.originShortName = originShortName;
    }

    public boolean getFromAssAcc() {
        return fromAssAcc;
    }

    public void setFromAssAcc(boolean fromAssAcc) {
        this.fromAssAcc = fromAssAcc;
    }

    public long getLastGetMessageTime() {
        return lastGetMessageTime;
    }

    public void setLastGetMessageTime(long lastGetMessageTime) {
        this.lastGetMessageTime = lastGetMessageTime;
    }
}
