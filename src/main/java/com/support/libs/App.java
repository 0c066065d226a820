/*
 * Holds the process-wide Application, reports the current process name, and owns one shared image
 * memory cache. instance is a static that onCreate sets, so it is null until the platform creates
 * the application. The cache is created on the first getImageCache call and then reused for the
 * life of the process.
 */
package com.support.libs;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.support.libs.utils.graphics.ImageCache;

import java.io.FileInputStream;
import java.util.List;

/**
 * 应用入口基类：保存进程内唯一的Application，并提供进程名和图片内存缓存
 */
public class App extends Application {

    /* 进程内唯一的Application，onCreate最先赋值 */
    public static App instance;

    private ImageCache imageCache;

    @Override
    public void onCreate() {
        // StoragePaths的静态初始化会读取instance，所以要在其他初始化之前赋值
        instance = this;
        super.onCreate();
    }

    /**
     * 当前进程名，先从ActivityManager里按pid查找，查不到再读/proc/self/cmdline
     */
    public String getCurrentProcessName(Context context) {
        // The pid is matched against the running processes. If no entry matches, or the service or
        // its list is unavailable, the name is read from the kernel's cmdline file instead.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            // cmdline holds the name followed by a NUL byte. Only the bytes before the first NUL
            // within the first 256 are used, so a longer name is cut at 256 bytes.
            byte[] buffer = new byte[256];
            // An empty file makes read return -1, so the loop never runs, end stays 0 and the
            // method returns null.
            int len = in.read(buffer);
            int end = 0;
            while (end < len && buffer[end] != 0) {
                end++;
            }
            if (end > 0) {
                return new String(buffer, 0, end, "UTF-8").trim();
            }
        } catch (Throwable e) {
            // 读不到时返回null
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 图片内存缓存，第一次使用时创建
     */
    public synchronized ImageCache getImageCache() {
        // Because the method is synchronized, two threads calling at the same moment share one
        // cache instead of each creating one.
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache;
    }
}
