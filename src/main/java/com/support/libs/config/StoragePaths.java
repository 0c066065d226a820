/*
 * Fixed storage paths under external storage and screen-size scale factors, all computed once when
 * the class first loads. Because testMode is 1, appDir ends in "TddTest/", so every folder below
 * resolves under that directory. The static block reads display metrics from App.instance, so
 * App.instance must already be set before any field here is first used.
 */
package com.support.libs.config;

import android.content.res.Resources;
import android.os.Environment;

import com.support.libs.App;

public class StoragePaths {
    /**
     * Comparing the two equal literals is always false, so this starts false; it is a mutable
     * public flag that gates debug logs and toasts.
     */
    public static boolean debugEnabled = !"release".equals("release");

    public static int testMode = 1;
    public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String appDir = externalRoot + "/Tdd" + (testMode == 1 ?  "Test" :"") + "/";
    public static final String voiceDir = appDir + "Voice/";
    public static final String picDir = appDir + "Pic/";
    public static final String tempDir = appDir + "Temp/";
    public static final String downloadDir = appDir + "Download/";
    public static final String shareImagePath = picDir + "share.jpg";
    /**
     * Resolves to the same folder as tempDir.
     */
    public static final String tempCacheDir = appDir + "Temp/";
    public static final String logDir = appDir + "Log/";

    public static final int screenWidth;
    public static final int screenHeight;
    static {
        Resources resources = App.instance.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;
    }
    /**
     * Ratio of the screen to a 640x1136 reference; a 1080-pixel-wide screen gives 1080 / 640 =
     * 1.6875, and static initializers run in order, so screenWidth is set by then.
     */
    public static final float widthScale = screenWidth / 640.0f;
    public static final float heightScale = screenHeight / 1136.0f;
}
