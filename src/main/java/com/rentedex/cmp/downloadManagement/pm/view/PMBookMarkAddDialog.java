/*
 * Untitled dialog for naming a bookmark. The caller may prefill a name with setDefaultName. OK
 * passes the trimmed text to the listener and closes the dialog, and Cancel closes it without a
 * callback.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.rentedex.cmp.downloadmanagment.R;

/**
 * 添加书签：输入书签名称（默认名称可改）
 */
public class PMBookMarkAddDialog extends Dialog implements View.OnClickListener {

    private final EditText mEtName;
    private OnConfirmDialogListener mListener;

    public PMBookMarkAddDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pm_dialog_book_mark_add);
        mEtName = (EditText) findViewById(R.id.et_name);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    public void setDefaultName(String name) {
        mEtName.setText(name);
        // Puts the cursor after the prefilled text, so typing continues it.
        mEtName.setSelection(mEtName.getText().length());
    }

    public void setOnConfirmDialogListener(OnConfirmDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        String name = mEtName.getText().toString().trim();
        if (v.getId() == R.id.btn_ok) {
            // A blank or all-space name keeps the dialog open and reports nothing.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            if (mListener != null) {
                mListener.onOKClick(name);
            }
        }
        // Reached by Cancel, or by OK with a non-blank name, whether or not a listener is set.
        dismiss();
    }

    public interface OnConfirmDialogListener {
        void onOKClick(String name);
    }
}
