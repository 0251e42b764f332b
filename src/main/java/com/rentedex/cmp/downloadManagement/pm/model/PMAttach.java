/*
 * A Parcelable attachment record: identifiers, name, path, type, an auth code, edit and save
 * flags, a meeting type, an open flag, and the raw source data as originJson. writeToParcel
 * flattens the fields in a fixed order, writing booleans as single bytes. The Parcel constructor
 * (via CREATOR) and readFromParcel decode that same sequence. The write order does not follow the
 * field declaration order (canSaveLocal comes before curOpen), and every reader must follow the
 * write order rather than the declarations.
 */
package com.rentedex.cmp.downloadManagement.pm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 附件
 */
public class PMAttach implements Parcelable {

    private String fileId;//附件id
    private String filename;//附件名字
    private String filePath;//附件原路径
    private String fileType;//附件类型
    private String materialId;//资源id
    private String djAuthCode;
    /**
     * Written as a byte, 1 for true and 0 for false.
     */
    private boolean canEdit; //是否可以编辑 true 可以 false 不可以
    /**
     * Initialised to 0 so an attachment never assigned a type reads and parcels as type 0.
     */
    private int meetingType = 0; //会议类型
    /**
     * Parcelled after canSaveLocal even though it is declared before it.
     */
    private boolean curOpen; //是否是当前打开的文件
    private boolean canSaveLocal;
    /**
     * Kept as a plain string so the source data survives parceling unchanged.
     */
    private String originJson; //原来的数据

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public String getDjAuthCode() {
        return djAuthCode;
    }

    public void setDjAuthCode(String djAuthCode) {
        this.djAuthCode = djAuthCode;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public int getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(int meetingType) {
        this.meetingType = meetingType;
    }

    public boolean isCanSaveLocal() {
        return canSaveLocal;
    }

    public void setCanSaveLocal(boolean canSaveLocal) {
        this.canSaveLocal = canSaveLocal;
    }

    public boolean isCurOpen() {
        return curOpen;
    }

    public void setCurOpen(boolean curOpen) {
        this.curOpen = curOpen;
    }

    public String getOriginJson() {
        return originJson;
    }

    public void setOriginJson(String originJson) {
        this.originJson = originJson;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Returns 0 since no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order below is the parcel format; the six strings come first, then the flags and
        // meetingType, then originJson.
        dest.writeString(this.fileId);
        dest.writeString(this.filename);
        dest.writeString(this.filePath);
        dest.writeString(this.fileType);
        dest.writeString(this.materialId);
        dest.writeString(this.djAuthCode);
        // Parcel in this API level has no plain boolean writer, so the flag is encoded as byte 1
        // or 0.
        dest.writeByte(this.canEdit ? (byte) 1 : (byte) 0);
        dest.writeInt(this.meetingType);
        // canSaveLocal precedes curOpen here; swapping these two lines without changing both
        // readers would exchange the two flags on every read.
        dest.writeByte(this.canSaveLocal ? (byte) 1 : (byte) 0);
        dest.writeByte(this.curOpen ? (byte) 1 : (byte) 0);
        dest.writeString(this.originJson);
    }

    /**
     * Refills this instance from a parcel written by writeToParcel, consuming exactly the same
     * sequence of values.
     */
    public void readFromParcel(Parcel source) {
        this.fileId = source.readString();
        this.filename = source.readString();
        this.filePath = source.readString();
        this.fileType = source.readString();
        this.materialId = source.readString();
        this.djAuthCode = source.readString();
        // Any nonzero byte decodes as true; for example, 1 gives true and 0 gives false.
        this.canEdit = source.readByte() != 0;
        this.meetingType = source.readInt();
        this.canSaveLocal = source.readByte() != 0;
        this.curOpen = source.readByte() != 0;
        this.originJson = source.readString();
    }

    public PMAttach() {
    }

    /**
     * Mirrors readFromParcel field for field; any change to the format must be made here too.
     */
    protected PMAttach(Parcel in) {
        this.fileId = in.readString();
        this.filename = in.readString();
        this.filePath = in.readString();
        this.fileType = in.readString();
        this.materialId = in.readString();
        this.djAuthCode = in.readString();
        this.canEdit = in.readByte() != 0;
        this.meetingType = in.readInt();
        this.canSaveLocal = in.readByte() != 0;
        this.curOpen = in.readByte() != 0;
        this.originJson = in.readString();
    }

    /**
     * Used by Android to recreate PMAttach objects and arrays when they pass through a Parcel.
     */
    public static final Creator<PMAttach> CREATOR = new Creator<PMAttach>() {
        @Override
        public PMAttach createFromParcel(Parcel source) {
            return new PMAttach(source);
        }

        @Override
        public PMAttach[] newArray(int size) {
            return new PMAttach[size];
        }
    };


}
