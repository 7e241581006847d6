/* Stand-in for Firebase's FirebaseAnalytics (not served by any registry): one instance per process
 * (getInstance) that keeps what it is sent so a run can read it: the logged events (name + a copy of
 * the Bundle, null allowed), the user id and the user properties (a null value removes one). */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {

    /** One logged event; params is a copy of the Bundle given, or null. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params == null ? null : new Bundle(params);
        }
    }

    private static FirebaseAnalytics sInstance;

    private final List<Event> events = new CopyOnWriteArrayList<Event>();
    private final Map<String, String> userProperties = new LinkedHashMap<String, String>();
    private volatile String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    /**
     * Only keeps the event in memory for a run to read; Firebase Analytics sends events to its
     * service and offers no way to read them back.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new Event(name, params));
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
    }

    /** The events logged so far, in order (a live read-only view). */
    public List<Event> getEvents() {
        return Collections.unmodifiableList(events);
    }

    public String getUserId() {
        return userId;
    }

    /** A copy of the user properties set so far. */
    public Map<String, String> getUserProperties() {
        synchronized (userProperties) {
            return new LinkedHashMap<String, String>(userProperties);
        }
    }
}
