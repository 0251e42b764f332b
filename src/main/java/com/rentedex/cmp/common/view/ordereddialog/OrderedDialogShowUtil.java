package com.rentedex.cmp.common.view.ordereddialog;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

/** 每个页面的提示框依次显示：前一个关闭后才显示下一个。 */
public class OrderedDialogShowUtil {
    private static final Map<Activity, ArrayDeque<Dialog>> QUEUES = new WeakHashMap<>();

    /** 页面回到前台时显示排在最前、尚未显示的提示框 */
    public static void refresh(Activity activity) {
        ArrayDeque<Dialog> queue = QUEUES.get(activity);
        if (queue == null || activity.isFinishing()) {
            return;
        }
        Dialog head = queue.peek();
        if (head != null && !head.isShowing()) {
            head.setOnDismissListener(d -> {
                queue.remove(head);
                refresh(activity);
            });
            head.show();
        }
    }

    public static void clear(Activity activity) {
        QUEUES.remove(activity);
    }
}
