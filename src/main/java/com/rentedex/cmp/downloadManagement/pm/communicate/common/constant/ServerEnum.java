package com.rentedex.cmp.downloadManagement.pm.communicate.common.constant;

/**
 * 同屏服务器的枚举
 */
public class ServerEnum {

    /** The terminal events a registration subscribes to; the server pushes them as type 4. */
    public enum Event {
        online, offline
    }
}
