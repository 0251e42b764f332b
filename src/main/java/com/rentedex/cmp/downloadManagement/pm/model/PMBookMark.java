/*
 * Plain bookmark record holding the material id, a display name, a position string in the
 * page-and-y form noted on its field, and a creation date kept as text; no setter checks or
 * converts its value.
 */
package com.rentedex.cmp.downloadManagement.pm.model;

/**
 * 书签
 */
public class PMBookMark {

    private long materialId;
    private String name;
    private String location; // "页码,y"
    private String createDate;

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
