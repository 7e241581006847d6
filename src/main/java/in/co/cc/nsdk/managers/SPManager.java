/*
 * Wraps one private preferences file behind a process-wide singleton that holds the application
 * context, with a typed getter and setter for each key. Each key string is the stored name, so
 * renaming one makes values saved under the old name unreachable. Setters use apply, so getters
 * see the new value at once while the disk write happens in the background.
 */
package in.co.cc.nsdk.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept across launches, in one private preferences file.
 */
public class SPManager {

    private static final String PREFS = "NSDK_PREFS";
    private static final String KEY_FIRST_CALL_SDK = "first_call_sdk";
    private static final String KEY_ENABLED_NOTIFICATION = "enabled_notification";
    private static final String KEY_FIREBASE_AUTH_ID = "firebase_auth_id";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_LIFETIME_SESSION = "lifetime_session";
    private static final String KEY_RATE_NO_THANKS = "rate_no_thanks";
    private static final String KEY_RATE_LATER = "rate_later";

    private static SPManager sInstance;
    private final SharedPreferences prefs;

    private SPManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SPManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SPManager(context);
        }
        return sInstance;
    }

    public void firstCallSDK(boolean firstCall) {
        prefs.edit().putBoolean(KEY_FIRST_CALL_SDK, firstCall).apply();
    }

    /**
     * False on a fresh install, before any setEnabledNotification call.
     */
    public boolean getEnabledNotification() {
        return prefs.getBoolean(KEY_ENABLED_NOTIFICATION, false);
    }

    public void setEnabledNotification(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED_NOTIFICATION, enabled).apply();
    }

    public String getFirebaseAuthId() {
        return prefs.getString(KEY_FIREBASE_AUTH_ID, null);
    }

    public void setFirebaseAuthId(String uid) {
        prefs.edit().putString(KEY_FIREBASE_AUTH_ID, uid).apply();
    }

    /**
     * Null until setFCMToken has been called.
     */
    public String getFCMToken() {
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    public void setFCMToken(String token) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    /**
     * 0 when never set, since 0 is the default passed to getInt.
     */
    public int getLifeTimeSession() {
        return prefs.getInt(KEY_LIFETIME_SESSION, 0);
    }

    public void setLifeTimeSession(int session) {
        prefs.edit().putInt(KEY_LIFETIME_SESSION, session).apply();
    }

    public String getRateNoThanks() {
        return prefs.getString(KEY_RATE_NO_THANKS, null);
    }

    public void setRateNoThanks(String version) {
        prefs.edit().putString(KEY_RATE_NO_THANKS, version).apply();
    }

    public String getRateLater() {
        return prefs.getString(KEY_RATE_LATER, null);
    }

    /**
     * Kept as a String although the lifetime session count is an int, so a caller storing session
     * 5 passes "5" and must parse it back.
     */
    public void setRateLater(String session) {
        prefs.edit().putString(KEY_RATE_LATER, session).apply();
    }
}
