/* Stand-in for Firebase's FirebaseMessaging (not served by any registry): keeps the topics subscribed
 * to, so a run can read them. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) sInstance = new FirebaseMessaging();
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** A copy of the subscribed topics, in the order first subscribed. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return new LinkedHashSet<String>(topics);
        }
    }
}
