/*
 * Holds the SDK's process-wide static state and routes the game's calls to the managers. init must
 * run first: it keeps the context in mContext, which Api, FirebaseNSDK, Util and
 * sdkInstallReferrer read, and it fills the index-aligned backend and key lists that Analytics
 * sends sessions and events through. The lifecycle methods fan out to the analytics backends and
 * the module managers. initializeNSDK, onResume and Analytics.startSession keep mActivity on the
 * current activity, so that receivers such as InAppReceiver can draw on it. The nested classes
 * group the API by feature, mostly as thin forwards to managers and SPManager.
 */
package in.co.cc.nsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nordedex.mopub.NSDKMoPub;

import in.co.cc.nsdk.acquisition.InstallTrackListener;
import in.co.cc.nsdk.analytics.AnalyticsCommon;
import in.co.cc.nsdk.analytics.FirebaseAnalyticsManager;
import in.co.cc.nsdk.analytics.FlurryAnalyticsManager;
import in.co.cc.nsdk.fabric.CrashlyticsManager;
import in.co.cc.nsdk.fcm.AlarmManagerBroadcastReceiver;
import in.co.cc.nsdk.fcm.FCMTokenObserver;
import in.co.cc.nsdk.fcm.inapp.InAppManager;
import in.co.cc.nsdk.fcm.payload.CarouselNotification;
import in.co.cc.nsdk.fcm.payload.ComplexPreferences;
import in.co.cc.nsdk.fcm.payload.InAppPayload;
import in.co.cc.nsdk.managers.ApiManager;
import in.co.cc.nsdk.managers.FirebaseManager;
import in.co.cc.nsdk.managers.SPManager;
import in.co.cc.nsdk.modules.crosspromotion.CrossPromoManager;
import in.co.cc.nsdk.modules.forceupdate.ForceUpdateManager;
import in.co.cc.nsdk.modules.rateus.RateUsManager;
import in.co.cc.nsdk.network.observers.InitApiObserver;
import in.co.cc.nsdk.network.observers.NotificationToggleListener;
import in.co.cc.nsdk.subscription.CheckSubscriptionCallback;
import in.co.cc.nsdk.subscription.CheckUserSubscription;
import in.co.cc.nsdk.utils.ManageInstallReceiver;
import in.co.cc.nsdk.utils.NLog;
import in.co.cc.nsdk.utils.ViewUtil;
import in.co.cc.nsdk.utils.adinfo.AdvertisingIdAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's static API: set up from the Application with the app secret and INITIAL_CONFIG, then
 * driven by the game's activity lifecycle.
 */
public class NAZARASDK {

    private static final String TAG = "NAZARASDK";

    /**
     * Public so that other SDK classes can reach the activity in front. It is set by
     * initializeNSDK, onResume and Analytics.startSession and is never cleared here, so it can
     * still name a paused activity.
     */
    public static Activity mActivity;

    private static Context mContext;
    private static String appSecretKey;

    /**
     * Reads the app secret and INITIAL_CONFIG from the map and sets up every analytics backend
     * that the config's "analytics" list enables. TREASUREDATA has no backend here.
     */
    public static void init(Context context, HashMap<String, String> map) {
        // The application context is kept instead of the one passed in, so this static field
        // cannot hold on to an activity.
        mContext = context.getApplicationContext();
        appSecretKey = map.get("x-nordedex-app-secret-key");
        // Clearing both lists first makes a second init replace the backends instead of adding
        // duplicates.
        Analytics.backends.clear();
        Analytics.backendKeys.clear();
        try {
            // The "analytics" array holds entries such as
            // {"name":"FLURRY","enable":true,"key":"k1"}. Without that array the loop runs zero
            // times and no backend is set up.
            JSONObject config = new JSONObject(map.get("AppConfig_INITIAL_CONFIG"));
            JSONArray analytics = config.optJSONArray("analytics");
            for (int i = 0; analytics != null && i < analytics.length(); i++) {
                JSONObject entry = analytics.getJSONObject(i);
                // An entry without "enable" counts as disabled, while nsdk_events and game_events
                // default to true when absent.
                if (!entry.optBoolean("enable", false)) {
                    continue;
                }
                String name = entry.optString("name");
                String key = entry.optString("key");
                boolean nsdkEvents = entry.optBoolean("nsdk_events", true);
                boolean gameEvents = entry.optBoolean("game_events", true);
                // A name other than FLURRY or FIREBASE leaves backend null, so neither list grows
                // and backends.get(i) stays paired with backendKeys.get(i). For example, enabled
                // FLURRY (key k1), TREASUREDATA and FIREBASE (key k2) give backends [Flurry,
                // Firebase] and keys [k1, k2].
                AnalyticsCommon backend = null;
                if ("FLURRY".equals(name)) {
                    backend = FlurryAnalyticsManager.getInstance();
                } else if ("FIREBASE".equals(name)) {
                    backend = FirebaseAnalyticsManager.getInstance();
                }
                if (backend != null) {
                    // Test mode is passed as false. The entry's key goes to the backend and is
                    // also kept for the later session calls.
                    backend.init(mContext, key, false, nsdkEvents, gameEvents);
                    Analytics.backends.add(backend);
                    Analytics.backendKeys.add(key);
                }
            }
        } catch (JSONException e) {
            // Backends added before the malformed entry stay registered; the entries after it are
            // skipped.
            Log.e(TAG, "INITIAL_CONFIG is not valid JSON: " + e.getMessage());
        }
    }

