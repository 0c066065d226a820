/*
 * Thin wrappers over android.util.Log at debug, info, warn and error levels. String.valueOf turns
 * a null message into the text "null" before it reaches Log.
 */
package com.support.libs.utils;

import android.util.Log;

/**
 * 日志工具，输出到系统日志
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
