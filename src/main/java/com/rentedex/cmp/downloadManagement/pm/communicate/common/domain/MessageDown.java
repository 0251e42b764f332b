/*
 * Immutable pushed frame: type, id, sender address and raw body, built by
 * ChannelInOutHandler.receive and passed to SocketClient.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.common.domain;

/**
 * 同屏服务器发来的消息：类型、消息id、发送方（"类型:id"）、数据
 */
public class MessageDown {

    private final int messageType;
    private final long msgId;
    private final String sender;
    private final byte[] data;

    public MessageDown(int messageType, long msgId, String sender, byte[] data) {
        this.messageType = messageType;
        this.msgId = msgId;
        this.sender = sender;
        // The body array is stored as given, not copied.
        this.data = data;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getSender() {
        return sender;
    }

    public byte[] getData() {
        return data;
    }
}
