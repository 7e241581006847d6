/*
 * Defines the calls each analytics backend answers. NAZARASDK.init calls init once with the key
 * from an enabled INITIAL_CONFIG entry. Analytics hands that key back to onStartSession, with a
 * null second argument, and to onEndSession. Pauses, resumes and events fan out to every
 * registered backend.
 */
package in.co.cc.nsdk.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * One analytics backend that NAZARASDK sets up from INITIAL_CONFIG and sends sessions and events to.
 */
public abstract class AnalyticsCommon {

    public abstract void init(Context context, String data, boolean isTestMode, boolean nsdk_events, boolean game_events);

    public abstract void onStartSession(Activity activity, String data, String data2);

    public abstract void onEndSession(Activity activity, String data);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void enableLog(boolean enableLog);

    public abstract void logEvent(String eventName);

    public abstract void logEvent(Map<String, String> pairs, String... params);

    public abstract void logEvent(String eventName, Map<String, String> pairs);
}
