/*
 * Wraps Fabric Crashlytics behind a lazily created singleton. init starts Fabric with a
 * Crashlytics kit, which NAZARASDK.Crashlytics does only when enabled, and logException hands
 * caught throwables to Crashlytics.
 */
package in.co.cc.nsdk.fabric;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Starts Fabric Crashlytics and hands caught crashes on to it.
 */
public class CrashlyticsManager {

    private static CrashlyticsManager sInstance;

    public static CrashlyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new CrashlyticsManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        Fabric.with(context, new Crashlytics());
    }

    public void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
