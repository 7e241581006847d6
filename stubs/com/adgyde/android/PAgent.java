/* Stand-in for the AdGyde SDK's PAgent (not served by any registry): keeps the app key, channel and
 * debug flag it is given and counts flushes, so a run can read them. */
package com.adgyde.android;

import android.content.Context;
import android.util.Log;

public class PAgent {

    private static volatile String sAppKey;
    private static volatile String sChannel;
    private static volatile boolean sDebugEnabled;
    private static volatile int sFlushCount;

    public static void init(Context context, String appKey, String channel) {
        sAppKey = appKey;
        sChannel = channel;
    }

    public static synchronized void flush() {
        sFlushCount++;
        if (sDebugEnabled) Log.d("PAgent", "flush " + sFlushCount);
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getChannel() {
        return sChannel;
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static int getFlushCount() {
        return sFlushCount;
    }
}
