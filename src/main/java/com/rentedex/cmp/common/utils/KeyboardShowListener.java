/*
 * Reports when the soft keyboard is shown or hidden. A global layout listener, added on creation,
 * compares the root view's height with the bottom of the visible frame on each layout. It calls
 * the listener only when the shown state flips, so a listener set after a flip hears nothing until
 * the next one.
 */
package com.rentedex.cmp.common.utils;

import android.graphics.Rect;
import android.view.View;

/**
 * 监听软键盘的弹出与收起：根布局可见高度比其高度少出四分之一以上时视为键盘弹出。
 */
public class KeyboardShowListener {

    public interface Listener {
        void onChange(boolean isShow, int softHeight);
    }

    private final View root;
    private Listener listener;
    private boolean showing;

    private KeyboardShowListener(View root) {
        this.root = root;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::check);
    }

    public static KeyboardShowListener assistRoot(View root) {
        return new KeyboardShowListener(root);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void check() {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int height = root.getRootView().getHeight();
        // Example: a root height of 2000 and a visible bottom of 1200 give 800, which is more than
        // 500. That counts as shown with softHeight 800; a hide passes 0.
        int softHeight = height - r.bottom;
        boolean show = softHeight > height / 4;
        if (show != showing) {
            showing = show;
            if (listener != null) {
                listener.onChange(show, show ? softHeight : 0);
            }
        }
    }
}
