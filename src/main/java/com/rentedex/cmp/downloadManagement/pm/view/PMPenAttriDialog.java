/*
 * Pen settings dialog with two radio groups, whose buttons carry their colour and width values in
 * their tags, and a handwriting check box. setData checks the buttons that match the given values.
 * OK reads the checked tags back, parses the width as an int, and passes them with the check box
 * state to the listener. Both buttons dismiss the dialog.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rentedex.cmp.downloadmanagment.R;

/**
 * 笔锋设置：颜色、粗细、是否手指书写。颜色和粗细各是一组单选，值在按钮的tag里
 */
public class PMPenAttriDialog extends Dialog implements View.OnClickListener {

    private final RadioGroup mRgColor;
    private final RadioGroup mRgWidth;
    private final CheckBox mCbHandwrite;
    private OnConfirmDialogListener mListener;

    public PMPenAttriDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pm_dialog_pen_attri);
        mRgColor = (RadioGroup) findViewById(R.id.rg_pen_color);
        mRgWidth = (RadioGroup) findViewById(R.id.rg_pen_width);
        mCbHandwrite = (CheckBox) findViewById(R.id.cb_handwrite);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /** Checks the buttons of the given values (the first of a group when none matches). */
    public void setData(String color, int width, boolean handwrite) {
        check(mRgColor, color);
        check(mRgWidth, String.valueOf(width));
        mCbHandwrite.setChecked(handwrite);
    }

    private static void check(RadioGroup group, String value) {
        // Falls back to the first child, so the group needs at least one button and always ends
        // with one checked.
        int id = group.getChildAt(0).getId();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Tags are compared as text, ignoring case. If several tags match, the last one wins,
            // and a null tag compares as the text "null".
            if (value.equalsIgnoreCase(String.valueOf(group.getChildAt(i).getTag()))) {
                id = group.getChildAt(i).getId();
            }
        }
        group.check(id);
    }

    private String checkedTag(RadioGroup group) {
        // Looks up the checked id among the dialog's views, so the group must have a checked
        // button, as setData or the user leaves it.
        return String.valueOf(((RadioButton) findViewById(group.getCheckedRadioButtonId())).getTag());
    }

    public void setOnConfirmDialogListener(OnConfirmDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok && mListener != null) {
            // Every width tag must be a decimal integer, or Integer.parseInt throws here.
            mListener.onOKClick(checkedTag(mRgColor), Integer.parseInt(checkedTag(mRgWidth)), mCbHandwrite.isChecked());
        }
        dismiss();
    }

    public interface OnConfirmDialogListener {
        void onOKClick(String penColor, int penWidth, boolean handwriteEnable);
    }
}
