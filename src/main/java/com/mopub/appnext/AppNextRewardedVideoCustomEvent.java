/*
 * Adapts an AppNext rewarded video to MoPub's rewarded-video custom event. checkAndInitializeSdk
 * reads the placement, mode and length from the server extras and initializes the AppNext SDK if
 * neither adapter has done so; loadWithSdkInitialized then builds the RewardedVideo from those
 * fields and registers this object for its six callbacks, so it depends on that parse having run
 * first. The callbacks are forwarded to MoPubRewardedVideoManager, keyed by this class and the
 * placement id. Each step logs a funnel event that reads and updates static state in
 * NSDKMoPub.MoPubMediation.
 */
package com.mopub.appnext;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.nordedex.mopub.NSDKMoPub;
import com.nordedex.mopub.utils.NSDKUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppNextRewardedVideoCustomEvent extends CustomEventRewardedVideo implements OnAdLoaded, OnAdOpened, OnAdClicked, OnAdClosed, OnAdError, OnVideoEnded{

    private static final String TAG = AppNextRewardedVideoCustomEvent.class.getSimpleName();
    /**
     * Also read by the interstitial adapter; Appnext.init runs only while both flags are false.
     */
    public static boolean mIsAppNextSDKInitialized = false;
    private JSONObject serverParams;

    /**
     * Set by checkAndInitializeSdk and then used by the load, by the id reported to MoPub, and by
     * most MoPubRewardedVideoManager calls.
     */
    private String videoPlacementId = "";
    private String video_mode = "";
    private String video_length = "";

    private RewardedVideo rewarded_ad;

    long state_action_time = 0;
    long request_time = 0;
    private String action_time = null;
    long ad_start_time = 0;
    long ad_time = 0;
    HashMap<String, String> eventParams = new HashMap<String, String>();

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> map, @NonNull Map<String, String> serverExtras) throws Exception {

        try {
            // The "initialize" event is logged before parsing and init, so it appears even when
            // the steps below fail.
            logEvent("initialize", null);
            // A missing key makes getString throw, leaving that field and the ones after it at
            // their earlier values; the method still goes on to init and can return true.
            serverParams = new JSONObject(serverExtras);
            videoPlacementId = serverParams.getString("videoPlacementId");
            video_mode = serverParams.getString("video_mode");
            video_length = serverParams.getString("video_length");
        } catch (Exception e) {
            logEvent("fail to initialize", "Could not parse server parameters");
            NSDKUtils.log("e", TAG + " Could not parse server parameters");
            e.printStackTrace();
        }

        // Returning false reports an init failure to the caller; when either adapter has already
        // initialized the SDK, this returns true without calling init again.
        if (!mIsAppNextSDKInitialized && !AppNextInterstitialCustomEvent.mIsAppNextSDKInitialized) {
            try {
                Appnext.init(activity);
                mIsAppNextSDKInitialized = true;
            } catch (Exception e) {
                logEvent("fail to initialize", "AppNext Init Exception");
                e.printStackTrace();
                mIsAppNextSDKInitialized = false;
                return false;
            }
        }

        return true;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Empty until checkAndInitializeSdk has parsed the server extras.
        return videoPlacementId;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // False before the first load and while the current RewardedVideo has not finished
        // loading.
        if (rewarded_ad != null) {
            return rewarded_ad.isAdLoaded();
        }
        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> map, @NonNull Map<String, String> serverExtras) throws Exception {
        // Clearing the loaded marker and incrementing the priority here means each load attempt is
        // counted before "requested" is logged with the new value.
        NSDKMoPub.MoPubMediation.loaded_network_video = null;
        NSDKMoPub.MoPubMediation.moPub_calling_priority_video++;
        logEvent("requested", null);
        // Each load replaces the previous RewardedVideo, so hasVideoAvailable and showVideo then
        // refer only to the new one.
        rewarded_ad = new RewardedVideo(activity, videoPlacementId);
        if (video_mode != null && !video_mode.isEmpty()) {
            rewarded_ad.setMode(video_mode);
        }
        if (video_length != null && !video_length.isEmpty()) {
            rewarded_ad.setVideoLength(video_length);
        }

        rewarded_ad.setOnAdLoadedCallback(this);
        rewarded_ad.setOnAdOpenedCallback(this);
        rewarded_ad.setOnAdClickedCallback(this);
        rewarded_ad.setOnAdClosedCallback(this);
        rewarded_ad.setOnAdErrorCallback(this);
        rewarded_ad.setOnVideoEndedCallback(this);
        rewarded_ad.loadAd();
    }

    @Override
    protected void onInvalidate() {
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected void showVideo() {
        // When nothing is loaded, MoPub gets a playback error for this placement instead of a
        // show.
        if (hasVideoAvailable()) {
            logEvent("show_video", null);
            rewarded_ad.showAd();
        } else {
            logEvent("render_fail", "no video is available at time of show_video");
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(AppNextRewardedVideoCustomEvent.class, videoPlacementId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void adClicked() {
        logEvent("clicked", null);
        MoPubRewardedVideoManager.onRewardedVideoClicked(AppNextRewardedVideoCustomEvent.class, videoPlacementId);
    }

    @Override
    public void onAdClosed() {
        NSDKUtils.log("e", TAG + " Ad dismissed");
        logEvent("closed", null);
        MoPubRewardedVideoManager.onRewardedVideoClosed(AppNextRewardedVideoCustomEvent.class, videoPlacementId);
    }

    @Override
    public void adError(String error) {
        // Every failure is reported to MoPub as NO_FILL whatever AppNext's error string says; the
        // string goes only to the log and the funnel event.
        NSDKMoPub.MoPubMediation.loaded_network_video = null;
        NSDKUtils.log("e", TAG + " Ad failed to load:" + error);
        logEvent("fail to load", error);
        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AppNextRewardedVideoCustomEvent.class, getAdNetworkId(), MoPubErrorCode.NO_FILL);
    }

    @Override
    public void adLoaded(String bannerId) {
        // Records in shared mediation state that AppNext holds the ready video.
        NSDKMoPub.MoPubMediation.loaded_network_video = "appnext";
        logEvent("loaded", null);
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AppNextRewardedVideoCustomEvent.class, videoPlacementId);
    }

    @Override
    public void adOpened() {
        NSDKUtils.log("e", TAG + " Ad displayed");
        logEvent("started", null);
        MoPubRewardedVideoManager.onRewardedVideoStarted(AppNextRewardedVideoCustomEvent.class, videoPlacementId);
    }

    @Override
    public void videoEnded() {
        // The end of the video grants a fixed reward labelled "screen" with amount 1; it is logged
        // as "gratify", which also records the seconds since show_video.
        logEvent("gratify", null);
        MoPubRewardedVideoManager.onRewardedVideoCompleted(AppNextRewardedVideoCustomEvent.class, null,
                MoPubReward.success("screen", 1));
    }

    /**
     * Same format as the interstitial logger with ad_type "video"; each thread gets a copy of the
     * shared map.
     */
    private void logEvent(String action, String eMsg) {

        if(eventParams.size() > 0 ) {
            eventParams.clear();
        }
        eventParams.put("ad_network", "appnext");
        eventParams.put("ad_type", "video");
        eventParams.put("action", action);

        action_time = null;
        // For "requested", action_time is the seconds since MoPub was initialized; for every other
        // action it is the seconds since the last request, truncated, so 12,800 ms gives "12".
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

        if (action.equalsIgnoreCase("show_video")) {
            ad_start_time = System.currentTimeMillis();
        }
        // Example: show_video at 0 s, gratify at 30.5 s and closed at 32 s give ad_time 30 and
        // then 32, because ad_start_time is kept while ad_time is reset after each event.
        if (action.equalsIgnoreCase("closed")||
                action.equalsIgnoreCase("gratify")){
            ad_time = (System.currentTimeMillis() -  ad_start_time)/1000;
            eventParams.put("ad_time", ""+ad_time);
        }

        if (eMsg != null && !eMsg.isEmpty()) {
            eventParams.put("error_msg", eMsg);
        }

        // Format is "priority;cycle", using the video counters rather than the interstitial ones.
        eventParams.put("mopub_priority", "" + NSDKMoPub.MoPubMediation.moPub_calling_priority_video + ";" + NSDKMoPub.MoPubMediation.request_cycle_count_video);

        // Load-phase actions use the current spot index; display-phase actions use the index minus
        // one and attach the spot name.
        if(action.equalsIgnoreCase("initialize") ||
                action.equalsIgnoreCase("fail to initialize") ||
                action.equalsIgnoreCase("requested") ||
                action.equalsIgnoreCase("loaded") ||
                action.equalsIgnoreCase("fail to load")) {
            eventParams.put("spot_index", ""+NSDKMoPub.MoPubMediation.spot_index_video);
            NSDKUtils.log("e", "appnext action: " + action + " aTime: " + action_time + " eMsg: " + eMsg + " sIndex: " + ""+NSDKMoPub.MoPubMediation.spot_index_video + " adTime: " + ad_time);
        }
        else{
            eventParams.put("spot_name", NSDKMoPub.MoPubMediation.SPOT_NAME);
            eventParams.put("spot_index", ""+(NSDKMoPub.MoPubMediation.spot_index_video - 1));
            NSDKUtils.log("e", "appnext action: " + action + " aTime: " + action_time + " eMsg: " + eMsg + " sIndex: " + ""+(NSDKMoPub.MoPubMediation.spot_index_video - 1) + " adTime: " + ad_time);
            // Cleared on close, the last event of a display, so the reward logged before it keeps
            // the spot name for the close too.
            if(action.equalsIgnoreCase("closed")) {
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
        // Reset so that only closing or rewarding events carry a nonzero ad_time in the log line.
        ad_time = 0;
    }
}
