/*
 * Wraps android.util.Log so each call is gated by two compile-time constants: a per-priority
 * boolean flag and the shared LOG_LEVEL threshold. A call logs only when its flag is true and
 * LOG_LEVEL is at least that priority's level; otherwise it returns 0 instead of Log's result.
 * With the values set here, only the e and wtf calls and the t1–t3 trace calls write anything.
 * getTag builds per-class tags from APP_TAG, and getStackTraceString exposes Log's formatter.
 */
package com.veltaria.android.cnngo.ireport.service;

import android.util.Log;

public class CnnLog {
    /**
     * Gates the b overloads, which write at debug priority through Log.d. They also need LOG_LEVEL
     * >= 6, so setting this flag to true alone still leaves them returning 0.
     */
    private static final boolean BENSON = false;
    private static final boolean DEBUG = false;
    private static final boolean ERROR = true;
    private static final String headerPrefix1 = "*** ";

    private static final String headerPrefix2 = ">>> ";
    private static final String headerPrefix3 = "!!! ";

    private static final boolean INFO = false;
    /**
     * Lower numbers are more severe. A call passes the level check when LOG_LEVEL is greater than
     * or equal to its level.
     */
    private static final int LEVEL_BENSON = 6;
    private static final int LEVEL_DEBUG = 4;
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_INFO = 3;
    private static final int LEVEL_VERBOSE = 5;
    private static final int LEVEL_WARN = 2;
    private static final int LEVEL_WTF = 0;
    /**
     * With this value of 1, error passes because 1 >= 1 and wtf passes because 1 >= 0. Debug needs
     * 4, so enabling DEBUG would also require raising this to at least 4.
     */
    private static final int LOG_LEVEL = 1;
    /**
     * Controls only t1–t3, which skip the LOG_LEVEL check entirely.
     */
    private static final boolean TRACE = true;
    private static final boolean VERBOSE = false;
    private static final boolean WARN = false;
    private static final boolean WTF = true;
    public static final String APP_TAG = "CNN_NEWSAPP";

    /**
     * For example, getTag(CustomDateUtils.class) gives "CNN_NEWSAPP_CustomDateUtils".
     */
    public static String getTag(Class clazz) {
        return APP_TAG + "_" + clazz.getSimpleName();
    }
    
    @SuppressWarnings("unused")
    public static int b(String msg) {
        return BENSON && LOG_LEVEL >= LEVEL_BENSON ? Log.d(APP_TAG, msg) : 0;
    }
    
    @SuppressWarnings("unused")
    public static int b(String tag, String msg) {
        return BENSON && LOG_LEVEL >= LEVEL_BENSON ? Log.d(tag, msg) : 0;
    }
    
    @SuppressWarnings("unused")
    public static int b(String msg, Throwable tr) {
        return BENSON && LOG_LEVEL >= LEVEL_BENSON ? Log.d(APP_TAG, msg, tr) : 0;
    }
    
    @SuppressWarnings("unused")
    public static int b(String tag, String msg, Throwable tr) {
        return BENSON && LOG_LEVEL >= LEVEL_BENSON ? Log.d(tag, msg, tr) : 0;
    }

    /**
     * Message strings are still built by the caller even when these return 0, because Java
     * evaluates arguments before the gate runs.
     */
    @SuppressWarnings("unused")
    public static int v(String msg) {
        return VERBOSE && LOG_LEVEL >= LEVEL_VERBOSE ? Log.v(APP_TAG, msg) : 0;
    }

    public static int v(String tag, String msg) {
        return VERBOSE && LOG_LEVEL >= LEVEL_VERBOSE ? Log.v(tag, msg) : 0;
    }

    public static int v(String msg, Throwable tr) {
        return VERBOSE && LOG_LEVEL >= LEVEL_VERBOSE ? Log.v(APP_TAG, msg, tr) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return VERBOSE && LOG_LEVEL >= LEVEL_VERBOSE ? Log.v(tag, msg, tr) : 0;
    }

    @SuppressWarnings("unused")
    public static int d(String msg) {
        return DEBUG && LOG_LEVEL >= LEVEL_DEBUG ? Log.d(APP_TAG, msg) : 0;
    }

