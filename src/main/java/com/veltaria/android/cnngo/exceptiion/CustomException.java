/*
 * Global uncaught-exception handler that turns a dying thread's error into a message code for a UI
 * Handler. catchUnkownException must be called to install it, and it saves whatever default
 * handler was there first. Each uncaught error is logged and mapped to a network error code by
 * searching its message text. Only errors on the main thread are then passed on to the saved
 * handler.
 */
package com.veltaria.android.cnngo.exceptiion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veltaria.android.cnngo.Constants;

public class CustomException implements Thread.UncaughtExceptionHandler {
    
    /**
     * Null when no default handler existed before installation; in that case uncaughtException
     * does nothing.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private Handler handler;
    /**
     * Matched as substrings of the exception message, not by exception type, so a wrapped
     * exception whose message names one of these classes still counts.
     */
    private static final String UNKNOWNHOSTEXCEPTION = "java.net.UnknownHostException";
    private static final String CONNECTTIMEOUTEXCEPTION = "org.apache.http.conn.ConnectTimeoutException";
    public Activity activity;
 
    // 构造函数，保存用于发送错误消息的Handler
    public CustomException(Handler handler) {
        this.handler = handler;
    }
    
    // 获得默认处理方法
    public void catchUnkownException() {
        // Saved before replacing, so main-thread errors can still reach the previous handler.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置CustomException为程序默认的UncaughtExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Reports only when an earlier default handler existed, then passes a main-thread error on
        // to the saved handler.
        if (defaultExceptionHandler != null) {
            Message msg = new Message();
            String message = ex.getMessage();
            Log.e("CNNGo","Global Exceptions = " + ex.getLocalizedMessage());
            Log.e("CNNGo","Global Exceptions message = " + message);
            if (message != null && message.contains(UNKNOWNHOSTEXCEPTION)) {
                msg.what = Constants.EXCEPTION_UNKNOWNHOSTEXCEPTION;
                handler.sendMessage(msg);
            } else if (message != null && message.contains(CONNECTTIMEOUTEXCEPTION)) {
                msg.what=Constants.EXCEPTION_CONNECTTIMEOUTEXCEPTION;
                handler.sendMessage(msg);
            } else {
                // Any other error also gets the unknown-host code, so the activity shows the same
                // network dialog for it.
                msg.what=Constants.EXCEPTION_UNKNOWNHOSTEXCEPTION;
                handler.sendMessage(msg);
            }
            // Errors on worker threads end after the report, so the app does not crash from them.
            if (thread == Looper.getMainLooper().getThread()) {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

}
