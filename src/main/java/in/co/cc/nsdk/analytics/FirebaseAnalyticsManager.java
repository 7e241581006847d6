/*
 * Wires Firebase into the SDK: init starts the Firebase app, analytics and auth through the SDK's
 * Firebase facade and records an FCM token, either the one already present or one delivered later
 * by a refresh callback. enableNotification handles an init response carrying a custom token,
 * copies the Firebase user id into analytics and turns notifications on until a stored flag
 * records success. The logEvent overloads send through the static FirebaseAnalytics handle,
 * attaching a user id chosen from the cached strUserID first and a Firebase id second, and do
 * nothing before init has set that handle.
 */
package in.co.cc.nsdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.fcm.FCMTokenObserver;
import in.co.cc.nsdk.managers.FirebaseManager;
import in.co.cc.nsdk.managers.SPManager;
import in.co.cc.nsdk.network.observers.NotificationToggleListener;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAnalyticsManager extends AnalyticsCommon {
    /**
     * Static and shared by every caller; it stays null until init gets it from the facade, and the
     * logEvent overloads check it first.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    private static Context mContext;
    private static FirebaseAnalyticsManager sInstance;
    private static Activity mActivity;
    public static String TAG = "FIREBASE";
    private String strUserID = null;

    private FirebaseAnalyticsManager() {
    }

    public boolean nsdk_events = true;
    public boolean game_events = true;

    public static FirebaseAnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAnalyticsManager();
        }
        return sInstance;
    }


    /**
     * The flags are written through sInstance, so getInstance must have run first. Any error is
     * printed and swallowed, which can leave mFirebaseAnalytics null and turn logging into a
     * no-op.
     */
    @Override
    public void init(final Context context, String data,
                     boolean isTestMode, boolean nsdk_events, boolean game_events
    ) {
        try {
            mContext = context;
            sInstance.nsdk_events = nsdk_events;
            sInstance.game_events = game_events;
            // The Firebase app is initialised before the facade asks for analytics, auth and the
            // push token, which depend on it.
            FirebaseApp.initializeApp(mContext);
            NAZARASDK.FirebaseNSDK.initFirebaseAnalytics();
            mFirebaseAnalytics = NAZARASDK.FirebaseNSDK.getFirebaseAnalytics();

            final String refreshToken = NAZARASDK.FirebaseNSDK.getFCMTokenId();
            Log.e(TAG, "===== refreshToken :: " + refreshToken);

            NAZARASDK.FirebaseNSDK.initFirebaseAuth(data);
            NAZARASDK.FirebaseNSDK.addAuthStateListener();
            // With no stored token, push setup starts and the token is recorded only when the
            // refresh callback fires; that callback also sets the SPManager first-call flag.
            if (refreshToken == null || refreshToken.isEmpty()) {
                System.out.println("++++++++++++++++++++++++++++++++++++++++ refreshToken :: Inside if :: ++++++++++++++++++++++++++++++++++++++++");
                NAZARASDK.FirebaseNSDK.initFirebasePush(new FCMTokenObserver() {
                    @Override
                    public void onFCMTokenRefreshed(String token) {
                        SPManager.getInstance(context).firstCallSDK(true);
                        Log.e(TAG, "------------ $$$$$$$$$$$$$$$$$$$$$$ Current token sending it to NORDEDEX SDK: " + token);
                        NAZARASDK.FirebaseNSDK.setCurrentFirebaseRefreshToken(token);
                    }
                });
            } else {
                System.out.println("-------------------------------------------- refreshToken :: Inside else :: --------------------------------------------");
                NAZARASDK.FirebaseNSDK.setCurrentFirebaseRefreshToken(refreshToken);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }


    /**
     * Expects JSON shaped like {"token":{"custom_token":...}}; a missing key throws JSONException,
     * which is printed and ends the method before the user id or notifications are touched.
     */
    public void enableNotification(String data) {
        try {
            String customToken = new JSONObject(data).getJSONObject("token").getString("custom_token");
            Log.e(TAG, "Custom Token received");
            if (NAZARASDK.FirebaseNSDK.getFirebaseAuth() == null) {
                Log.e(TAG, "0000  NAZARASDK.FirebaseNSDK.getFirebaseAuth() is null ");
            } else {
                Log.e(TAG, "1111  NAZARASDK.FirebaseNSDK.getFirebaseAuth() is not null ");
            }

            // The id cached here is the first choice for every later logEvent call.
            strUserID = NAZARASDK.FirebaseNSDK.getFirebaseUserId();
            Log.e(TAG, "Inside API init response :: After getting token:: Firebase User id :: " + strUserID);

            if (mFirebaseAnalytics != null)
                mFirebaseAnalytics.setUserId(strUserID);
            // Runs only while the stored flag is false; the callback stores isSuccess, so a failed
            // toggle is retried on the next call, and the install referrer is sent whatever the
            // outcome.
            if (!SPManager.getInstance(mContext).getEnabledNotification()) {
                Log.e(TAG, " /////////////////////////////////////////// Enabling Notifications |||||||||||||||||||||||||||||");
                NAZARASDK.FirebaseNSDK.enable(new NotificationToggleListener() {
                    @Override
                    public void onNotificationToggle(boolean isSuccess, boolean isEnable, String message) {
                        Log.e(TAG, "onNotificationToggle() called with: success = [" + isSuccess + "], isEnable = [" + isEnable + "], error = [" + message + "]");
                        SPManager.getInstance(mContext).setEnabledNotification(isSuccess);
                        NAZARASDK.sdkInstallReferrer();
                    }
                });
            } else {
                Log.e(TAG, " /////////////////////////////////////////// Already Notifications enabled |||||||||||||||||||||||||||||");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only remembers the activity; no Firebase session call is made.
     */
    @Override
    public void onStartSession(Activity activity, String data
            , String data2
    ) {
        try {
            mActivity = activity;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onEndSession(Activity activity, String data
    ) {
    }

    public static void enableLogBeforeInit(boolean enableLog) {
    }

    @Override
    public void enableLog(boolean enableLog) {
        FirebaseAnalyticsManager.enableLogBeforeInit(enableLog);
    }

    /**
     * The user id is the cached strUserID when non-empty, otherwise the live Firebase user id, and
     * the device id property is refreshed on each call; exceptions are printed and dropped.
     */
    @Override
    public void logEvent(String eventName) {
        if (mFirebaseAnalytics == null)
            return;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("date", NAZARASDK.Util.getCurrentDate());
            bundle.putString("time", NAZARASDK.Util.getCurrentTime());
            bundle.putString("device_id", NAZARASDK.Util.getUserId());
            FirebaseManager firebaseManager = FirebaseManager.getInstance();
            String firebaseUserId = firebaseManager.getFirebaseUserId();

            if (strUserID != null && !strUserID.isEmpty()) {

                mFirebaseAnalytics.setUserId(strUserID);
                mFirebaseAnalytics.setUserProperty("unique_user_id", strUserID);

            } else if (firebaseUserId != null && !firebaseUserId.isEmpty()) {
                mFirebaseAnalytics.setUserId(firebaseUserId);
                mFirebaseAnalytics.setUserProperty("unique_user_id", firebaseUserId);
            }

            mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());

            mFirebaseAnalytics.logEvent(eventName, null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void logEvent(Map<String, String> pairs, String... params) {
        if (params != null && params.length > 0) {
            try {
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike the one-argument overload, the fallback id here is the auth id stored in SPManager
     * rather than the live one, and exceptions are not caught.
     */
    @Override
    public void logEvent(String eventName, Map<String, String> pairs) {

        if (mFirebaseAnalytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        Set<Map.Entry<String, String>> entries;

        if (pairs != null) {
            entries = pairs.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                // Firebase parameter names allow no spaces, so "Ad Network" becomes "Ad_Network";
                // keys differing only by space versus underscore collapse into one, the later
                // entry winning.
                String key = entry.getKey().replaceAll(" ", "_");
                bundle.putString(key, entry.getValue());
            }

        }

        // Put after the caller's pairs, so it overrides any device_id the caller supplied.
        bundle.putString("device_id", NAZARASDK.Util.getUserId());

        SPManager spManager = SPManager.getInstance(mContext);
        String strUID = spManager.getFirebaseAuthId();

        if (strUserID != null && !strUserID.isEmpty()) {
            mFirebaseAnalytics.setUserId(strUserID);
            mFirebaseAnalytics.setUserProperty("unique_user_id", strUserID);
        } else if (strUID != null && !strUID.isEmpty()) {
            mFirebaseAnalytics.setUserId(strUID);
            mFirebaseAnalytics.setUserProperty("unique_user_id", strUID);
        }

        mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}
