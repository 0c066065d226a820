/*
 * Copies StoragePaths values and the manufacturer check into static fields when the class is first
 * initialized; only tracingEnabled can change afterwards.
 */
package com.valrara.chunyu.preference;

import android.os.Build;

import com.support.libs.config.StoragePaths;

/**
 * 应用配置（取自 StoragePaths）
 */
public class AppConfig {

    /** 是否输出调试信息，可在调试页面切换 */
    public static boolean tracingEnabled = StoragePaths.debugEnabled;

    /** vivo 手机的设置项不使用自定义背景 */
    public static final boolean isVivo = "vivo".equalsIgnoreCase(Build.MANUFACTURER);

    /** 日志目录 */
    public static final String logDir2 = StoragePaths.logDir;

    /** 临时文件目录 */
    public static final String tempPath = StoragePaths.tempDir;

    /**
     * Screen sizes are copied once at class initialization and are not refreshed later.
     */
    public static final int screenWidth = StoragePaths.screenWidth;

    public static final int screenHeight = StoragePaths.screenHeight;
}
