/*
 * A plain holder for a dialog's title, message and button labels. The caller fills it and whatever
 * shows the dialog reads it.
 */
package com.rentedex.cmp.m3_base.entity;

import java.util.List;

/** 提示框的内容：标题、消息与按钮文字（无按钮时只有一个“确定”）。 */
public class CMPDialogEntity {
    private String title;
    private String message;
    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show
     * through.
     */
    private List<String> buttonTitles;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getButtonTitles() {
        return buttonTitles;
    }

    public void setButtonTitles(List<String> buttonTitles) {
        this.buttonTitles = buttonTitles;
    }
}
