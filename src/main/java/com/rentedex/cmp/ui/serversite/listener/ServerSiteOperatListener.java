package com.rentedex.cmp.ui.serversite.listener;

import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.ServerInfo;

/**
 * 服务器设置页面（列表、添加、编辑）交给宿主 Activity 的操作。
 */
public interface ServerSiteOperatListener {

    /** 打开添加页面；toScan 为 true 时直接扫码 */
    void addServerSite(boolean toScan);

    void back();

    /** 打开编辑页面 */
    void viewServerInfo(String pKey);

    /** 校验并保存服务器：urls 依次尝试（未写协议时为 http 与 https 两个） */
    void saveServerInfo(String hint, String... urls);

    void deleteServerInfo(String serverID);

    /** 列表中删除了一个服务器 */
    void performTask(ServerInfo deleted);
}
