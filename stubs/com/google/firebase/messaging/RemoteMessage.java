/* Stand-in for Firebase's RemoteMessage (not served by any registry): built from the message's data
 * map. A "from" entry is the sender (getFrom) rather than payload, as in the message FCM delivers;
 * getData returns the other entries. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        Map<String, String> copy = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
        this.from = copy.remove("from");
        this.data = Collections.unmodifiableMap(copy);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
