package com.nordedex.mopub.utils;

import android.util.Log;

/**
 * Log helper of the MoPub plug-in: lines are written under one tag while logging is shown.
 */
public class NSDKUtils {

    private static final String TAG = "NSDK_MOPUB";

    /**
     * Off by default, so nothing is logged until showLog(true) is called.
     */
    private static boolean showLog = false;

    public static void showLog(boolean show) {
        showLog = show;
    }

    /**
     * level is "e", "w", "i", "d" or "v"; any other value logs as "v".
     */
    public static void log(String level, String msg) {
        if (!showLog) return;
        if ("e".equals(level)) Log.e(TAG, msg);
        else if ("w".equals(level)) Log.w(TAG, msg);
        else if ("i".equals(level)) Log.i(TAG, msg);
        else if ("d".equals(level)) Log.d(TAG, msg);
        else Log.v(TAG, msg);
    }
}
