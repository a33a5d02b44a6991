/*
 * Forwards each call to the android.util.Log method of the same level, with ShellApp. put before
 * the tag, so the shell app's messages can be filtered by one prefix.
 */
package jp.obtarel.shellappclient;

/**
 * The shell app's log, on android.util.Log under one tag prefix.
 */
public class Log {
    private static final String PREFIX = "ShellApp.";

    public static void v(String tag, String msg) {
        android.util.Log.v(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(PREFIX + tag, msg);
    }
}
