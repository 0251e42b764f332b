/*
 * Formats epoch milliseconds with a caller-given SimpleDateFormat; the shared year-to-minute
 * format is kept per thread because SimpleDateFormat is not thread-safe.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class PMDateUtils {

    public static final ThreadLocal<SimpleDateFormat> sYMDHMFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        }
    };

    public static String longToStr(long time, SimpleDateFormat format) {
        return format.format(new Date(time));
    }
}