    public static int d(String tag, String msg) {
        return DEBUG && LOG_LEVEL >= LEVEL_DEBUG ? Log.d(tag, msg) : 0;
    }

    public static int d(String msg, Throwable tr) {
        return DEBUG && LOG_LEVEL >= LEVEL_DEBUG ? Log.d(APP_TAG, msg, tr) : 0;
    }

    @SuppressWarnings("unused")
    public static int i(String msg) {
        return INFO && LOG_LEVEL >= LEVEL_INFO ? Log.i(APP_TAG, msg) : 0;
    }

    public static int i(String tag, String msg) {
        return INFO && LOG_LEVEL >= LEVEL_INFO ? Log.i(tag, msg) : 0;
    }

    public static int i(String msg, Throwable tr) {
        return INFO && LOG_LEVEL >= LEVEL_INFO ? Log.i(APP_TAG, msg, tr) : 0;
    }

    @SuppressWarnings("unused")
    public static int i(String tag, String msg, Throwable tr) {
        return INFO && LOG_LEVEL >= LEVEL_INFO ? Log.i(tag, msg, tr) : 0;
    }

    public static int w(String msg) {
        return WARN && LOG_LEVEL >= LEVEL_WARN ? Log.w(APP_TAG, msg) : 0;
    }

    public static int w(String tag, String msg) {
        return WARN && LOG_LEVEL >= LEVEL_WARN ? Log.w(tag, msg) : 0;
    }

    @SuppressWarnings("unused")
    public static int w(String msg, Throwable tr) {
        return WARN && LOG_LEVEL >= LEVEL_WARN ? Log.w(APP_TAG, msg, tr) : 0;
    }

    @SuppressWarnings("unused")
    public static int w(String tag, String msg, Throwable tr) {
        return WARN && LOG_LEVEL >= LEVEL_WARN ? Log.w(tag, msg, tr) : 0;
    }

    /**
     * Both the ERROR flag and the level check pass, so this returns Log.e's result rather than 0.
     */
    public static int e(String msg) {
        return ERROR && LOG_LEVEL >= LEVEL_ERROR ? Log.e(APP_TAG, msg) : 0;
    }

    public static int e(String tag, String msg) {
        return ERROR && LOG_LEVEL >= LEVEL_ERROR ? Log.e(tag, msg) : 0;
    }

    public static int e(String msg, Throwable tr) {
        return ERROR && LOG_LEVEL >= LEVEL_ERROR ? Log.e(APP_TAG, msg, tr) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return ERROR && LOG_LEVEL >= LEVEL_ERROR ? Log.e(tag, msg, tr) : 0;
    }

    /**
     * Passes its gate with LOG_LEVEL at 1, so this always reaches Log.wtf.
     */
    public static int wtf(String msg) {
        return WTF && LOG_LEVEL >= LEVEL_WTF ? Log.wtf(APP_TAG, msg) : 0;
    }

    @SuppressWarnings("unused")
    public static int wtf(String tag, String msg) {
        return WTF && LOG_LEVEL >= LEVEL_WTF ? Log.wtf(tag, msg) : 0;
    }

    @SuppressWarnings("unused")
    public static int wtf(Throwable tr) {
        return WTF && LOG_LEVEL >= LEVEL_WTF ? Log.wtf(APP_TAG, tr) : 0;
    }

    @SuppressWarnings("unused")
    public static int wtf(String tag, Throwable tr) {
        return WTF && LOG_LEVEL >= LEVEL_WTF ? Log.wtf(tag, tr) : 0;
    }

    /**
     * Formats the throwable's stack trace without any gating, so it works whatever the flags are.
     */
    @SuppressWarnings("unused")
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Always logs at debug priority with the "*** " prefix. t2 and t3 differ only in using ">>> "
     * and "!!! ".
     */
    @SuppressWarnings("nls")
    public static void t1(String msg) {
        if (TRACE)
            Log.d(APP_TAG, headerPrefix1 + msg);
    }

    @SuppressWarnings("nls")
    public static void t2(String msg) {
        if (TRACE)
            Log.d(APP_TAG, headerPrefix2 + msg);
    }

    @SuppressWarnings("nls")
    public static void t3(String msg) {
        if (TRACE)
            Log.d(APP_TAG, headerPrefix3 + msg);
    }
}
