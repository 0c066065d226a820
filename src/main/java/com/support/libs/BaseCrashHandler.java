/*
 * Installs itself as the default uncaught-exception handler when constructed and remembers the
 * handler that was there before. On a crash it asks the subclass to save the exception. It then
 * passes the crash on to the previous handler, or kills the process when there was none.
 * Subclasses call onExceptionHandled once saving is done, which logs the trace and hands it to
 * reportException.
 */
package com.support.libs;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 未捕获异常处理基类：创建时注册为默认处理器，子类在handleException中保存异常，
 * 保存完成后调用onExceptionHandled上报，最后交给原来的处理器结束进程
 */
public abstract class BaseCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    protected Context context;
    /* 异常日志目录 */
    protected String logPath;
    /* 异常文件名中的时间格式 */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public BaseCrashHandler(Context context, String crashPath) {
        this.context = context;
        this.logPath = crashPath;
        // This must be read before the next line replaces it; otherwise the saved handler would be
        // this object and the chain would call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 保存异常信息，完成后调用onExceptionHandled
     */
    protected abstract void handleException(Throwable exception);

    /**
     * 异常已保存，记录到日志并上报
     */
    protected void onExceptionHandled(String stackTrace) {
        Log.e(TAG, stackTrace);
        reportException(stackTrace);
    }

    /**
     * 上报异常，子类实现
     */
    protected void reportException(String stackTrace) {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // A failure while saving is logged and swallowed, so the crash still reaches the previous
        // handler.
        try {
            handleException(exception);
        } catch (Throwable t) {
            Log.e(TAG, "handleException failed", t);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit code 10 is reached only when no previous handler was installed.
            System.exit(10);
        }
    }
}
