/*
 * Outgoing message content that ChannelInOutHandler.send encodes into one frame.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.common.domain;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 发往同屏服务器的消息：类型、消息id、接收方、数据
 */
public class MessageUp {

    /**
     * Ids start at the clock reading when the class loads and rise by one per message. For
     * example, a load at 1000 gives a first id of 1001.
     */
    private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());

    private final int messageType;
    private final long msgId;
    private final List<String> to;
    private final byte[] data;

    public MessageUp(int messageType, List<String> to, byte[] data) {
        // Draws the next id; the other constructor takes an explicit id.
        this(messageType, sNextId.incrementAndGet(), to, data);
    }

    public MessageUp(int messageType, long msgId, List<String> to, byte[] data) {
        this.messageType = messageType;
        this.msgId = msgId;
        this.to = to;
        this.data = data;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getMsgId() {
        return msgId;
    }

    public List<String> getTo() {
        return to;
    }

    public byte[] getData() {
        return data;
    }
}
