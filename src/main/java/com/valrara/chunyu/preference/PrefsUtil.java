/*
 * Wraps PrefsHelper so callers read and write preferences through short static methods, and groups
 * the multi-key writes for login, the image cache and logout. Strings, booleans and the login
 * record are written to the user prefs file, while timestamps go to the separate request-time
 * file. The two files are therefore cleared independently: clearUserData removes only the login
 * keys from both, and clearRequestTime wipes the whole request-time file.
 */
package com.valrara.chunyu.preference;

import android.content.Context;
import android.content.Intent;

import com.support.libs.config.PrefsHelper;
import com.valrara.chunyu.activity.SplashActivity;
import com.valrara.chunyu.manager.AccountManager;

/**
 * 应用的Prefs存取：一般数据存在 "user_data"，时间戳（long）存在 "request_time"，见 PrefsHelper
 */
public class PrefsUtil {

    private static final String KEY_UID = "prefs_uid";
    private static final String KEY_TOKEN = "prefs_user_token";
    private static final String KEY_IM_TOKEN = "prefs_user_im_token";
    private static final String KEY_ACCOUNT = "prefs_account";
    private static final String KEY_USER_TYPE = "prefs_user_type";
    private static final String KEY_LAST_LOGIN_TIME = "prefs_user_last_login_time";

    public static String getString2(Context context, String key, String defaultValue) {
        return PrefsHelper.getUserPrefs(context).getString(key, defaultValue);
    }

    public static void putString2(Context context, String key, String value) {
        // commit writes synchronously, so the calling thread waits until the value is stored.
        PrefsHelper.getUserPrefs(context).edit().putString(key, value).commit();
    }

    public static int getInt2(Context context, String key, int defaultValue) {
        return PrefsHelper.getIntPref(context, key, defaultValue);
    }

    public static void putInt2(Context context, String key, int value) {
        PrefsHelper.putIntPref(context, key, value);
    }

    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        return PrefsHelper.getBooleanPref(context, key, defaultValue);
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        PrefsHelper.getUserPrefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * long值（时间戳）从 "request_time" 读取
     */
    public static long getLong2(Context context, String key, long defaultValue) {
        return PrefsHelper.getLongPref(context, key, defaultValue);
    }

    /**
     * 记录登录的账号、用户id、用户类型和登录时间（自动登录只在7天内刷新用户信息）
     */
    public static void saveLoginUser(Context context, String username, String uid, int type) {
        PrefsHelper.getUserPrefs(context).edit()
                .putString(KEY_ACCOUNT, username)
                .putString(KEY_UID, uid)
                .putInt(KEY_USER_TYPE, type)
                .commit();
        // The login time is stored in the request-time file, so clearRequestTime also drops it
        // while the account and uid stay in user prefs.
        PrefsHelper.getRequestTimePrefs(context).edit()
                .putLong(KEY_LAST_LOGIN_TIME, System.currentTimeMillis())
                .commit();
    }

    /**
     * 缓存图片配置：key 存图片地址，key + "_update_time" 存更新时间，key + "_expired_at" 存过期时间
     */
    public static void saveImageCache(Context context, String key, long updatedTime, long expiredAt, String url) {
        // For a key k, the URL is stored under k in user prefs, and the times under k_update_time
        // and k_expired_at in request-time prefs.
        putString2(context, key, url);
        PrefsHelper.getRequestTimePrefs(context).edit()
                .putLong(key + "_update_time", updatedTime)
                .putLong(key + "_expired_at", expiredAt)
                .commit();
    }

    /**
     * 清除登录信息（用户id、token、融云token、用户类型、登录时间），保留登录账号用于下次填写
     */
    public static void clearUserData(Context context) {
        PrefsHelper.getUserPrefs(context).edit()
                .remove(KEY_UID)
                .remove(KEY_TOKEN)
                .remove(KEY_IM_TOKEN)
                .remove(KEY_USER_TYPE)
                .commit();
        PrefsHelper.getRequestTimePrefs(context).edit()
                .remove(KEY_LAST_LOGIN_TIME)
                .commit();
    }

    /**
     * 清除所有数据加载时间戳
     */
    public static void clearRequestTime(Context context) {
        // Because they share this file, this also drops the last login time and every image cache
        // time.
        PrefsHelper.getRequestTimePrefs(context).edit().clear().commit();
    }

    /**
     * 退出登录并回到登录页，kicked 为 true 时登录页提示帐号在其他设备登录
     */
    public static void logout2(Context context, boolean kicked) {
        // Account state is cleared before the login screen starts. NEW_TASK combined with
        // CLEAR_TASK removes every existing activity in the task, so Back cannot return to
        // logged-in screens.
        AccountManager.logout(context);
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("login", true);
        intent.putExtra("kick", kicked);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
