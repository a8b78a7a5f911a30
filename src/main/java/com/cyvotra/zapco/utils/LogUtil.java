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
        if (LOG_ON) {
            Log.d(tag, msg);
        }
        if (AppUtils.IS_DEBUG) {
            DebugHelper.log("D", tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ON) {
            Log.e(tag, msg);
        }
        if (AppUtils.IS_DEBUG) {
            DebugHelper.log("E", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_ON) {
            Log.i(tag, msg);
        }
        if (AppUtils.IS_DEBUG) {
            DebugHelper.log("I", tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ON) {
            Log.w(tag, msg);
        }
        if (AppUtils.IS_DEBUG) {
            DebugHelper.log("W", tag, msg);
        }
    }
}
