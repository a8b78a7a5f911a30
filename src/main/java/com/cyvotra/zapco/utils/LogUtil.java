package com.cyvotra.zapco.utils;

import android.util.Log;

import com.torbemex.zapco.BuildConfig;

/**
 * Log wrapper: writes through android.util.Log only when logging is switched on, and in debug
 * builds also appends each line to DebugHelper's log file.
 */
public class LogUtil {

    private static final boolean LOG_ON = BuildConfig.ennableLog || AppUtils.IS_DEBUG;

    public static void d(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, "W", tag, msg);
    }

    private static void log(int priority, String level, String tag, String msg) {
        if (LOG_ON) {
            Log.println(priority, tag, msg);
        }
        if (AppUtils.IS_DEBUG) {
            DebugHelper.log(level, tag, msg);
        }
    }
}
