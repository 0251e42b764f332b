/*
 * EditText that puts a clear icon in its right compound-drawable slot while it has focus and text,
 * and empties the text when that slot is tapped. A text watcher and a focus listener both call
 * showClear, so the icon follows either change.
 */
package com.rentedex.cmp.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容且获得焦点时右侧显示清除图标，点击清空内容。
 */
public class ClearAbleEditText extends EditText {
    private final Drawable clearDrawable;

    public ClearAbleEditText(Context context) {
        this(context, null);
    }

    public ClearAbleEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearAbleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 16 dp in pixels: at density 2 this is 32 px.
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        clearDrawable = new ColorDrawable(0xFFBBBBBB);
        // setCompoundDrawables uses the bounds exactly as set, and a ColorDrawable has no
        // intrinsic size. Without these bounds the icon would not show.
        clearDrawable.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClear(isFocused() && s.length() > 0);
            }
        });
        // This replaces any focus listener, and a listener set later by other code removes the
        // icon's focus behaviour.
        setOnFocusChangeListener((v, hasFocus) -> showClear(hasFocus && length() > 0));
    }

    private void showClear(boolean show) {
        Drawable[] ds = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(ds[0], ds[1], show ? clearDrawable : null, ds[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable clear = getCompoundDrawables()[2];
        // Hits only on release within the icon's width to the left of the right padding: width
        // 400, padding 20 and icon 32 give x above 348.
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - clear.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
