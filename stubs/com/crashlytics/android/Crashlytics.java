/* Stand-in for Fabric Crashlytics' Crashlytics kit (not served by any registry): logException keeps
 * the throwable in a list a run can read (getLoggedExceptions), but only once Fabric.with has been
 * given a Crashlytics kit; before that, and for a null throwable, it drops it with a log line. */
package com.crashlytics.android;

import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final List<Throwable> LOGGED = new CopyOnWriteArrayList<Throwable>();

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        if (Fabric.getKit(Crashlytics.class) == null) {
            Log.e(TAG, "logException before Fabric.with; dropped " + throwable);
            return;
        }
        if (throwable == null) {
            Log.w(TAG, "logException(null); dropped");
            return;
        }
        LOGGED.add(throwable);
    }

    /** The throwables kept so far, in order (a live read-only view). */
    public static List<Throwable> getLoggedExceptions() {
        return Collections.unmodifiableList(LOGGED);
    }
}
