/*
 * Reads the status bar height from the platform's own dimension resource, or returns 0 when
 * getIdentifier finds no such resource.
 */
package com.support.libs.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 布局相关工具方法
 */
public class LayoutUtils {

    /**
     * 状态栏高度，取系统的status_bar_height尺寸
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }
}