    public static String getAppSecretKey() {
        return appSecretKey;
    }

    /**
     * Runs after the API init: each module that the game enabled starts with the activity.
     */
    public static void initializeNSDK(Activity activity) {
        // Stored so that later alarms handled by InAppReceiver draw on this activity.
        mActivity = activity;
        ForceUpdateManager.getInstance().init(activity);
        RateUsManager.getInstance().init(activity);
        CrossPromoManager.getInstance().init(activity);
        // In-app campaigns still live that are to show on app launch
        for (InAppPayload payload : InAppManager.getInstance().isOnLaunch(activity)) {
            InAppManager.getInstance().showDialog(activity, payload);
        }
    }

    public static void onPause(Activity activity) {
        // Backends hear pause and resume in registration order. An empty list, as after a failed
        // init, makes these loops do nothing.
        for (AnalyticsCommon backend : Analytics.backends) {
            backend.onPause();
        }
        ForceUpdateManager.getInstance().onPause();
        RateUsManager.getInstance().onPause();
    }

    public static void onResume(Activity activity) {
        // Refreshing mActivity here moves it back to this activity after another one was in front.
        mActivity = activity;
        for (AnalyticsCommon backend : Analytics.backends) {
            backend.onResume();
        }
    }

    public static void onBackPressed() {
        NLog.i("onBackPressed");
    }

    public static void onDestroy() {
        ForceUpdateManager.getInstance().onDestroy();
        RateUsManager.getInstance().onDestroy();
        CheckUserSubscription.getInstance().onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Here only the subscription check consumes activity results.
        CheckUserSubscription.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        NLog.i("onRequestPermissionsResult requestCode " + requestCode);
    }

