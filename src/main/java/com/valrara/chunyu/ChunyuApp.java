/*
 * Application startup: after the base App setup it sets the debug flag from the build type, starts
 * the Rong IM client only in the main process or the "io.rong.push" process, initializes
 * SpannableUtils for the adapters that build spannable text, and finally builds the crash handler
 * that writes to the log directory.
 */
package com.valrara.chunyu;

import com.support.libs.App;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.im.ConnectionStatusHandler;
import com.valrara.chunyu.im.MessageReceiver;
import com.valrara.chunyu.util.CrashHandler;

import io.rong.imlib.RongIMClient;

public class ChunyuApp extends App {

    /**
     * 程序未捕获异常的句柄，用来处理未捕获异常。
     */
    private Thread.UncaughtExceptionHandler exceptionHandler;

    private void initExceptionHandler(){
        exceptionHandler = new CrashHandler(this,StoragePaths.logDir){
            @Override
            protected void reportException(final String output) {
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 设置debug模式
        StoragePaths.debugEnabled = !BuildConfig.BUILD_TYPE.equals("release");
        // The process-name check means any other process of the app skips IM setup. The connection
        // and message listeners are both singletons, so every process that passes this check
        // shares one instance of each.
        if (getApplicationInfo().packageName.equals(getCurrentProcessName(getApplicationContext())) || "io.rong.push".equals(getCurrentProcessName(getApplicationContext()))) {
            RongIMClient.init(this);
            RongIMClient.setConnectionStatusListener(ConnectionStatusHandler.getInstance());
            RongIMClient.getInstance();
            RongIMClient.setOnReceiveMessageListener(MessageReceiver.getInstance());
        }

        SpannableUtils.init(this);

        // 异常处理
        initExceptionHandler();
    }
}
