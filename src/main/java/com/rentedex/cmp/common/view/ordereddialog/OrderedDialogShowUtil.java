/*
 * Both methods accept an activity and return at once without touching it.
 */
package com.rentedex.cmp.common.view.ordereddialog;

import android.app.Activity;

/**
 * 页面的提示框按顺序显示：回到页面时显示排队中的下一个。本应用的提示框都直接显示，
 * 没有排队的，因此这里没有要做的。
 */
public class OrderedDialogShowUtil {

    public static void refresh(Activity activity) {
    }

    public static void clear(Activity activity) {
    }
}
