/*
 * Static helpers that pick a cache directory for the app and report free space and the state of
 * external storage, with older-API fallbacks chosen by Build.VERSION.SDK_INT.
 */
package com.support.libs.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils {
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableBytes(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return file.getUsableSpace();
        } else {
            final StatFs fs = new StatFs(file.getPath());
            // The cast to long before multiplying avoids int overflow, e.g. 4096-byte blocks ×
            // 1,000,000 free is 4,096,000,000, beyond the int maximum.
            return (long) fs.getBlockSize() * fs.getAvailableBlocks();
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getDiskCacheDir(Context context) {
        File cacheDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Falls back to the internal cache when the external cache directory is null; before
            // API 8 the path is built by hand under the external storage root.
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
        } else {
            final String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache/";
            cacheDir = new File(
                    Environment.getExternalStorageDirectory().getPath() + cacheDirPath
            );
        }
        return cacheDir;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static boolean isInExternalStorage(String imagePath) {
        return imagePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static String getCacheDirPath(Context context) {
        // The internal cache is chosen only when external storage is unmounted and removable;
        // otherwise getDiskCacheDir decides.
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && StorageUtils.isExternalStorageRemovable()
                ? context.getCacheDir().getPath() : StorageUtils.getDiskCacheDir(context).getPath();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        // Before API 9, storage is assumed removable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
                Environment.isExternalStorageRemovable() : true;
    }
}
