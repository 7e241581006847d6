/*
 * Adapts an AppNext interstitial to MoPub's custom-event interface. MoPub calls loadInterstitial,
 * which reads placement and display settings from the server extras, initializes the AppNext SDK
 * if needed, and starts a load with this object registered for the five AppNext callbacks. Those
 * callbacks are forwarded to the stored MoPub listener, and showInterstitial displays the ad only
 * once AppNext reports it loaded. Each step also records a funnel event through logEvent, which
 * reads and updates static counters and the spot name held in NSDKMoPub.MoPubMediation. Before
 * calling init, this adapter checks both its own SDK-initialized flag and the rewarded video
 * adapter's flag.
 */
package com.mopub.appnext;

import android.app.Activity;
import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.nordedex.mopub.NSDKMoPub;
import com.nordedex.mopub.utils.NSDKUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppNextInterstitialCustomEvent extends CustomEventInterstitial implements OnAdLoaded, OnAdOpened, OnAdClicked, OnAdClosed, OnAdError {

    private static final String TAG = AppNextInterstitialCustomEvent.class.getSimpleName();
    /**
     * Public and static so the rewarded video adapter can read it; together the two flags keep
     * Appnext.init from running again once either adapter has initialized. It is set only after
     * init returns without throwing.
     */
    public static boolean mIsAppNextSDKInitialized = false;

    /**
     * Filled from the server extras on each load; they start empty, and an empty or null value
     * leaves the matching AppNext setting untouched.
     */
    private String interstitialPlacementId = "";
    private String interstitial_length = "";
    private String interstitial_ori_mode = "";
    private String back_key_enable = "";

    private CustomEventInterstitialListener mInterstitialListener;
    private Interstitial interstitial_Ad;
    private JSONObject serverParams;

    /**
     * Timing state for logEvent: request_time is stamped in milliseconds on "requested" and
     * ad_start_time on "show_interstitial"; ad_time holds the seconds shown for a "closed" event
     * before being reset to 0.
     */
    long state_action_time = 0;
    long request_time = 0;
    private String action_time = null;
    long ad_start_time = 0;
    long ad_time = 0;
    HashMap<String, String> eventParams = new HashMap<String, String>();

    @Override
    protected void loadInterstitial(final Context context, final CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Clears the loaded-network marker and bumps the shared call priority before anything can
        // fail, so even a failed attempt is counted in the mopub_priority value logged below.
        NSDKMoPub.MoPubMediation.loaded_network_interstitial = null;
        NSDKMoPub.MoPubMediation.moPub_calling_priority_interstitial++;
        mInterstitialListener = customEventInterstitialListener;

        // The AppNext Interstitial is built from an Activity, so any other context, or null, ends
        // the load at once with NO_FILL.
        if (context == null || !(context instanceof Activity)) {
            NSDKUtils.log("e", TAG + " Context not an Activity. Returning error!");
            logEvent("fail to initialize","Context not an Activity. Returning error!");
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
            return;
        }

        final Activity activity = (Activity) context;

        try {

            // Each key is read with getString, which throws if the key is missing; the first
            // missing key stops the remaining reads, the error is logged, and loading continues
            // with whatever values the fields already hold.
            serverParams = new JSONObject(serverExtras);
            interstitialPlacementId = serverParams.getString("interstitialPlacementId");
            interstitial_length = serverParams.getString("interstitial_length");
            interstitial_ori_mode = serverParams.getString("interstitial_ori_mode");
            back_key_enable = serverParams.getString("back_key_enable");
        } catch (Exception e) {
            NSDKUtils.log("e", TAG + " Could not parse server parameters");
            logEvent("fail to initialize","Could not parse server parameters");
            e.printStackTrace();
        }

        // Skips init when either adapter already initialized the SDK; on an init exception the
        // flag stays false, so the next load tries again, and MoPub gets INTERNAL_ERROR.
        if (!mIsAppNextSDKInitialized && !AppNextRewardedVideoCustomEvent.mIsAppNextSDKInitialized) {
            try {
                Appnext.init(activity);
                mIsAppNextSDKInitialized = true;
                logEvent("initialize", null);
            } catch (Exception e) {
                logEvent("fail to initialize", "AppNext init Excpetion");
                e.printStackTrace();
                mIsAppNextSDKInitialized = false;
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                return;
            }
        }
        logEvent("requested", null);
        interstitial_Ad = new Interstitial(activity, interstitialPlacementId);
        // Plays automatically with sound on; the three optional settings below apply only when the
        // server sent a non-empty value.
        interstitial_Ad.setAutoPlay(true);
        interstitial_Ad.setMute(false);

        if (interstitial_length != null && !interstitial_length.isEmpty()) {
            interstitial_Ad.setCreativeType(interstitial_length);
        }
        if (interstitial_ori_mode != null && !interstitial_ori_mode.isEmpty()) {
            interstitial_Ad.setOrientation(interstitial_ori_mode);
        }
        if (back_key_enable != null && !back_key_enable.isEmpty()) {
            // Case-sensitive substring test: "true" lets the back button close the ad, while
            // "false" or "TRUE" does not.
            interstitial_Ad.setBackButtonCanClose((back_key_enable.contains("true")) ? true : false);
        }

        // Set Interstitial callbacks here.
        interstitial_Ad.setOnAdLoadedCallback(this);
        interstitial_Ad.setOnAdOpenedCallback(this);
        interstitial_Ad.setOnAdClickedCallback(this);
        interstitial_Ad.setOnAdClosedCallback(this);
        interstitial_Ad.setOnAdErrorCallback(this);
        // The result arrives later through adLoaded or adError; until adLoaded fires,
        // showInterstitial takes its failure branch.
        interstitial_Ad.loadAd();
    }

    @Override
    public void showInterstitial() {
        // Shows only an ad that AppNext reports as loaded; otherwise MoPub gets
        // VIDEO_PLAYBACK_ERROR instead of a show, and nothing is reported if no load has set the
        // listener.
        if (interstitial_Ad != null && interstitial_Ad.isAdLoaded()) {
            logEvent("show_interstitial", null);
            interstitial_Ad.showAd();
        } else {
            NSDKUtils.log("e", TAG + " AppNext interstitial ad failed to show.");
            if (mInterstitialListener != null) {
                logEvent("render_fail", "Ad loaded but not ready");
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            }
        }
    }

    @Override
    public void onInvalidate() {

    }

    @Override
    public void adClicked() {
        NSDKUtils.log("e", TAG + " AppNext interstitial interaction happening.");
        if (mInterstitialListener != null) {
            logEvent("clicked", null);
            mInterstitialListener.onInterstitialClicked();
        }
    }

    @Override
    public void onAdClosed() {
        NSDKUtils.log("e", TAG + " AppNext interstitial ad dismissed.");
        if (mInterstitialListener != null) {
            logEvent("closed", null);
            mInterstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void adError(String error) {
        // Clears the marker that adLoaded sets, so after a failed load the shared mediation state
        // no longer names this network.
        NSDKMoPub.MoPubMediation.loaded_network_interstitial = null;
        NSDKUtils.log("e", TAG + " AppNext interstitial ad failed to load.");
        if (mInterstitialListener != null) {
            logEvent("fail to load", error);
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override
    public void adLoaded(String bannerId) {
        NSDKUtils.log("e", TAG + " AppNext interstitial ad loaded successfully.");
        // Records in shared mediation state that AppNext holds the ready interstitial.
        NSDKMoPub.MoPubMediation.loaded_network_interstitial = "appnext";
        if (mInterstitialListener != null) {
            logEvent("loaded", null);
            mInterstitialListener.onInterstitialLoaded();
        }
    }

    @Override
    public void adOpened() {
        NSDKUtils.log("e", TAG + " AppNext interstitial show on screen.");
        if (mInterstitialListener != null) {
            logEvent("started", null);
            mInterstitialListener.onInterstitialShown();
        }
    }

    /**
     * Builds one funnel event and sends a copy of it on a new thread. The map is a shared field
     * cleared on every call.
     */
    private void logEvent(String action, String eMsg) {

        if(eventParams.size() > 0 ) {
            eventParams.clear();
        }
        eventParams.put("ad_network", "appnext");
        eventParams.put("ad_type", "interstitial");
        eventParams.put("action", action);

        action_time = null;
        // Example: "requested" at 7,400 ms after mopub_init_time logs action_time "7"; a later
        // "loaded" 2,900 ms after that request logs "2", since both use integer division to whole
        // seconds.
        if (action.equalsIgnoreCase("requested")) {
            request_time = System.currentTimeMillis();
            action_time = "" + (request_time - NSDKMoPub.MoPubMediation.mopub_init_time) / 1000;
        } else {
            state_action_time = System.currentTimeMillis() - request_time;
            action_time = "" + state_action_time / 1000;
        }
        if (action_time != null && !action_time.isEmpty()) {
            eventParams.put("action_time", action_time);
        }

        if (action.equalsIgnoreCase("show_interstitial")) {
            ad_start_time = System.currentTimeMillis();
        }
        // ad_start_time is never reset here, so this measures from the most recent
        // show_interstitial.
        if (action.equalsIgnoreCase("closed")){
            ad_time = (System.currentTimeMillis() -  ad_start_time)/1000;
            eventParams.put("ad_time", ""+ad_time);
        }

        if (eMsg != null && !eMsg.isEmpty()) {
            eventParams.put("error_msg", eMsg);
        }

        // Reported as priority and request cycle joined by a semicolon, for example "3;1".
        eventParams.put("mopub_priority", "" + NSDKMoPub.MoPubMediation.moPub_calling_priority_interstitial + ";" + NSDKMoPub.MoPubMediation.request_cycle_count_interstitial);

        // Load-phase actions report the current spot index; display-phase actions report the index
        // minus one together with the spot name, and "closed" then clears the shared name.
        if(action.equalsIgnoreCase("initialize") ||
                action.equalsIgnoreCase("fail to initialize") ||
                action.equalsIgnoreCase("requested") ||
                action.equalsIgnoreCase("loaded") ||
                action.equalsIgnoreCase("fail to load")) {
            eventParams.put("spot_index", ""+NSDKMoPub.MoPubMediation.spot_index_interstitial);
            NSDKUtils.log("e", "appnext ad_type: interstitial action: " + action + " aTime: " + action_time + " eMsg: " + eMsg + " sIndex: " + ""+NSDKMoPub.MoPubMediation.spot_index_interstitial + " adTime: " + ad_time);
        }
        else{
            eventParams.put("spot_name", NSDKMoPub.MoPubMediation.SPOT_NAME);
            eventParams.put("spot_index", ""+(NSDKMoPub.MoPubMediation.spot_index_interstitial - 1));
            NSDKUtils.log("e", "appnext ad_type: interstitial action: " + action + " aTime: " + action_time + " eMsg: " + eMsg + " sIndex: " + ""+(NSDKMoPub.MoPubMediation.spot_index_interstitial - 1) + " adTime: " + ad_time);

            if(action.equalsIgnoreCase("closed") ||
                    action.equalsIgnoreCase("gratify")) {
                NSDKMoPub.MoPubMediation.SPOT_NAME = null;
            }
        }
        final HashMap<String, String> params = new HashMap<String, String>(eventParams);
        new Thread(){
            @Override
            public void run() {
                NSDKMoPub.logFunnelEvent(params);
            }
        }.start();
        // Reset so the log line of a later action prints 0 unless that action is itself a close.
        ad_time = 0;
    }
}
