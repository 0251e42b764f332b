/*
 * Implementations here: IntegerDownDataHandler reads numbers, PMMessageDownDataHandler relays
 * messages to listeners.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

/**
 * 下行数据的处理：decode 解出数据，handle 处理并返回要回给发送方的数据（null 不回复）
 */
public interface DownDataHandler<T> {

    T decode(byte[] data);

    byte[] handle(T data);
}
