/*
 * Reports whether external storage is mounted by comparing the platform storage state with
 * MEDIA_MOUNTED.
 */
package com.support.libs.utils;

import android.os.Environment;

public class ExternalStorage {
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}
