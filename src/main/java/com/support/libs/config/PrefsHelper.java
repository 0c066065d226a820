/*
 * Static access to two private SharedPreferences files: "user_data" for int and boolean values,
 * and "request_time" for timestamps. Each file is opened on first use and kept in a static field,
 * so the Context passed to later calls is ignored. getLongPref reads from request_time, while the
 * int and boolean getters and putIntPref use user_data. A key written through one file is
 * therefore not visible through the other.
 */
package com.support.libs.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static SharedPreferences userPrefs;

    public static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getUserPrefs(context);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Reads the request_time file, not user_data, so longs stored with getUserPrefs().edit() are
     * not found here.
     */
    public static long getLongPref(Context context, String key, long defaultValue) {
        SharedPreferences prefs = getRequestTimePrefs(context);
        return prefs.getLong(key, defaultValue);
    }

    public static SharedPreferences getUserPrefs(Context context) {
        if (userPrefs == null) {
            // The Context given on the first call decides which context opens the file for the
            // rest of the process.
            userPrefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        }
        return userPrefs;
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getUserPrefs(context);
        return prefs.getBoolean(key, defaultValue);
    }
    private static SharedPreferences requestTimePrefs;

    /**
     * 数据加载的时间戳
     * @param context 应用程序上下文
     * @return 缓存时间戳Prefs
     */
    public static SharedPreferences getRequestTimePrefs(Context context) {
        if (requestTimePrefs == null) {
            requestTimePrefs = context.getSharedPreferences("request_time", Context.MODE_PRIVATE);
        }
        return requestTimePrefs;
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = getUserPrefs(context).edit().putInt(key, value);
        // commit writes synchronously and blocks the calling thread until the write finishes; its
        // success flag is ignored.
        editor.commit();
    }
}
