/*
 * Acts as a static facade that connects an Android game to MoPub ad mediation, analytics funnel
 * logging, runtime permission helpers and a lifecycle-driven session timer. One instance, created
 * by init, holds the application context, the MoPub ad unit ids and the state of the on-screen
 * spot-check overlay. Static fields hold the current Activity and the app start time.
 * MoPubMediation.init must run with an Activity before any load or show call, because those calls
 * post work to that Activity's UI thread; when MoPub reports that initialization has finished, the
 * first interstitial and rewarded video loads start. Opportunity checks, init and destroy each
 * build a parameter map, and logFunnelEvent adds session fields to it before sending it as one
 * "mopub_ads_funnel" event.
 */
package com.nordedex.mopub;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.inmobi.sdk.InMobiSdk;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.houseads.NzMoPubHouseAdsManager;
import in.co.cc.nsdk.managers.FirebaseManager;
import com.nordedex.mopub.mediation.InterstitialCallback;
import com.nordedex.mopub.mediation.VideoCallback;
import com.nordedex.mopub.observers.AskPermissionObserver;
import com.nordedex.mopub.observers.DestroyEventReceiver;
import com.nordedex.mopub.utils.GeneralUtil;
import com.nordedex.mopub.utils.NSDKUtils;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.modules.spot_check.SpotCheckManager;
import in.co.cc.nsdk.network.observers.InitApiObserver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Singleton holder: getInstance returns null until init has run, so every nested helper that reads
 * instance fields such as mContext or the ad unit ids depends on init being called first.
 */
public class NSDKMoPub {
    private static String TAG = "NSDK_MOPUB";

    /**
     * Set once by the first init call; later init calls leave it and the registered receiver
     * unchanged.
     */
    private static NSDKMoPub sInstance;

    /**
     * Shared by all nested classes and overwritten by both Util.askPermission and
     * MoPubMediation.init, so the most recent Activity passed to either one is used for UI-thread
     * posting, the overlay and the settings intent.
     */
    private static Activity mActivity;
    /**
     * Stays 0 until init runs, so current_session_time in any earlier funnel event would count
     * seconds since the epoch instead of since app start.
     */
    private static long app_start_time;
    private Context mContext;

    /**
     * Set to true only inside the MoPub initialization listener and never set back to false.
     */
    private boolean isMoPubInitialized = false;
    /**
     * This and the two ids below are copied from NSDKApplication inside MoPubMediation.init and
     * stay null when the matching NSDKApplication value is null.
     */
    private String moPubInterstitialAdUnitId = null;
    private String moPubRewardedVideoAdUnitId = null;
    private String moPubSecondaryRewardedVideoAdUnitId = null;

    /**
     * Overlay TextView, created lazily by showSpotData and reused on later calls so the same view
     * keeps its text and scroll position.
     */
    private TextView tv;
    private ViewGroup rootView;
    private boolean spotCheckInitialize = false;
    /**
     * Child count of the content view at the moment the overlay was last attached; -1 until then.
     */
    private int view_index = -1;

    private NSDKMoPub(Context context) {
        setContext(context);
    }

    /**
     * Only the first call does anything: it stores the application context, so the singleton does
     * not keep the caller's Activity alive, and it listens for a package-scoped destroy broadcast.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            NSDKUtils.showLog(true);
            // Starting point for the current_session_time that logFunnelEvent adds to each event.
            app_start_time = System.currentTimeMillis();

            sInstance = new NSDKMoPub(context.getApplicationContext());
            IntentFilter filter = new IntentFilter();
            // The action is the caller's package name plus ".DESTROY_EVENT", e.g.
            // "com.example.game.DESTROY_EVENT", so only this app's broadcast name matches.
            filter.addAction(context.getPackageName() + ".DESTROY_EVENT");
            DestroyEventReceiver r = new DestroyEventReceiver();
            // The receiver is registered on the context passed in, not on the stored application
            // context.
            context.registerReceiver(r, filter);
        }
    }

    public Context getContext() {
        return mContext;
    }

    private void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * The callback ignores isSuccess and errMsg, so initializeNSDK runs once the init API call
     * returns, whatever its outcome.
     */
    public static void NSDKApiInit(final Activity activity) {
        NAZARASDK.Api.apiInit(new InitApiObserver() {
            @Override
            public void onApiInit(boolean isSuccess, String errMsg) {
                NAZARASDK.initializeNSDK(activity);
            }
        });
    }

