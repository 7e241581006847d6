/* Stand-in for Firebase's FirebaseApp (not served by any registry): initializeApp makes the default app
 * once per process, holding the application context; later calls return the same app. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            if (context == null) throw new IllegalArgumentException("context is null");
            Context app = context.getApplicationContext();
            sDefault = new FirebaseApp(app != null ? app : context);
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
