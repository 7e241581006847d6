/*
 * Adapts the Flurry agent to the SDK's analytics interface: init configures Flurry with the API
 * key passed in data and records which event groups may be sent. The session calls start or end a
 * Flurry session only when its active state calls for it, and the logEvent overloads forward
 * events. The two-argument logEvent filters by name, sending SDK events only when nsdk_events is
 * set and all others only when game_events is set. Every Flurry call is wrapped so failures are
 * printed and swallowed.
 */
package in.co.cc.nsdk.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalyticsManager extends AnalyticsCommon {
    private static FlurryAnalyticsManager sInstance;
    private static Context mContext;
    private boolean testMode = false;
    public boolean nsdk_events = true;
    public boolean game_events = true;

    private FlurryAnalyticsManager() {
    }

    public static FlurryAnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new FlurryAnalyticsManager();
        }
        return sInstance;
    }

    /**
     * isTestMode is kept for getSessionID. The flags are set after FlurryAgent.init, so if init
     * throws they keep their previous values, true by default.
     */
    @Override
    public void init(Context context, String data
            , boolean isTestMode
            , boolean nsdk_events
            , boolean game_events
    ) {
        try {
            testMode = isTestMode;
            mContext = context;
            // configure Flurry
            FlurryAgent.init(mContext, data);
            getInstance().nsdk_events = nsdk_events;
            getInstance().game_events = game_events;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setVersionName(String mVersionName) {
        FlurryAgent.setVersionName(mVersionName);
    }

    /**
     * Checking isSessionActive first keeps a second start from being issued while a session is
     * already running.
     */
    @Override
    public void onStartSession(Activity activity, String data
            , String data2
    ) {
        try {
            final boolean sessionStatus = FlurryAgent.isSessionActive();

            if (!sessionStatus) {
                FlurryAgent.onStartSession(activity, data);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onEndSession(Activity activity, String data
    ) {
        try {
            final boolean sessionStatus = FlurryAgent.isSessionActive();
            if (sessionStatus) {
                FlurryAgent.onEndSession(activity);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void logEvent(String eventName) {
        try {
            FlurryAgent.onEvent(eventName);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The event name is taken from params[0]; further params are ignored, and a null or empty
     * array sends nothing.
     */
    @Override
    public void logEvent(Map<String, String> pairs, String... params) {
        try {
            if (params != null && params.length > 0) {
                FlurryAgent.onEvent(params[0], pairs);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void enableLog(boolean enableLog) {
        FlurryAnalyticsManager.enableLogBeforeInit(enableLog);
    }

    public static void enableLogBeforeInit(boolean enableLog) {
        try {
            FlurryAgent.setLogEnabled(enableLog);
            FlurryAgent.setLogEvents(enableLog);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matching uses contains, so a name such as "exit_ads_shown" also counts as an SDK event; a
     * null event throws NullPointerException, which the catch prints.
     */
    @Override
    public void logEvent(String event, Map<String, String> pairs) {
        try {
            if ((event.contains("nordedex_ads_funnel"))
                    || (event.contains("mopub_ads_funnel"))
                    || (event.contains("exit_ads"))
                    || (event.contains("nz_crosspromo"))
                    || (event.contains("nordedex_google_subscription"))
                    || (event.contains("fyber_offerwall"))
                    || (event.contains("dfp_ads"))
                    || (event.contains("dfp_html"))
                    || (event.contains("dfp_video"))
                    || (event.contains("sdk_install_referrer"))
                    || (event.contains("user_profile_data"))
                    || (event.contains("install_referrer"))
                    || (event.contains("InitApiObserver"))
                    || (event.contains("score_post"))

                    ) {
                // For example, with nsdk_events false a funnel event returns here, while a game
                // event like "level_up" still reaches FlurryAgent.logEvent as long as game_events
                // is true.
                if (!getInstance().nsdk_events) {

                    return;
                }
            } else if (!getInstance().game_events)
                return;

            FlurryAgent.logEvent(event, pairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the Flurry session id only when init ran in test mode; otherwise null.
     */
    public String getSessionID() {
        return testMode == true ? FlurryAgent.getSessionId() : null;
    }
}
