package com.valrara.chunyu;

/**
 * 构建信息（与 AndroidManifest.xml 的 versionCode / versionName 一致）
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valrara.chunyu";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
