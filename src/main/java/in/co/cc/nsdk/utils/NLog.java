package in.co.cc.nsdk.utils;

import android.util.Log;

/**
 * SDK log lines under one tag. A line is written when its level is at or above the level set
 * through NAZARASDK.Logger.setLogLevel (android.util.Log priorities, VERBOSE by default).
 */
public class NLog {

    private static final String TAG = "NSDK";

    /**
     * Lower levels log more: VERBOSE is 2 and ERROR 6, so setting ERROR silences v, d and i.
     */
    private static int logLevel = Log.VERBOSE;

    /**
     * Any int is accepted; a value above ERROR silences every line.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String msg) {
        if (logLevel <= Log.VERBOSE) Log.v(TAG, msg);
    }

    public static void d(String msg) {
        if (logLevel <= Log.DEBUG) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (logLevel <= Log.INFO) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (logLevel <= Log.ERROR) Log.e(TAG, msg);
    }
}
