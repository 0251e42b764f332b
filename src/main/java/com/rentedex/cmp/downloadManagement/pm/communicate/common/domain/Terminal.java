/*
 * Registration data for the server. Group and terminal code are fixed at construction; event names
 * and extra attributes are set afterwards. The class has no getters.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.common.domain;

import java.util.Map;

/**
 * 注册到同屏服务器的终端，以JSON发送
 */
public class Terminal {

    private String group; // 会议id
    private String terminalCode; // 终端标识
    private String[] event; // 订阅的终端事件
    /**
     * Attribute names map to values of any type; the map is null unless setAttr is called.
     */
    private Map<String, Object> attr;

    public Terminal(String group, String terminalCode) {
        this.group = group;
        this.terminalCode = terminalCode;
    }

    public void setEvent(String[] event) {
        this.event = event;
    }

    public void setAttr(Map<String, Object> attr) {
        this.attr = attr;
    }
}
