/*
 * Stand-in for Umeng analytics (an analytics service, not served here): keeps the page
 * collection mode; it sends nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {
    private static PageMode pageMode;

    public enum PageMode {
        AUTO, MANUAL
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
