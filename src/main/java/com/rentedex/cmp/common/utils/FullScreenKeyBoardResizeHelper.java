package com.rentedex.cmp.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/** 全屏时软键盘不会改变窗口大小：按可见区域调整内容高度。 */
public class FullScreenKeyBoardResizeHelper {
    private final View content;
    private final ViewTreeObserver.OnGlobalLayoutListener listener;
    private int lastHeight;

    private FullScreenKeyBoardResizeHelper(Activity activity) {
        content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        listener = this::resize;
        if (content != null) {
            content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public static FullScreenKeyBoardResizeHelper assistActivity(Activity activity) {
        return new FullScreenKeyBoardResizeHelper(activity);
    }

    private void resize() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int height = r.bottom - r.top;
        if (height != lastHeight && height > 0) {
            content.getLayoutParams().height = height;
            content.requestLayout();
            lastHeight = height;
        }
    }

    public void reset() {
        if (content != null) {
            content.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            content.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            content.requestLayout();
        }
    }
}
