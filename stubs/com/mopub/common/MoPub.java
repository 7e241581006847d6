/* Stand-in for the MoPub SDK's MoPub class (not served by any registry): the static entry point.
 * initializeSdk records the context and reports onInitializationFinished on the main looper; the
 * lifecycle calls record the current activity, which MoPubRewardedVideos shows its placeholder on. */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPub {

    public enum LocationAwareness { TRUNCATED }

    private static final String TAG = "MoPub";

    private static volatile Context sContext;
    private static volatile Activity sCurrentActivity;
    private static volatile boolean sInitialized;
    private static volatile LocationAwareness sLocationAwareness;
    private static volatile int sLocationPrecision;

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        sContext = context;
        if (context instanceof Activity) sCurrentActivity = (Activity) context;
        Log.i(TAG, "initializeSdk, ad unit " + (configuration == null ? null : configuration.getAdUnitId()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    /** The context given to initializeSdk (null before). */
    public static Context getContext() {
        return sContext;
    }

    /** The activity last seen by initializeSdk or a lifecycle call; null after it was destroyed. */
    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static void setLocationAwareness(LocationAwareness awareness) {
        sLocationAwareness = awareness;
    }

    public static LocationAwareness getLocationAwareness() {
        return sLocationAwareness;
    }

    public static void setLocationPrecision(int precision) {
        sLocationPrecision = precision;
    }

    public static int getLocationPrecision() {
        return sLocationPrecision;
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
