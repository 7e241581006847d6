/* Stand-in for the Flurry Analytics SDK's FlurryAgent (not served by any registry), older static API.
 * Keeps what it is sent so a run can read it: the api key from init, every event (name + parameters)
 * in EVENTS (logged when setLogEvents is on), and the session: onStartSession after init opens a
 * session with a fresh id (getSessionId), onEndSession closes it. Events sent before init are dropped
 * with a log line. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(params));
        }
    }

    private static final String TAG = "FlurryAgent";

    /** Every event logged after init, in order. */
    public static final List<Event> EVENTS = new CopyOnWriteArrayList<Event>();

    private static volatile String sApiKey;
    private static volatile String sSessionId;
    private static volatile boolean sLogEvents;

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static String getApiKey() {
        return sApiKey;
    }

    public static void setVersionName(String versionName) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static boolean isSessionActive() {
        return sSessionId != null;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        if (sApiKey == null) {
            Log.e(TAG, "onStartSession before init; no session started");
            return;
        }
        if (sSessionId == null) sSessionId = UUID.randomUUID().toString();
    }

    public static synchronized void onEndSession(Context context) {
        sSessionId = null;
    }

    /** The id of the active session, null when none is active. */
    public static String getSessionId() {
        return sSessionId;
    }

    public static void onEvent(String eventName) {
        record(eventName, null);
    }

    public static void onEvent(String eventName, Map<String, String> params) {
        record(eventName, params);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        record(eventName, params);
    }

    private static void record(String eventName, Map<String, String> params) {
        if (sApiKey == null) {
            Log.e(TAG, "event " + eventName + " before init; dropped");
            return;
        }
        EVENTS.add(new Event(eventName, params));
        if (sLogEvents) Log.i(TAG, "event " + eventName + " " + params);
    }
}