    /**
     * Passes the event through unchanged, with none of the session fields that logFunnelEvent
     * adds.
     */
    public static void NzLogEvent(String eventName, HashMap<String, String> params) {
        NAZARASDK.Analytics.TDLogEvent(eventName, params);
    }

    /**
     * Synchronized on the class, so concurrent funnel events do not interleave their enrichment.
     * The caller's map is changed in place. If event_data is null, the enrichment is skipped and
     * null is passed on as the event parameters.
     */
    public static synchronized void logFunnelEvent(HashMap<String, String> event_data) {
        if (event_data != null) {
            event_data.put("session_id", FlurryAgent.getSessionId());
            long currentTime = System.currentTimeMillis();
            // Integer division truncates: an app started 90,500 ms ago reports "90".
            long timeDiffInSec = (currentTime - app_start_time) / 1000;
            event_data.put("current_session_time", "" + timeDiffInSec);
            event_data.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());

            try {
                // The timestamp is in UTC, so events sent from devices in different time zones
                // line up.
                String nzTimeStamp = Util.getCurrentTimeStamp("MM-dd-yyyy HH:mm:ss");
                event_data.put("nordedex_timestamp", nzTimeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every funnel event goes out under this one name; the "action" key inside the map tells
        // events apart.
        NAZARASDK.Analytics.TDLogEvent("mopub_ads_funnel", event_data);
    }

    /**
     * Uses the stored application context rather than the Activity argument, so Flurry is tied to
     * the application's lifetime.
     */
    private void initFlurrySDK(Activity activity) {
        NSDKUtils.log("e", "Flurry SDK is initialized.");
        // initialize flurry with context
        if (NSDKApplication.flurryAppKey != null) {
            NSDKUtils.log("e", "NSDKApplication.flurryAppKey :: " + NSDKApplication.flurryAppKey);
            FlurryAgent.init(getContext(), NSDKApplication.flurryAppKey);
        } else {
            NSDKUtils.log("e", "NSDKApplication.flurryAppKey is null");
        }
    }

    /**
     * Only logs the result; nothing is forwarded to MoPub or the permission flow.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        NSDKUtils.log("v", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
    }

    /**
     * Firebase helpers; initAnalytics reads the application context from the singleton and so
     * needs init to have run first.
     */
    public static class FBNSDK {

        public static void initAnalytics() {
            FirebaseManager.getInstance().initFireBaseAnalytics(NSDKMoPub.getInstance().getContext());
        }

        public static void logEvent(String eventName, HashMap<String, String> params) {
        }
    }

    /**
     * Below API 23 (M), permissions are granted at install time, so each helper here returns a
     * fixed answer without asking the system.
     */
    public static class Util {

        public static void askPermission(Activity activity, AskPermissionObserver observer, String permission) {
            // On older devices the observer is told "granted" at once, and no dialog is shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NSDKUtils.log("e", "Build.VERSION.SDK_INT < 23 (" + android.os.Build.VERSION.SDK_INT + ")");
                observer.onAskPermission(true);
            } else {
                GeneralUtil.askPermission(activity, observer, permission);
            }
        }

        /**
         * Delegates to the two-argument askPermission, which also records the activity in
         * mActivity.
         */
        public static void askAllPermission(Activity activity, AskPermissionObserver observer) {
            askPermission(activity, observer);

        }

        public static void setPermissionDialog(boolean showPermissionDialog) {
            GeneralUtil.setPermissionDialog(showPermissionDialog);
        }

        public static void openAppSetting(Activity activity) {
            GeneralUtil.openAppSetting(activity);
        }


        /**
         * Storing the activity here is what lets the no-argument hasAllPermissionGranted work
         * later.
         */
        public static void askPermission(Activity activity, AskPermissionObserver observer) {
            mActivity = activity;
            NSDKUtils.log("e", "===== askPermission");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NSDKUtils.log("e", "Build.VERSION.SDK_INT < 23 (" + android.os.Build.VERSION.SDK_INT + ")");
                observer.onAskPermission(true);
            } else {
                NSDKUtils.log("e", "===== askPermission 1111");
                GeneralUtil.askPermission(activity, observer);
            }
        }

        public static boolean hasPermissionGranted(String permission) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            } else {
                // Checks against the stored application context, so no Activity is needed.
                return GeneralUtil.hasPermissionGranted(NSDKMoPub.getInstance().mContext, permission);
            }

        }

        public static boolean hasAllPermissionGranted() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            } else {
                // Depends on mActivity having been set by askPermission or MoPubMediation.init,
                // and checks the whole GeneralUtil.permissions list.
                return GeneralUtil.hasAllPermissionGranted(mActivity, GeneralUtil.permissions);
            }
        }

        public static boolean hasAllPermissionGranted(Activity activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            } else {
                return GeneralUtil.hasAllPermissionGranted(activity, GeneralUtil.permissions);
            }
        }

        public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
            // Returns false on old devices because no rationale UI applies without runtime
            // permissions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            } else {
                return GeneralUtil.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        public static boolean shouldShowRequestPermissionRationale(String permission) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            } else {
                return GeneralUtil.shouldShowRequestPermissionRationale(permission);
            }
        }

        public static void openPermissionSetting(Activity activity) {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // mActivity is static, so this reads the shared Activity field even through the
            // instance expression; that Activity supplies the package name, while the activity
            // argument launches the settings screen.
            i.setData(Uri.fromParts("package", NSDKMoPub.getInstance().mActivity.getPackageName(), null));
            activity.startActivity(i);
        }

        public static String getUserId() {
            // Returns the device's Settings.Secure ANDROID_ID, read through the shared Activity's
            // content resolver.
            return Settings.Secure.getString(NSDKMoPub.getInstance().mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * A new formatter is built on each call, so threads share no formatter state; the result
         * is always in UTC, whatever the pattern.
         */
        public static String getCurrentTimeStamp(String timeFormat) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(calendar.getTime());
        }

        public static String getCurrentDate() {
            Calendar calendar = Calendar.getInstance();
            // Uses the device's default time zone, unlike getCurrentTimeStamp, so the two can name
            // different days near midnight.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dateFormat.format(calendar.getTime());
        }

        public static String getCurrentTime() {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            return dateFormat.format(calendar.getTime());
        }

        public static int getAndroidAPILevel() {
            return Build.VERSION.SDK_INT;
        }

        /**
         * Returns the manifest versionName, or null if the context is missing or the package
         * lookup fails.
         */
        public static String getAppVersion() {
            String version = null;
            try {
                if (NSDKMoPub.getInstance().mContext != null) {
                    // getInstance here resolves to the outer class's private static method.
                    PackageInfo pInfo = getInstance().mContext.getPackageManager().getPackageInfo(getInstance().mContext.getPackageName(), 0);
                    version = pInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return version;
        }

        public static String getGamePackage() {
            String packageName = null;
            try {
                if (NSDKMoPub.getInstance().mContext != null) {
                    packageName = getInstance().mContext.getPackageName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return packageName;
        }

        /**
         * Returns null instead of throwing if Flurry raises an exception.
         */
        public static String getSessionID() {
            String sessionID = null;
            try {
                sessionID = FlurryAgent.getSessionId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sessionID;
        }

    }

    /**
     * All state here is static: per-ad-type opportunity counters and timestamps, loaded network
     * names, and a pause tracker that onResume and onPause drive so onDestroy can report active
     * session time.
     */
    public static class MoPubMediation {
        /**
         * GAME_STATE values; onResume and onPause use them so that a pause is only counted after a
         * resume and a resume only adds time after a pause.
         */
        private static final int GAME_RESUME = 1;
        private static final int GAME_PAUSE = 0;

        /**
         * ad_type values accepted by logSpotIndex; any other value logs nothing.
         */
        public static final int INTERSTITIAL = 0, VIDEO = 1;

        /**
         * Collects one overlay line per logged opportunity for the whole process; showSpotData
         * shows all of it each time.
         */
        private static StringBuilder printSpotData = new StringBuilder();

        private static long pause_time;
        private static long resume_time;
        public static long mopub_init_time = 0;
        private static long total_pause_time;
        /**
         * Time of the last logged opportunity per ad type, used as the start of the next
         * action_time interval.
         */
        private static long spot_time_interstitial, spot_time_video;

        /**
         * Null is reported as "market_place" when an ad is available; each load call resets it to
         * null.
         */
        public static String loaded_network_interstitial = null;
        public static String loaded_network_video = null;

        public static String SPOT_NAME;
        /**
         * Opportunity counters start at 1; each logged spot reports the current value and then
         * increments it.
         */
        public static int spot_index_interstitial = 1;
        public static int moPub_calling_priority_interstitial = -1;
        public static int request_cycle_count_interstitial = 1;

        public static int spot_index_video = 1;
        public static int moPub_calling_priority_video = -1;
        public static int request_cycle_count_video = 1;

        /**
         * -1 until the first onResume, so an onPause before any resume does not start a pause.
         */
        private static int GAME_STATE = -1;

        /**
         * Does nothing unless spot-index logging is enabled. Each call sends one opp_check event
         * with the spot, availability, source network and seconds since the previous spot of the
         * same type. Example: the first interstitial spot 12 s after init reports action_time 12
         * and spot_index 1; one 30 s later reports 30 and 2. SPOT_NAME is updated even when
         * ad_type matches neither constant.
         */
        public static void logSpotIndex(String spotName, int ad_type) {

            if (!SpotCheckManager.getInstance().isSpotIndexLog()) return;

            MoPubMediation.SPOT_NAME = spotName;
            long actionTime = 0;
            if (ad_type == INTERSTITIAL) {

                HashMap<String, String> interstitial_data = new HashMap<String, String>();

                interstitial_data.put("action", "opp_check");
                interstitial_data.put("spot_name", spotName);
                interstitial_data.put("ad_type", "interstitial");

                if (spot_index_interstitial == 1) {
                    // The first opportunity is measured from mopub_init_time; if init never ran,
                    // that is 0 and the value becomes seconds since the epoch.
                    actionTime = (System.currentTimeMillis() - mopub_init_time) / 1000;
                } else if (spot_index_interstitial > 1) {
                    actionTime = (System.currentTimeMillis() - spot_time_interstitial) / 1000;
                }
                interstitial_data.put("action_time", "" + actionTime);

                // A ready MoPub ad is checked first and house ads second, the same order that
                // showMoPubInterstitial uses to choose what to show.
                if (MoPubInterstitialManager.getInstance().isInterstitialAvailable() == true) {
                    interstitial_data.put("available", "yes");

                    if (loaded_network_interstitial != null) {
                        interstitial_data.put("ad_network", loaded_network_interstitial);
                    } else {
                        interstitial_data.put("ad_network", "market_place");
                    }

                } else {
                    interstitial_data.put("available", "no");

                    if (NzMoPubHouseAdsManager.getInstance().isInterstitialReady() == true) {
                        interstitial_data.put("ad_network", "house_ads");
                    } else {
                        interstitial_data.put("ad_network", "no_ads");
                    }
                }

                // Post-increment: the event carries the current index, so the log line below
                // already shows the next one.
                interstitial_data.put("spot_index", "" + spot_index_interstitial++);
                NSDKUtils.log("e", "opp_check: spot_name: " + spotName + " ad_type: " + ad_type + " action_time: " + actionTime + " spot_index: " + spot_index_interstitial + " Current " + System.currentTimeMillis() + " last spot time " + spot_time_interstitial);

                NSDKMoPub.logFunnelEvent(interstitial_data);

                if (SpotCheckManager.getInstance().getEnable()) {
                    // Subtracting 1 gives back the index that was just sent.
                    printSpotData.append("\nI: " + spotName + " " + (spot_index_interstitial - 1));

                    showSpotData(printSpotData);
                }

                // Stamped after logging, so the next action_time measures from the end of this
                // call.
                spot_time_interstitial = System.currentTimeMillis();

            } else if (ad_type == VIDEO) {

                HashMap<String, String> video_data = new HashMap<String, String>();

                video_data.put("action", "opp_check");
                video_data.put("spot_name", spotName);
                video_data.put("ad_type", "video");
                if (spot_index_video == 1) {
                    actionTime = (System.currentTimeMillis() - mopub_init_time) / 1000;
                } else if (spot_index_video > 1) {
                    actionTime = (System.currentTimeMillis() - spot_time_video) / 1000;
                }
                video_data.put("action_time", "" + actionTime);

                // Rewarded video has no house-ad fallback, so an unavailable video is always
                // reported as no_ads.
                if (MoPubRewardedVideoManager.getInstance().isVideoAvailable() == true) {

                    video_data.put("available", "yes");

                    if (loaded_network_video != null) {
                        video_data.put("ad_network", loaded_network_video);
                    } else {
                        video_data.put("ad_network", "market_place");
                    }
                }

                else {
                    video_data.put("available", "no");
                    video_data.put("ad_network", "no_ads");
                }

                // Same post-increment as the interstitial branch: the event gets the current index
                // and the counter moves on.
                video_data.put("spot_index", "" + spot_index_video++);
                NSDKUtils.log("e", "opp_check: spot_name: " + spotName + " ad_type: " + ad_type + " action_time: " + actionTime + " spot_index: " + spot_index_video + " current " + System.currentTimeMillis() + " last spot time " + spot_time_video);
                NSDKMoPub.logFunnelEvent(video_data);

                if (SpotCheckManager.getInstance().getEnable()) {
                    printSpotData.append("\nRV: " + spotName + " " + (spot_index_video - 1));

                    showSpotData(printSpotData);
                }

                // Start of the interval for the next video opportunity.
                spot_time_video = System.currentTimeMillis();
            }
        }

        /**
         * Shows the whole builder in an overlay attached to the current Activity's content view.
         * Nothing happens when spot check is disabled.
         */
        public static void showSpotData(StringBuilder builder) {

            try {

                if (SpotCheckManager.getInstance().getEnable()) {
                    // While spotCheckInitialize is false, the attach block runs on every call: the
                    // TextView is added at index childCount, the top of the content view, unless
                    // it is already the last child, and that check is what stops it being added
                    // twice.
                    if (!getInstance().spotCheckInitialize) {

                        // FIND CURRENT ACTIVITY CONTENT VIEW
                        getInstance().rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);

                        // SET LAYOUT PARAM FOR SPOT DATA LAYOUT
                        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // ADD TextView DYNAMICALLY
                        if (getInstance().tv == null) {
                            // Built with the shared Activity as context, so an overlay created
                            // under one Activity belongs to that Activity.
                            getInstance().tv = new TextView(mActivity);

                            getInstance().tv.setBackgroundColor(SpotCheckManager.getInstance().getBgColor());
                            getInstance().tv.setTextColor(SpotCheckManager.getInstance().getTextColor());
                            getInstance().tv.setTextSize(SpotCheckManager.getInstance().getTextSize());
                            getInstance().tv.setVerticalScrollBarEnabled(true);
                            // The line count from SpotCheckManager fixes the overlay height, and
                            // the scrolling movement method lets earlier entries scroll into view.
                            getInstance().tv.setLines(SpotCheckManager.getInstance().getLines());
                            getInstance().tv.setMovementMethod(new ScrollingMovementMethod());

                            getInstance().tv.setLayoutParams(layoutParams);

                        }

                        // get child views of root view
                        getInstance().view_index = getInstance().rootView.getChildCount();

                        //add TextView at last index
                        if (!(getInstance().rootView.getChildAt(getInstance().view_index - 1).equals(getInstance().tv))) {
                            // added TextView view at last index
                            getInstance().rootView.addView(getInstance().tv, getInstance().view_index);
                        }
                    }
                    // Replaces the shown text with the full builder content, not just the newest
                    // line.
                    getInstance().tv.setText(builder);
                }

            } catch (Exception e) {
                // Overlay failures, such as no Activity having been set, are only printed; the
                // funnel event was already sent before this method was called.
                e.printStackTrace();
            }

        }

        /**
         * Records the Activity and init time and logs mopub_init on the calling thread. On the UI
         * thread it then sets callbacks and ad unit ids and starts MoPub. House ads are
         * initialized straight away on the calling thread, so they may start before the UI block
         * runs. The first loads wait for MoPub's completion callback.
         */
        public static void init(final Activity activity, final VideoCallback videoCallback, final InterstitialCallback interstitialCallback) {
            try {
                mActivity = activity;
                mopub_init_time = System.currentTimeMillis();
                NSDKUtils.log("e", "mopub init time " + mopub_init_time);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", "mopub_init");
                NSDKMoPub.logFunnelEvent(params);

                // runOnUiThread runs the block immediately when already on the UI thread and posts
                // it otherwise, so any exception inside the block is outside this try.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Callbacks are set before MoPub is initialized, so they are already in
                        // place when the loads below start.
                        MoPubRewardedVideoManager.getInstance().setVideoCallback(videoCallback);
                        MoPubSecondaryRewardedVideoManager.getInstance().setVideoCallback(videoCallback);
                        MoPubInterstitialManager.getInstance().setInterstitialCallback(interstitialCallback);

                        // Location is truncated, with precision set on the next line, before
                        // initialization.
                        MoPub.setLocationAwareness(MoPub.LocationAwareness.TRUNCATED);
                        MoPub.setLocationPrecision(4);

                        if (NSDKApplication.interstitialId != null) {
                            getInstance().moPubInterstitialAdUnitId = NSDKApplication.interstitialId;
                        } else {
                            NSDKUtils.log("e", "********* NSDKApplication.interstitialId is null");
                        }

                        if (NSDKApplication.rewardedVideoId != null) {
                            getInstance().moPubRewardedVideoAdUnitId = NSDKApplication.rewardedVideoId;
                        } else {
                            NSDKUtils.log("e", "********* NSDKApplication.rewardedVideoId is null");
                        }

                        if (NSDKApplication.rewardedSecondaryVideoId != null) {
                            getInstance().moPubSecondaryRewardedVideoAdUnitId = NSDKApplication.rewardedSecondaryVideoId;
                        } else {
                            NSDKUtils.log("e", "********* NSDKApplication.rewardedVideoId is null");
                        }

                        // The interstitial ad unit id, possibly null, is the one id handed to the
                        // SDK configuration.
                        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(
                                getInstance().moPubInterstitialAdUnitId)
                                .build();

                        MoPub.initializeSdk(mActivity, sdkConfiguration,
                                new SdkInitializationListener() {
                                    @Override
                                    public void onInitializationFinished() {
                                        // MoPub SDK initialized.
                                        NSDKUtils.log("e", "SDK initialized.");
                                        // Set before the loads start, so isMoPubInitialized is
                                        // already true when load calls are made.
                                        getInstance().isMoPubInitialized = true;
                                        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                                        loadMoPubInterstitial();
                                        loadMoPubRewardedVideo();
                                    }
                                });
                    }
                });
                // House ads get only the interstitial callback; the video path has no house-ad
                // equivalent.
                NzMoPubHouseAdsManager.getInstance().init(activity, interstitialCallback);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * False until MoPub's initialization listener has fired.
         */
        public static boolean isMoPubInitialized() {
            return getInstance().isMoPubInitialized;
        }

        public static String getMoPubInterstitialAdUnitId() {
            if (getInstance().moPubInterstitialAdUnitId != null) {
                return getInstance().moPubInterstitialAdUnitId;
            } else {
                return null;
            }
        }

        public static String getMoPubRewardedVideoAdUnitId() {
            if (getInstance().moPubRewardedVideoAdUnitId != null) {
                return getInstance().moPubRewardedVideoAdUnitId;
            } else {
                return null;
            }
        }

        /**
         * True when either MoPub or house ads can show, matching what showMoPubInterstitial can
         * actually display.
         */
        public static boolean isInterstitialAdAvailable() {
            if (MoPubInterstitialManager.getInstance().isInterstitialAvailable() == true) {
                return true;
            } else {
                return NzMoPubHouseAdsManager.getInstance().isInterstitialReady();
            }

        }

        /**
         * Posted to the UI thread of the shared Activity, so MoPubMediation.init must have set
         * mActivity first.
         */
        public static void loadMoPubInterstitial() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared before each load so that logSpotIndex never reports the previous
                    // ad's network for the new one.
                    loaded_network_interstitial = null;
                    MoPubInterstitialManager.getInstance().loadMoPubInterstitial(mActivity);
                }
            });

        }

        /**
         * Shows a MoPub interstitial if one is ready, otherwise a house ad, otherwise nothing; the
         * caller gets no signal in that last case.
         */
        public static void showMoPubInterstitial() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (MoPubInterstitialManager.getInstance().isInterstitialAvailable()) {
                        MoPubInterstitialManager.getInstance().showInterstitialAd();
                    } else if (NzMoPubHouseAdsManager.getInstance().isInterstitialReady()) {
                        NzMoPubHouseAdsManager.getInstance().showInterstitial("fallback houseAds");
                    }
                }
            });
        }

        /**
         * Checks the primary rewarded video only; the secondary has its own check below.
         */
        public static boolean isVideoAdAvailable() {
            return MoPubRewardedVideoManager.getInstance().isVideoAvailable();
        }

        public static boolean isVideoSecondaryAdAvailable() {
            return MoPubSecondaryRewardedVideoManager.getInstance().isSecondaryVideoAvailable();
        }


        public static void loadMoPubRewardedVideo() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared for the same reason as loaded_network_interstitial before the
                    // primary load.
                    loaded_network_video = null;
                    MoPubRewardedVideoManager.getInstance().loadMoPubRV(mActivity);
                }
            });
        }

        public static void loadMoPubSecondaryRewardedVideo() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the primary load, this leaves loaded_network_video as it was.
                    MoPubSecondaryRewardedVideoManager.getInstance().loadMoPubSecondaryRV(mActivity);
                }
            });
        }

        public static void showMoPubRewardedVideo() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Calls showRVAd without checking availability first.
                    MoPubRewardedVideoManager.getInstance().showRVAd();
                }
            });

        }

        public static void showMoPubSecondaryRewardedVideo() {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MoPubSecondaryRewardedVideoManager.getInstance().showSecondaryRVAd();
                }
            });

        }


        /**
         * Sends game_session_end with active session seconds and the spot counters, then resets
         * pause tracking and destroys both video managers and the interstitial manager. Example:
         * init 600 s ago with 120 s paused gives session_time 480. After three interstitial spots
         * the counter is 4, and "4" is what is sent.
         */
        public static void onDestroy(final Activity activity) {
            NSDKUtils.log("e", "onDestroy");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "game_session_end");

            // Skipped when MoPubMediation.init never ran, so no session_time key is sent.
            if (mopub_init_time > 0) {

                long currentTime = System.currentTimeMillis();

                long session_time = (currentTime - mopub_init_time) / 1000;
                NSDKUtils.log("e", "CurrentTime " + currentTime + " mopub init time " + mopub_init_time + " session_time " + session_time + " total_pause_time " + total_pause_time);
                // Both terms are whole seconds, so each paused span's truncation is already
                // included in total_pause_time.
                params.put("session_time", "" + (session_time - total_pause_time));
            }
            params.put("spot_count_interstitial", "" + spot_index_interstitial);
            params.put("spot_count_video", "" + spot_index_video);
            NSDKMoPub.logFunnelEvent(params);

            // Only pause tracking is reset; mopub_init_time and the spot counters keep their
            // values.
            resume_time = 0;
            pause_time = 0;
            total_pause_time = 0;
            GAME_STATE = -1;
            MoPubInterstitialManager.getInstance().onDestroy();
            MoPubRewardedVideoManager.getInstance().onDestroy(activity);
            MoPubSecondaryRewardedVideoManager.getInstance().onDestroy(activity);
        }

        /**
         * Adds the just-ended pause to total_pause_time only if the last state was paused.
         * Example: a pause of 45,900 ms adds 45 s. The very first resume only sets the state.
         */
        public static void onResume(Activity activity) {

            NSDKUtils.log("e", "onResume");
            if (GAME_STATE == GAME_PAUSE) {
                resume_time = System.currentTimeMillis();
                long pause_time_in_sec = (resume_time - pause_time) / 1000;
                total_pause_time = total_pause_time + pause_time_in_sec;
            }
            // Set even on the first resume, so later onPause calls begin to record.
            GAME_STATE = GAME_RESUME;
            MoPubRewardedVideoManager.getInstance().onResume(activity);
            MoPubSecondaryRewardedVideoManager.getInstance().onResume(activity);

        }

        /**
         * A pause is recorded only after a resume, so repeated onPause calls keep the first
         * pause_time and do not shorten the measured pause.
         */
        public static void onPause(Activity activity) {

            NSDKUtils.log("e", "onPause");
            if (GAME_STATE == GAME_RESUME) {
                pause_time = System.currentTimeMillis();
                GAME_STATE = GAME_PAUSE;
            }
            MoPubRewardedVideoManager.getInstance().onPause(activity);
            MoPubSecondaryRewardedVideoManager.getInstance().onPause(activity);

        }

        public static void onStop(Activity activity) {
            NSDKUtils.log("e", "onStop");
            // Forwarded to both video managers; the interstitial manager gets no onStop here.
            MoPubRewardedVideoManager.getInstance().onStop(activity);
            MoPubSecondaryRewardedVideoManager.getInstance().onStop(activity);
        }

        public static void onBackPressed(Activity activity) {
            NSDKUtils.log("e", "onBackPressed");
            MoPubRewardedVideoManager.getInstance().onBackPressed(activity);
            MoPubSecondaryRewardedVideoManager.getInstance().onBackPressed(activity);
        }

    }

    /**
     * Returns null before init; callers that read instance fields assume init has already run.
     */
    private static NSDKMoPub getInstance() {
        return sInstance;
    }

    /**
     * Reports one combined result to GeneralUtil.externalObserver and records in shared
     * preferences each permission that was denied with "don't ask again".
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, Activity activity) {
        // any request other than 125 is reported as not granted
        if (requestCode != GeneralUtil.PERMISSIONS_REQUEST_CODE) {
            NSDKUtils.log("e", "NSDKMoPub :: Inside onRequestPermissionsResult() --- 1");
            if (GeneralUtil.externalObserver != null) {
                NSDKUtils.log("e", "NSDKMoPub :: Inside onRequestPermissionsResult() --- 2");
                GeneralUtil.externalObserver.onAskPermission(false);
            }
            return;
        }

        NSDKUtils.log("e", "NSDKMoPub :: Inside onRequestPermissionsResult() --- 3");
        boolean shouldShowRequestPermissionRationale = false;
        boolean allGranted = true;
        int permissionIndex = 0;
        for (String permission : permissions) {
            // permissionIndex is the position within both arrays, so grantResults must be
            // at least as long as permissions.
            if (grantResults[permissionIndex] == PackageManager.PERMISSION_DENIED) {
                NSDKUtils.log("e", "NSDKMoPub :: Inside onRequestPermissionsResult() --- 4");
                allGranted = false;

                // denied with "don't ask again": remember it
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    NSDKUtils.log("e", "NSDKMoPub :: Inside onRequestPermissionsResult() --- 5");
                    // The preferences file is keyed by permission name, with true meaning a
                    // permanent denial has been seen at least once.
                    SharedPreferences.Editor editor = activity.getSharedPreferences("NEVER_ASK_PERMISSION", Context.MODE_PRIVATE).edit();
                    boolean isPermissionNotAsk = activity.getSharedPreferences("NEVER_ASK_PERMISSION", Context.MODE_PRIVATE).getBoolean(permission, false);

                    // The local flag is raised only the first time a permanent denial is recorded
                    // for this permission.
                    if (!isPermissionNotAsk) {
                        shouldShowRequestPermissionRationale = true;
                    }

                    // apply writes in the background, so a read straight after may still see the
                    // old value on some devices.
                    editor.putBoolean(permission, true);
                    editor.apply();

                } else {
                    NSDKUtils.log("e", "NSDKMoPub :: Inside onRequestPermissionsResult() --- 6");
                }
            }
            // Keeps the index in step with the for-each over permissions, so the same position is
            // read from grantResults.
            permissionIndex = permissionIndex + 1;
        }

        // Once code 125 is handled, the external observer is told true only if no permission was
        // denied.
        if (GeneralUtil.externalObserver != null) {
            // A null observer means the result is dropped with no other notification.
            GeneralUtil.externalObserver.onAskPermission(allGranted);
        }
    }

}
