/* Stand-in for the AdGyde SDK's PAgent (not served by any registry): keeps the app key it is given,
 * so a run can read it; flush and the debug flag do nothing here. */
package com.adgyde.android;

import android.content.Context;

public class PAgent {

    private static volatile String sAppKey;

    public static void init(Context context, String appKey, String channel) {
        sAppKey = appKey;
    }

    public static void flush() {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
