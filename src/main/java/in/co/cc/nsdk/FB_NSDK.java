/*
 * Wraps the Facebook SDK for app-event logging. The static init stores the Application, records
 * the enable flag with NAZARASDK, initialises the SDK, activates the app and logs an activation
 * event, with debug and app-event logging switched on. logEvent turns a string map into a Bundle
 * and sends it through the shared logger. It rebuilds the logger from the stored Application if
 * init never created one.
 */
package in.co.cc.nsdk;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

public class FB_NSDK {

    // Logger defined here
    private static AppEventsLogger logger;
    /**
     * Set only by init. logEvent falls back on it to rebuild the logger.
     */
    private static Application mApplication;
    private static FB_NSDK sFbInstance;

    public static FB_NSDK getInstance() {
        if (sFbInstance == null)
            sFbInstance = new FB_NSDK();
        return sFbInstance;
    }

    /**
     * Init is static and does not need getInstance. Any failure is caught and logged, and it can
     * leave logger null, which logEvent handles.
     */
    public static void init(Application application, boolean isFBEnabled) {
        try {
            mApplication = application;
            NAZARASDK.FBSDK.setFBEnable(isFBEnabled);
            FacebookSdk.sdkInitialize(application.getApplicationContext());
            logger = AppEventsLogger.newLogger(application);
            AppEventsLogger.activateApp(application);
            logger.logEvent("fb_mobile_activate_app");
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } catch (Exception e) {
            Log.e(FB_NSDK.class.getSimpleName(), "Exception in facebook");
            e.printStackTrace();
        }
    }

    /**
     * Spaces in keys become underscores: {"level id":"3"} is sent as level_id=3. A null map sends
     * the event with an empty Bundle. Failures are caught, so logging never throws to the caller.
     */
    public void logEvent(String event, HashMap<String, String> hashMap) {
        try {
            Bundle bundle = new Bundle();

            if (hashMap != null)
                for (Map.Entry<String, String> entry : hashMap.entrySet())
                    bundle.putString(entry.getKey().replaceAll(" ", "_"), entry.getValue());
            if (logger != null) {
                Log.e(FB_NSDK.class.getSimpleName(), "Logging event via Facebook.....logger not null");
                logger.logEvent(event, bundle);
            } else {
                Log.e(FB_NSDK.class.getSimpleName(), "Logging event via Facebook.....logger is null");
                // If init never ran, mApplication is also null here, and the exception this causes
                // is caught below.
                logger = AppEventsLogger.newLogger(mApplication);
                logger.logEvent(event, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
