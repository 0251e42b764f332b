/*
 * Untitled page-jump dialog. The user types a one-based page number, which is shown beside the
 * total. OK checks the number against 1..pageCount and gives the listener the zero-based index.
 * Input that is out of range or does not parse puts an error on the field and keeps the dialog
 * open, and Cancel just closes it.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.cmp.downloadmanagment.R;

/**
 * 跳页：输入页码（1 到总页数），回调从0开始的页码
 */
public class PMChangePageDialog extends Dialog implements View.OnClickListener {

    private final int mPageCount;
    private final EditText mEtPage;
    private OnConfirmDialogListener mListener;

    public PMChangePageDialog(Context context, int pageCount) {
        super(context);
        this.mPageCount = pageCount;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pm_dialog_change_page);
        mEtPage = (EditText) findViewById(R.id.et_page);
        ((TextView) findViewById(R.id.tv_page_count)).setText("/ " + pageCount);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setCurrentPage(int page) {
        // Takes a zero-based page and shows it one-based, so page 0 appears as 1.
        mEtPage.setText(String.valueOf(page + 1));
        mEtPage.setSelection(mEtPage.getText().length());
    }

    public void setOnConfirmDialogListener(OnConfirmDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            int page;
            try {
                page = Integer.parseInt(mEtPage.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Empty, non-numeric or int-overflowing text becomes 0, so the range check below
                // rejects it.
                page = 0;
            }
            // With 12 pages, input 12 passes and reports 11, while 0 or 13 sets the error and
            // returns. A pageCount of 0 or less rejects every input.
            if (page < 1 || page > mPageCount) {
                mEtPage.setError(getContext().getString(R.string.pm_page_out_of_range, mPageCount));
                return;
            }
            if (mListener != null) {
                mListener.onOKClick(page - 1);
            }
        }
        dismiss();
    }

    public interface OnConfirmDialogListener {
        void onOKClick(int page);
    }
}
