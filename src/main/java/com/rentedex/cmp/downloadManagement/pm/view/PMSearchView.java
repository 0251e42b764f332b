/*
 * Search bar inflated from a layout. onFinishInflate wires the text field and four buttons. Every
 * button, and the keyboard's search action, goes through onClick to the OnSearchListener. show and
 * hide only change visibility and focus, and changeOrientation sets the bar's width.
 */
package com.rentedex.cmp.downloadManagement.pm.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentedex.cmp.downloadmanagment.R;

/**
 * 文字搜索栏：输入关键字，搜索、上一个、下一个、关闭
 */
public class PMSearchView extends LinearLayout implements View.OnClickListener {

    private EditText mEtSearch;
    private OnSearchListener mOnSearchListener;

    public PMSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEtSearch = (EditText) findViewById(R.id.et_search);
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard's search key counts as a tap on the search button. Returning
                    // true marks the action as handled.
                    onClick(findViewById(R.id.btn_search));
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_search_pre).setOnClickListener(this);
        findViewById(R.id.btn_search_next).setOnClickListener(this);
        findViewById(R.id.iv_search_close).setOnClickListener(this);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.mOnSearchListener = listener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Focus goes to the field, so typing can start at once.
        mEtSearch.requestFocus();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Landscape keeps the bar to its content's width, portrait spreads it over the screen. */
    public void changeOrientation(boolean landscape) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            // Only takes effect once the view has layout params, meaning it has been added to a
            // parent.
            params.width = landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener, every button, close included, does nothing. Close never hides the bar
        // itself; it only calls onClosed.
        if (mOnSearchListener == null) {
            return;
        }
        String key = mEtSearch.getText().toString().trim();
        if (v.getId() == R.id.iv_search_close) {
            mOnSearchListener.onClosed();
        } else if (TextUtils.isEmpty(key)) {
            return;
        } else if (v.getId() == R.id.btn_search) {
            mOnSearchListener.onSearch(key);
        } else if (v.getId() == R.id.btn_search_pre) {
            mOnSearchListener.onSearchPre(key);
        } else if (v.getId() == R.id.btn_search_next) {
            mOnSearchListener.onSearchNext(key);
        }
    }

    public interface OnSearchListener {
        /**
         * This view ignores the returned strings.
         */
        String onSearch(String value);

        String onSearchPre(String value);

        String onSearchNext(String value);

        void onClosed();
    }
}
