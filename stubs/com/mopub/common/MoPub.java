/* Stand-in for the MoPub SDK's MoPub class (not served by any registry): the static entry point.
 * initializeSdk reports onInitializationFinished on the main looper; it and the lifecycle calls
 * record the current activity, which MoPubRewardedVideos shows its placeholder on; the location
 * settings change nothing here. */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPub {

    public enum LocationAwareness { TRUNCATED }

    private static final String TAG = "MoPub";

    private static volatile Activity sCurrentActivity;

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        if (context instanceof Activity) sCurrentActivity = (Activity) context;
        Log.i(TAG, "initializeSdk");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }

    /** The activity last seen by initializeSdk or a lifecycle call; null after it was destroyed. */
    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static void setLocationAwareness(LocationAwareness awareness) {
    }

    public static void setLocationPrecision(int precision) {
    }

    public static void onStart(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onRestart(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onResume(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onPause(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onStop(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onBackPressed(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sCurrentActivity == activity) sCurrentActivity = null;
    }
}
