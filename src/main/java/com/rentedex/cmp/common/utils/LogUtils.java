package com.rentedex.cmp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rentedex.uc.AppContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The app's log: everything goes to logcat; messages at writeToFileLevel or above are also written
 * to files/log/cmp.log while the log output mode is on (setWriteToFileLevel, for some hours).
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "CMP";
    private static final String PREFS = "log_utils";

    /** Messages at this level or above go to the file; above ASSERT means none. */
    public static int writeToFileLevel = Log.ASSERT + 1;

    public static void setWriteToFileLevel(int level, int hours) {
        writeToFileLevel = level;
        prefs().edit().putInt("level", level)
                .putLong("until", System.currentTimeMillis() + hours * 3600_000L).apply();
    }

    /** Restores the stored log output mode, or ends it once its hours are over. */
    public static void stopLogIfOverTime() {
        SharedPreferences prefs = prefs();
        if (System.currentTimeMillis() > prefs.getLong("until", 0)) {
            writeToFileLevel = Log.ASSERT + 1;
            prefs.edit().clear().apply();
        } else {
            writeToFileLevel = prefs.getInt("level", writeToFileLevel);
        }
    }

    public static void v(String msg) {
        log(Log.VERBOSE, DEFAULT_TAG, msg, null);
    }

    public static void d(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    /** Logs the text the supplier makes, with the caller's stack, only when debug output is wanted. */
    public static void dStack(String tag, Supplier<String> msg) {
        if (Log.isLoggable(tag, Log.DEBUG) || writeToFileLevel <= Log.DEBUG) {
            log(Log.DEBUG, tag, msg.get(), new Throwable("stack"));
        }
    }

    public static void i(String msg) {
        log(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void e(String msg, Throwable t) {
        log(Log.ERROR, DEFAULT_TAG, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    private static void log(int level, String tag, String msg, Throwable t) {
        String text = msg + (t == null ? "" : "\n" + Log.getStackTraceString(t));
        Log.println(level, tag, text);
        if (level >= writeToFileLevel && AppContext.getInstance() != null) {
            File file = new File(AppContext.getInstance().getFilesDir(), "log/cmp.log");
            file.getParentFile().mkdirs();
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + tag + ": " + text + "\n");
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "log file not written", e);
            }
        }
    }

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
