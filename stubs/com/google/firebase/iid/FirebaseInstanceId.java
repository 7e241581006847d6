/* Stand-in for Firebase's FirebaseInstanceId (not served by any registry): getToken() returns a token
 * generated once per process and the same one after that. */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    public synchronized String getToken() {
        // Never null here; Firebase may return null until a token is ready.
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
