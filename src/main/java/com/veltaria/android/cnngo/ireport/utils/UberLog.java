package com.veltaria.android.cnngo.ireport.utils;

import android.util.Log;

/**
 * Static-only wrapper over android.util.Log that formats a String.format template only when the
 * tag is loggable at the requested level. Every method returns what Log returns, or -1 when
 * nothing was logged.
 */
public class UberLog {

    /**
     * These values equal the android.util.Log priority constants, so they can be passed straight
     * to Log.isLoggable and Log.println.
     */
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;
    /**
     * Returned whenever the level check fails; callers can tell "not logged" apart from a
     * zero-length write.
     */
    private static final int NO_LOGGING_WAS_DONE = -1;

    // This class can never be instantiated.
    private UberLog() {
    }

    // Delegating calls to Log class
    public static int v(final String tag, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        // By default Log.isLoggable passes only INFO and above, so verbose and debug calls are
        // dropped unless the tag's level is raised.
        if (Log.isLoggable(tag, VERBOSE)) {
            // Formatting happens only after the level check, so skipped calls cost no string
            // building. A template that does not match its arguments throws only when the tag is
            // loggable.
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.v(tag, message);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int v(final String tag, final Throwable throwable, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, VERBOSE)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.v(tag, message, throwable);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int d(final String tag, final String messageTemplate, final Object... messageParms){
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, DEBUG)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.d(tag, message);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int d(final String tag, final Throwable throwable, final String messageTemplate, final Object... messageParms){
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, DEBUG)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.d(tag, message, throwable);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int i(final String tag, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, INFO)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.i(tag, message);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int i(final String tag, final Throwable throwable, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, INFO)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.i(tag, message, throwable);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int w(final String tag, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, WARN)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.w(tag, message);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int w(final String tag, final Throwable throwable, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, WARN)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.w(tag, message, throwable);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int e(final String tag, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, ERROR)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.e(tag, message);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static int e(final String tag, final Throwable throwable, final String messageTemplate, final Object... messageParms) {
        int logValue = NO_LOGGING_WAS_DONE;

        if (Log.isLoggable(tag, ERROR)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.e(tag, message, throwable);
        }
        return logValue;
    }

    // Delegating calls to Log class

    /**
     * Send a log message to LogCat.
     * This method invokes the Log.println() method, but accepts a variable set of parameters that match those of java.lang.String.format() method
     * @param priority one of the following
     * 	UberLog.VERBOSE - Log information useful in development
     * 	UberLog.DEBUG - Log information useful in debugging
     * 	UberLog.INFO - Log information that would help to identify the steps in processing a bit of logic 
     * 	UberLog.WARN - Log something that is just suspicious but not erroneous
     * 	UberLog.ERROR - Log something that is clearly wrong
     * 	UberLog.ASSERT - Log something that should NEVER happen
     * @param tag a string tag used in logging
     * @param messageTemplate should be a well structured string that can be passed to String.format() method
     * @param messageParms the params that should match the messageTemplate template.
     * @return the number of characters written else -1 is returned
     */
    public static int println(int priority, final String tag, final String messageTemplate, final Object... messageParms) {
        // The priority is not checked here; any value Log.isLoggable accepts decides whether the
        // message is formatted and printed.
        int logValue = NO_LOGGING_WAS_DONE;

        if(Log.isLoggable(tag, priority)) {
            final String message = String.format(messageTemplate, messageParms);
            logValue = Log.println(priority, tag, message);
        }
        return logValue;
    }

    // Delegating calls to Log class
    public static String getStackTraceString(final Throwable throwable) {
        // Takes no level check and does no formatting.
        return Log.getStackTraceString(throwable);
    }

}
