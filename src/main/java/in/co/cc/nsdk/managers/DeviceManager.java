/*
 * Stores two ids in a private preferences file behind a process-wide singleton that holds the
 * application context. Writes use apply, which updates the in-memory copy at once and saves to
 * disk in the background, so a get right after a set already sees the new value.
 */
package in.co.cc.nsdk.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This install's ids kept across launches: the advertising id and the user id the gateway gave
 * at API init.
 */
public class DeviceManager {

    private static final String PREFS = "NSDK_DEVICE";
    private static final String KEY_ADVERTISING_ID = "advertising_id";
    private static final String KEY_USER_ID = "user_id";

    private static DeviceManager sInstance;
    private final SharedPreferences prefs;

    private DeviceManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized DeviceManager getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceManager(context);
        }
        return sInstance;
    }

    public String getAdvertisingId() {
        return prefs.getString(KEY_ADVERTISING_ID, null);
    }

    public void setAdvertisingId(String advertisingId) {
        prefs.edit().putString(KEY_ADVERTISING_ID, advertisingId).apply();
    }

    /**
     * Null until apiCreate stores the gateway's id; ApiManager builds its request paths from this
     * value.
     */
    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }
}
