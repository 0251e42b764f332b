/*
 * Parcelable message passed between the service and its binder clients, with text data and the
 * other terminal as sender. writeToParcel and CREATOR must use the same field order: id, type,
 * sender, data.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.common.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务与界面之间传递的消息（data为JSON文本，sender为对方终端）
 */
public class PMMessage implements Parcelable {

    private long msgId;
    private int msgType;
    private String sender;
    private String data;

    public PMMessage() {
    }

    /**
     * Leaves msgId at 0; the service's sendMessage ignores it because MessageUp draws its own id.
     */
    public PMMessage(int msgType, String sender, String data) {
        this.msgType = msgType;
        this.sender = sender;
        this.data = data;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /** The other terminal: a receiver when sending ("" for everyone), the sender when received. */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in createFromParcel, or fields land in the wrong slots.
        dest.writeLong(msgId);
        dest.writeInt(msgType);
        dest.writeString(sender);
        dest.writeString(data);
    }

    public static final Creator<PMMessage> CREATOR = new Creator<PMMessage>() {
        @Override
        public PMMessage createFromParcel(Parcel source) {
            // Sets the fields directly on an instance from the no-arg constructor.
            PMMessage message = new PMMessage();
            message.msgId = source.readLong();
            message.msgType = source.readInt();
            message.sender = source.readString();
            // A null string written by writeString is read back as null, so a null sender or data
            // survives the round trip.
            message.data = source.readString();
            return message;
        }

        @Override
        public PMMessage[] newArray(int size) {
            return new PMMessage[size];
        }
    };
}
