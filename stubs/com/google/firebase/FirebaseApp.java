/* Stand-in for Firebase's FirebaseApp (not served by any registry): initializeApp makes the default app
 * once per process; later calls return the same app. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            if (context == null) throw new IllegalArgumentException("context is null");
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
