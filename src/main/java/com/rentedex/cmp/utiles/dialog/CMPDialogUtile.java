/*
 * Shows two kinds of dialog. Every progress overload ends in the Context version, with the loading
 * text and cancelable true by default. The alert maps up to three button titles onto the positive,
 * negative and neutral slots. After show() it replaces their click handling, so each click reports
 * its index to the listener before the dialog closes. OnButtonViewClick turns that index into a
 * view id.
 */
package com.rentedex.cmp.utiles.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.rentedex.cmp.R;
import com.rentedex.cmp.m3_base.entity.CMPDialogEntity;
import com.rentedex.cmp.m3_base.utils.CMPDialogUtil;
import com.rentedex.cmp.m3_base.view.RotateProgressBar;

import java.util.Collections;
import java.util.List;

/** 加载框与提示框。 */
public class CMPDialogUtile {
    /**
     * Button slots in index order: title 0 goes to positive, 1 to negative and 2 to neutral. The
     * loop stops at three, so a fourth title gets no button.
     */
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    public static Dialog showProgressDialog(Activity activity) {
        return showProgressDialog(activity, activity.getString(R.string.common_string_loading), true);
    }

    public static Dialog showProgressDialog(Activity activity, boolean cancelable) {
        return showProgressDialog(activity, activity.getString(R.string.common_string_loading), cancelable);
    }

    /**
     * The TYPE argument is not read; this shows the same default loading dialog.
     */
    public static Dialog showProgressDialog(Activity activity, RotateProgressBar.TYPE type) {
        return showProgressDialog(activity);
    }

    public static Dialog showProgressDialog(Activity activity, String message) {
        return showProgressDialog(activity, message, true);
    }

    /**
     * Shows the dialog at once and returns it, so the caller must keep it to dismiss it.
     */
    public static Dialog showProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public static Dialog showAlertView(Activity activity, CMPDialogEntity entity, CMPDialogUtil.DilagOnClickButton listener) {
        return showAlertView(activity, entity, true, listener);
    }

    /** 点击回调给出按钮的 id 而非序号：第一个按钮 R.id.tv_left，第二个 R.id.tv_right */
    public interface OnButtonViewClick extends CMPDialogUtil.DilagOnClickButton {
    }

    public static Dialog showAlertView(Activity activity, CMPDialogEntity entity, OnButtonViewClick listener) {
        return showAlertView(activity, entity, true, new CMPDialogUtil.DilagOnClickButton() {
            @Override
            public void buttonOnClick(Dialog dialog, int index) {
                // Index 0 becomes R.id.tv_left and every other index, including the neutral
                // button's 2, becomes R.id.tv_right.
                listener.buttonOnClick(dialog, index == 0 ? R.id.tv_left : R.id.tv_right);
            }

            @Override
            public void dismiss() {
                listener.dismiss();
            }
        });
    }

    /**
     * 按 entity 的按钮文字显示提示框（没有时只有“确定”），点击第 i 个按钮回调
     * buttonOnClick(dialog, i) 后关闭；关闭时回调 dismiss()。
     */
    public static Dialog showAlertView(Activity activity, CMPDialogEntity entity, boolean cancelable,
                                       CMPDialogUtil.DilagOnClickButton listener) {
        List<String> titles = entity.getButtonTitles();
        if (titles == null || titles.isEmpty()) {
            // With no titles there is a single button labelled common_sure, so 0 is the only index
            // the listener can then receive.
            titles = Collections.singletonList(activity.getString(R.string.common_sure));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(entity.getTitle())
                .setMessage(entity.getMessage())
                .setCancelable(cancelable);
        // The listeners are null here; the real handlers are put on the buttons after show().
        builder.setPositiveButton(titles.get(0), null);
        if (titles.size() > 1) {
            builder.setNegativeButton(titles.get(1), null);
        }
        if (titles.size() > 2) {
            builder.setNeutralButton(titles.get(2), null);
        }
        AlertDialog dialog = builder.create();
        // Runs on every close: after a button click, on cancel and on any other dismiss. After a
        // click it therefore follows buttonOnClick.
        dialog.setOnDismissListener(d -> listener.dismiss());
        dialog.show();
        // getButton returns the buttons only once the dialog has been shown, which is why this
        // loop follows show(). The button's own OnClickListener bypasses the dialog's automatic
        // close, hence the explicit dismiss().
        for (int i = 0; i < titles.size() && i < BUTTONS.length; i++) {
            final int index = i;
            dialog.getButton(BUTTONS[i]).setOnClickListener(v -> {
                listener.buttonOnClick(dialog, index);
                dialog.dismiss();
            });
        }
        return dialog;
    }
}
