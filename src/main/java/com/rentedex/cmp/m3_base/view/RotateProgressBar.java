/*
 * A ProgressBar subclass that adds only the TYPE style enum. Its constructors pass straight to
 * ProgressBar, so all drawing and animation come from the platform widget and its theme.
 */
package com.rentedex.cmp.m3_base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 转圈的加载动画。
 */
public class RotateProgressBar extends ProgressBar {

    /** 样式：NORMAL 深色背景，LITE 浅色背景 */
    public enum TYPE {
        NORMAL, LITE
    }

    public RotateProgressBar(Context context) {
        super(context);
    }

    public RotateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
