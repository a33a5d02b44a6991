/*
 * Routes every public method into print with an android.util.Log priority. The aliases v, d, i, w,
 * e, log, warning and severe map to the same priorities as the long names. print drops messages by
 * the two static flags, appends any stack trace, and prefixes the tag.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log. Debug messages show only while debug or verbose
 * logging is enabled and verbose messages only while verbose logging is enabled; the other levels
 * always show.
 * Each level is offered under the names the SDK's files call it by.
 */
public final class Logger {

    /**
     * Put before every tag, so "Textdata" is logged under "Ralnevan.Textdata".
     */
    private static final String PREFIX = "Ralnevan.";

    /**
     * Volatile, so a flag changed on one thread is seen by logging calls on other threads without
     * locking.
     */
    private static volatile boolean debugLogEnabled = false;

    private static volatile boolean verboseLogEnabled = false;

    private Logger() {
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public static void setVerboseLogEnabled(boolean enabled) {
        verboseLogEnabled = enabled;
    }

    private static void print(int level, String tag, String msg, Throwable tr) {
        // Verbose messages pass only with the verbose flag.
        if (level == Log.VERBOSE && !verboseLogEnabled) {
            return;
        }
        // Debug messages pass with either flag, so enabling verbose also enables debug output.
        if (level == Log.DEBUG && !debugLogEnabled && !verboseLogEnabled) {
            return;
        }
        // A null message is logged as the text "null" rather than passed on as null.
        String text = String.valueOf(msg);
        if (tr != null) {
            // The stack trace goes on the lines after the message, in the same log entry.
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(level, PREFIX + tag, text);
    }

    public static void verbose(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        print(Log.VERBOSE, tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        print(Log.DEBUG, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        print(Log.DEBUG, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        print(Log.INFO, tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        print(Log.INFO, tag, msg, tr);
    }

    /**
     * Logs at INFO, not at a separate level.
     */
    public static void log(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void warning(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    /**
     * Logs at ERROR, the same level as error and e.
     */
    public static void severe(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void severe(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }
}
