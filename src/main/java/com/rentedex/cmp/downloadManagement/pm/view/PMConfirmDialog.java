/*
 * Untitled confirm dialog with an optional title, subtitle and content; each text view is hidden
 * when its text is null or empty. Both buttons dismiss the dialog first and then call the listener
 * with the pressed view and the extData map, passed back exactly as set. The shorter constructors
 * leave the title and subtitle empty.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rentedex.cmp.downloadmanagment.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 确认对话框：标题、副标题、内容，确定和取消；extData 原样交回监听
 */
public class PMConfirmDialog extends Dialog implements View.OnClickListener {

    private final TextView mTvContent;
    private OnConfirmDialogListener mListener;
    /**
     * Starts as an empty map, so listeners get a non-null map unless setExtData is given null.
     */
    private Map<String, String> mExtData = new HashMap<>();

    public PMConfirmDialog(Context context, String content) {
        this(context, null, null, content);
    }

    public PMConfirmDialog(Context context, String title, String content) {
        this(context, title, null, content);
    }

    public PMConfirmDialog(Context context, String title, String subTitle, String content) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pm_dialog_confirm);
        setText((TextView) findViewById(R.id.tv_title), title);
        setText((TextView) findViewById(R.id.tv_sub_title), subTitle);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        setContent(content);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Shared by all three text lines, so an empty string hides a view just as null does.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setContent(String content) {
        setText(mTvContent, content);
    }

    public void setExtData(Map<String, String> extData) {
        this.mExtData = extData;
    }

    public void setOnConfirmDialogListener(OnConfirmDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on either button even when no listener is set.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.btn_ok) {
            mListener.onOKClick(v, mExtData);
        } else {
            // Only OK and Cancel have this click listener, so every other click here is Cancel.
            mListener.onCancel(v, mExtData);
        }
    }

    public interface OnConfirmDialogListener {
        void onOKClick(View view, Map<String, String> extData);

        void onCancel(View view, Map<String, String> extData);
    }
}
