/*
 * Keeps a content view's height equal to the window's visible area. The constructor registers a
 * global layout listener, and each layout pass measures the visible frame and sets the view's
 * height when it changed. reset removes the listener and restores a match-parent height, so
 * callers keep the instance returned by assistActivity or assistRoot.
 */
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
    private boolean withTop = true;

    private FullScreenKeyBoardResizeHelper(Activity activity) {
        // The first child of the activity's android.R.id.content frame is the view given to
        // setContentView, so that view is the one resized.
        this(((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private FullScreenKeyBoardResizeHelper(View content) {
        this.content = content;
        // The listener object is kept so that reset removes exactly the one that was added.
        listener = this::resize;
        // With a null view nothing is registered, and reset does nothing.
        if (content != null) {
            content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public static FullScreenKeyBoardResizeHelper assistActivity(Activity activity) {
        return new FullScreenKeyBoardResizeHelper(activity);
    }

    /** 调整页面根布局 root；withStatusBar 为 false 时可见区域从屏幕顶端算起 */
    public static FullScreenKeyBoardResizeHelper assistRoot(View root, boolean withStatusBar) {
        FullScreenKeyBoardResizeHelper helper = new FullScreenKeyBoardResizeHelper(root);
        helper.withTop = withStatusBar;
        return helper;
    }

    private void resize() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        // Example: a visible frame with top 72 and bottom 1200 gives 1128 with withTop, and 1200
        // without it.
        int height = r.bottom - (withTop ? r.top : 0);
        // requestLayout starts another layout pass that calls this method again, so an unchanged
        // height is skipped to avoid looping. A zero or negative height is ignored.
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
