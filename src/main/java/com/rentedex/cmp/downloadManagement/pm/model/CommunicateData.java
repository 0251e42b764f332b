/*
 * A Parcelable message passed to and from the PC or template side during synchronized reading. It
 * carries a command string, two user strings, page, size, coordinate and zoom values, and
 * signing-related strings. writeToParcel writes the thirteen fields in a fixed order. Both the
 * Parcel constructor (used by CREATOR) and readFromParcel read them back in that same order, so a
 * field added, removed or reordered in one of the three must be changed in the other two as well.
 */
package com.rentedex.cmp.downloadManagement.pm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 和pc/模版进行通讯的消息协议
 */
public class CommunicateData implements Parcelable {

    /**
     * Candidate values for cmd; setCmd accepts any string, so nothing here restricts cmd to these
     * constants.
     */
    public static final String CMD_ACCEPT_SYNC = "accept_sync";  //接受同步
    public static final String CMD_STOP_SYNC = "stop_sync"; //结束了同步
    public static final String CMD_CHANGE_POSITION = "change_position"; //同步阅读时当前的阅读位置
    public static final String CMD_CHANGE_SIGNED = "change_signed"; //更新文档签章
    public static final String CMD_INVITE_SYNC = "invite_sync"; //邀请同步

    /**
     * Null until set; Parcel string writes carry null through, so a message built without a
     * command still round-trips.
     */
    private String cmd; //操作命令
    private String user;//当前操作者
    private String djUser;

    /**
     * The int and float fields default to 0 on the no-arg constructor, so a receiver cannot tell
     * an unset value from a real 0.
     */
    private int p; //当前页码
    private int w;
    private int h;
    private int x; //当前座标x
    private int y; //当前座标y
    private float zm; //缩放比例

    private String sd; //签署日期
    private String ofp; //原签署文件存放路径
    private int orien;
    private String ext;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDjUser() {
        return djUser;
    }

    public void setDjUser(String djUser) {
        this.djUser = djUser;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public float getZm() {
        return zm;
    }

    public void setZm(float zm) {
        this.zm = zm;
    }

    public String getSd() {
        return sd;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public String getOfp() {
        return ofp;
    }

    public void setOfp(String ofp) {
        this.ofp = ofp;
    }

    public int getOrien() {
        return orien;
    }

    public void setOrien(int orien) {
        this.orien = orien;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Returns 0 because the parcel holds only strings and primitives, with no file descriptors or
     * other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format; readFromParcel and the Parcel constructor depend on
        // it position by position.
        dest.writeString(this.cmd);
        dest.writeString(this.user);
        dest.writeString(this.djUser);
        dest.writeInt(this.p);
        dest.writeInt(this.w);
        dest.writeInt(this.h);
        dest.writeInt(this.x);
        dest.writeInt(this.y);
        // zm is the only float; reading it with readInt on the other side would shift every later
        // field.
        dest.writeFloat(this.zm);
        dest.writeString(this.sd);
        dest.writeString(this.ofp);
        dest.writeInt(this.orien);
        dest.writeString(this.ext);
    }

    /**
     * Overwrites every field of an existing instance from the parcel, so it must be called with
     * the parcel positioned at the start of a record written by writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.cmd = source.readString();
        this.user = source.readString();
        this.djUser = source.readString();
        this.p = source.readInt();
        this.w = source.readInt();
        this.h = source.readInt();
        this.x = source.readInt();
        this.y = source.readInt();
        this.zm = source.readFloat();
        this.sd = source.readString();
        this.ofp = source.readString();
        this.orien = source.readInt();
        this.ext = source.readString();
    }

    /**
     * Produces an empty message: strings null, numbers 0, zm 0.0f; callers fill only the fields
     * their command needs.
     */
    public CommunicateData() {
    }

    /**
     * Same sequence as readFromParcel; the two must stay identical.
     */
    protected CommunicateData(Parcel in) {
        this.cmd = in.readString();
        this.user = in.readString();
        this.djUser = in.readString();
        this.p = in.readInt();
        this.w = in.readInt();
        this.h = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.zm = in.readFloat();
        this.sd = in.readString();
        this.ofp = in.readString();
        this.orien = in.readInt();
        this.ext = in.readString();
    }

    /**
     * Android uses this creator to rebuild instances and arrays when a CommunicateData crosses a
     * Parcel, such as in an Intent extra.
     */
    public static final Parcelable.Creator<CommunicateData> CREATOR = new Parcelable.Creator<CommunicateData>() {
        @Override
        public CommunicateData createFromParcel(Parcel source) {
            return new CommunicateData(source);
        }

        @Override
        public CommunicateData[] newArray(int size) {
            return new CommunicateData[size];
        }
    };
}