    /**
     * Logs the sdk_install_referrer event with the referrer stored when the app was installed.
     */
    public static void sdkInstallReferrer() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The referrer is read with mContext, which init sets. The event then reaches every
        // backend through TDLogEvent.
        params.put("referrer", ManageInstallReceiver.getInstance().getUTMData(mContext, ManageInstallReceiver.REFERRER));
        Analytics.TDLogEvent("sdk_install_referrer", params);
    }

    public static class Acquisition {

        public static class NordedexInstallTacking {

            /**
             * init replaces any earlier listener, and getListener returns null until init runs.
             */
            private static InstallTrackListener listener;

            public static void init(InstallTrackListener installTrackListener) {
                listener = installTrackListener;
            }

            public static InstallTrackListener getListener() {
                return listener;
            }
        }
    }

    public static class Analytics {

        /**
         * Index-aligned with backendKeys: entry i is the backend that was set up with key i. Both
         * lists are filled only together, in NAZARASDK.init.
         */
        private static final List<AnalyticsCommon> backends = new ArrayList<AnalyticsCommon>();
        private static final List<String> backendKeys = new ArrayList<String>();

        /**
         * Sends the event to every backend that INITIAL_CONFIG enabled; params may be null.
         */
        public static void TDLogEvent(String eventName, HashMap<String, String> params) {
            // With no backends, as before init or with no entry enabled, the event is dropped.
            for (AnalyticsCommon backend : backends) {
                backend.logEvent(eventName, params);
            }
        }

        /**
         * Counts one more lifetime session and starts a session on each backend.
         */
        public static void startSession(Activity activity) {
            mActivity = activity;
            SPManager spManager = SPManager.getInstance(activity);
            // The first start moves the counter from 0 to 1. Util.getLifeTimeSessionNumber reads
            // the same SPManager value.
            spManager.setLifeTimeSession(spManager.getLifeTimeSession() + 1);
            for (int i = 0; i < backends.size(); i++) {
                // Each backend gets the key from its own index; the third argument is always null
                // here.
                backends.get(i).onStartSession(activity, backendKeys.get(i), null);
            }
        }

        public static void stopSession(Activity activity) {
            for (int i = 0; i < backends.size(); i++) {
                backends.get(i).onEndSession(activity, backendKeys.get(i));
            }
        }
    }

    public static class Api {

        /**
         * Fetches the advertising id off the UI thread, then calls the create API; the observer
         * hears the result.
         */
        public static void apiInit(InitApiObserver observer) {
            // AsyncTask.execute queues the work and returns at once, before the observer hears
            // anything. mContext must already be set by init.
            new AdvertisingIdAsyncTask(mContext, observer).execute();
        }
    }

    public static class App {

        public static void updateVersion(String appVersion) {
            // Only the Flurry manager gets the version, whether or not INITIAL_CONFIG enabled
            // Flurry.
            FlurryAnalyticsManager.setVersionName(appVersion);
        }
    }

    public static class Crashlytics {

        private static boolean enabled = false;

        public static void enable(boolean enable) {
            enabled = enable;
        }

        public static void initCrashlytics(Activity activity) {
            // Does nothing unless enable(true) was called before it, so the call order matters.
            if (enabled) {
                CrashlyticsManager.getInstance().init(activity);
            }
        }
    }

    public static class FBSDK {

        private static boolean fbEnable = false;

        public static void setFBEnable(boolean enable) {
            fbEnable = enable;
        }
    }

    public static class FirebaseNSDK {

        private static FirebaseAuth mFirebaseAuth;
        /**
         * Until initFirebasePush sets the SDK's listener, a refreshed token becomes the current one.
         */
        private static FCMTokenObserver fcmTokenListener = new FCMTokenObserver() {
            @Override
            public void onFCMTokenRefreshed(String token) {
                setCurrentFirebaseRefreshToken(token);
            }
        };
        private static String currentFirebaseRefreshToken;

        public static void initFirebaseAnalytics() {
            FirebaseManager.getInstance().initFireBaseAnalytics(mContext);
        }

        public static FirebaseAnalytics getFirebaseAnalytics() {
            return FirebaseManager.mFirebaseAnalytics;
        }

        public static void logFirebaseEvent(String eventName, Bundle bundle) {
            // Events are dropped without error while FirebaseManager.mFirebaseAnalytics is null.
            if (FirebaseManager.mFirebaseAnalytics != null) {
                FirebaseManager.mFirebaseAnalytics.logEvent(eventName, bundle);
            }
        }

        public static String getFCMTokenId() {
            // This is the token persisted through SPManager by setFCMTokenId and initFirebasePush.
            // It is separate from currentFirebaseRefreshToken, which the default listener writes.
            return SPManager.getInstance(mContext).getFCMToken();
        }

        public static void setFCMTokenId(String token) {
            SPManager.getInstance(mContext).setFCMToken(token);
        }

        public static FCMTokenObserver getFCMTokenListener() {
            return fcmTokenListener;
        }

        /**
         * Keeps the listener for token refreshes and hands it the token at once when Firebase
         * already has one.
         */
        public static void initFirebasePush(FCMTokenObserver observer) {
            // After this replacement, later refreshes no longer reach
            // setCurrentFirebaseRefreshToken unless the observer calls it.
            fcmTokenListener = observer;
            String token = FirebaseInstanceId.getInstance().getToken();
            // With no token yet, nothing is stored or reported here; the observer hears only what
            // later arrives through getFCMTokenListener().
            if (token != null) {
                setFCMTokenId(token);
                observer.onFCMTokenRefreshed(token);
            }
        }

        public static void setCurrentFirebaseRefreshToken(String token) {
            currentFirebaseRefreshToken = token;
        }

        public static String getCurrentFirebaseRefreshToken() {
            return currentFirebaseRefreshToken;
        }

        public static void initFirebaseAuth(String data) {
            mFirebaseAuth = FirebaseAuth.getInstance();
        }

        public static FirebaseAuth getFirebaseAuth() {
            return mFirebaseAuth;
        }

        /**
         * Keeps the signed-in user's id in SPManager whenever the auth state changes.
         */
        public static void addAuthStateListener() {
            // mFirebaseAuth is set only by initFirebaseAuth, so that must run first.
            mFirebaseAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth auth) {
                    // A sign-out (no current user) leaves the stored id unchanged.
                    if (auth.getCurrentUser() != null) {
                        SPManager.getInstance(mContext).setFirebaseAuthId(auth.getCurrentUser().getUid());
                    }
                }
            });
        }

        public static String getFirebaseUserId() {
            return FirebaseManager.getInstance().getFirebaseUserId();
        }

        /**
         * Hands an in-app campaign message (type IN_APP) to InAppManager, which saves it, then arms
         * the alarms of the saved campaigns. A message for AT_DISPLAY_TIME gets a one-time alarm for
         * its display time today, which SchedulePushService shows; any other is shown at once.
         */
        public static void sendFCMPush(Map<String, String> data) {
            // The type check comes first, so an IN_APP message is never scheduled even when it
            // also says AT_DISPLAY_TIME. Both keys are compared ignoring case, and a missing key
            // matches neither.
            if ("IN_APP".equalsIgnoreCase(data.get("type"))) {
                InAppManager.getInstance().showInAppCampaign(mContext, data);
                InAppManager.getInstance().setAlarmAfterSave();
            } else if ("AT_DISPLAY_TIME".equalsIgnoreCase(data.get("displayWhen"))) {
                InAppPayload displayAt = new InAppPayload();
                displayAt.setDisplayTime(data.get("displayTime"));
                displayAt.setDisplayMeridian(data.get("displayMeridian"));
                // getMiliseconds parses the display time and meridian with the pattern dd/MM/yy
                // hh:mm a, and subtracting now gives the wait. For example, a display time 90
                // seconds ahead gives about 90000 ms.
                long delay = InAppManager.getInstance().getMiliseconds(displayAt, "dd/MM/yy hh:mm a") - System.currentTimeMillis();
                // The whole data map travels as a JSON string, which SchedulePushService turns
                // back into a map for CarouselNotification. The random number between 1 and
                // 99999999 is the id handed along with it.
                new AlarmManagerBroadcastReceiver().setOnetimeTimer(mContext, delay,
                        ViewUtil.getRandomInt(1, 99999999), new JSONObject(data).toString());
            } else {
                // The random id usually gives separate pushes separate notifications.
                // CarouselNotification.show also stores the payload under this id.
                CarouselNotification.show(mContext, ViewUtil.getRandomInt(1, 99999999), data);
            }
        }

        /**
         * The activity a notification opens: the class the deep link names, else the app's
         * launcher activity.
         */
        public static Class<?> openDefaultClass(Context context, String deepLink) {
            // A deep link is a fully qualified class name. One that does not resolve is logged and
            // falls through to the launcher activity.
            if (!TextUtils.isEmpty(deepLink)) {
                try {
                    return Class.forName(deepLink);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "No class for deep link " + deepLink);
                }
            }
            try {
                // The class name comes from the package's launch intent. A ClassNotFoundException
                // here is rethrown unchecked as IllegalStateException.
                return Class.forName(context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The notification payloads kept by notification id.
         */
        public static ComplexPreferences getComplexPreference() {
            // Each call builds a new ComplexPreferences over the same store name, so every caller
            // reads and writes the same named store.
            return new ComplexPreferences(mContext, "NSDK_NOTIFICATION_PAYLOADS");
        }

        public static void enable(NotificationToggleListener listener) {
            ApiManager.getsInstance(mContext).enableNotification(listener);
        }
    }

    public static class GoogleSubscription {

        public static void init(Activity activity, CheckSubscriptionCallback callback) {
            // Subscription results later arrive through onActivityResult, and onDestroy releases
            // the state. Both forward to this same CheckUserSubscription.
            CheckUserSubscription.getInstance().init(activity, callback);
        }
    }

    public static class Logger {

        public static void setLogLevel(int level) {
            NLog.setLogLevel(level);
        }
    }

    public static class URL {

        /**
         * Null until changeBaseURL is called; nothing here supplies a default.
         */
        private static String baseURL;

        public static void changeBaseURL(String url) {
            baseURL = url;
        }

        public static String getBaseURL() {
            return baseURL;
        }
    }

    public static class Util {

        /**
         * The device id (ANDROID_ID).
         */
        public static String getUserId() {
            // Read through mContext, so init must run first.
            return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * Sessions started over the app's lifetime; 0 until the first activity starts.
         */
        public static int getLifeTimeSessionNumber() {
            return SPManager.getInstance(mContext).getLifeTimeSession();
        }

        /**
         * These forward to NSDKMoPub.Util, so both plug-ins report the same date, time, version
         * and package.
         */
        public static String getCurrentDate() {
            return NSDKMoPub.Util.getCurrentDate();
        }

        public static String getCurrentTime() {
            return NSDKMoPub.Util.getCurrentTime();
        }

        public static String getAppVersion() {
            return NSDKMoPub.Util.getAppVersion();
        }

        public static String getGamePackage() {
            return NSDKMoPub.Util.getGamePackage();
        }

        public static void setPermissionDialog(boolean showPermissionDialog) {
            NSDKMoPub.Util.setPermissionDialog(showPermissionDialog);
        }
    }
}
