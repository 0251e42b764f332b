/*
 * Holds only the callback interface for a dialog's dismissal notice.
 */
package com.rentedex.cmp.common.view.ordereddialog;

/** 按顺序显示的提示框。 */
public class OrderedDialogWrapper {

    /** 提示框关闭的通知 */
    public interface OnDismissListener {
        void notifyDismiss();
    }
}
