/*
 * Declares the callback through which dialogs report button clicks. Also opens a progress dialog
 * by delegating to CMPDialogUtile with true as its third argument.
 */
package com.rentedex.cmp.m3_base.utils;

import android.app.Dialog;
import android.content.Context;

import com.rentedex.cmp.utiles.dialog.CMPDialogUtile;

/** 提示框的按钮回调。 */
public class CMPDialogUtil {

    /** 按钮 index 被点击；dismiss() 在提示框关闭时调用。 */
    public interface DilagOnClickButton {
        void buttonOnClick(Dialog dialog, int index);

        /**
         * A default no-op, so implementers only need to handle clicks.
         */
        default void dismiss() {
        }
    }

    public static Dialog showProgressDialog(Context context, String content) {
        return CMPDialogUtile.showProgressDialog(context, content, true);
    }
}
