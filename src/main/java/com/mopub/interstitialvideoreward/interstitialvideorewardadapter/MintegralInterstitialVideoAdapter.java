/*
 * Connects a MoPub custom interstitial to the Mintegral reward video handler. loadInterstitial
 * reads the server extras, sets the consent flag, initializes the SDK, and then creates and loads
 * a handler. showInterstitial plays the ad once the handler reports it is ready, and the
 * RewardVideoListener callbacks pass load, show, click, close and failure on to the stored MoPub
 * listener. Each step also calls logEvent, which builds a funnel event from the timestamps kept in
 * fields and the static NSDKMoPub.MoPubMediation state, then sends it on a new thread.
 * loadInterstitial must run first, since it stores the listener and creates the handler.
 */
package com.mopub.interstitialvideoreward.interstitialvideorewardadapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.mopub.common.AdapterCommonUtil;
import com.mopub.common.AdapterTools;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.nordedex.mopub.NSDKMoPub;
import com.nordedex.mopub.utils.NSDKUtils;

import java.util.HashMap;
import java.util.Map;

public class MintegralInterstitialVideoAdapter extends CustomEventInterstitial implements RewardVideoListener {

    /**
     * Created only when loadInterstitial gets an Activity context; otherwise it stays null and
     * showInterstitial reports a failure.
     */
    MTGRewardVideoHandler mInterstitialHandler;
    CustomEventInterstitialListener mCustomEventInterstitialListener ;
    /**
     * The default user id is replaced only when the local extras hold a String under the customer
     * id key.
     */
    private String appid = "", appkey = "", unitId = "", mRewardId = "", mUserId = "your user id";

    /**
     * request_time is set when "requested" is logged, and every later action measures its elapsed
     * time from it.
     */
    long state_action_time = 0, request_time = 0;
    private String action_time = null;
    /**
     * ad_start_time is set at "show_interstitial" and read at "closed"; ad_time is reset to 0 at
     * the end of every logEvent call.
     */
    long ad_start_time = 0, ad_time = 0;
    HashMap<String, String> eventParams = new HashMap<String, String>();

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // Clears the shared loaded-network marker and increments the shared priority counter,
        // which appears in every event's mopub_priority value.
        NSDKMoPub.MoPubMediation.loaded_network_interstitial = null;
        NSDKMoPub.MoPubMediation.moPub_calling_priority_interstitial +=1;
        mCustomEventInterstitialListener = customEventInterstitialListener;

        // A missing key makes get return null, which TextUtils.isEmpty treats as empty; any
        // exception here, such as from a null serverExtras, is only printed.
        try {
            appid = serverExtras.get("appId");
            unitId = serverExtras.get("unitId");
            appkey = serverExtras.get("appKey");
            mRewardId = serverExtras.get("rewardId");
            AdapterCommonUtil.addChannel();
            if (localExtras != null) {
                Object cid = localExtras.get("Rewarded-Video-Customer-Id");
                if (cid instanceof String) {
                    mUserId = cid.toString();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Without appId, appKey and unitId the SDK is not initialized, the failure is reported
        // once and nothing is loaded.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(unitId)) {
            if (mCustomEventInterstitialListener != null) {
                logEvent("fail to initialize", MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.toString());
                mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        } else {
            MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
            // The consent flag is 0 when personal information may not be collected and 1
            // otherwise, and it is set before init.
            if (!AdapterTools.canCollectPersonalInformation()) {
                sdk.setUserPrivateInfoType(context, "authority_all_info", 0);
            } else {
                sdk.setUserPrivateInfoType(context, "authority_all_info", 1);
            }
            Map<String, String> map = sdk.getMTGConfigurationMap(appid, appkey);
            // For a context that is neither an Activity nor an Application, init is skipped but
            // the local extras are still parsed.
            if (context instanceof Activity) {
                logEvent("initialize", null);
                sdk.init(map, ((Activity) context).getApplication());
            } else if (context instanceof Application){
                logEvent("initialize", null);
                sdk.init(map, context);
            }
            AdapterCommonUtil.parseLocalExtras(localExtras, sdk);
        }
        // With a non-Activity context nothing is loaded, and the MoPub listener gets no load or
        // fail callback.
        if (context instanceof Activity) {
            mInterstitialHandler = new MTGRewardVideoHandler((Activity) context, unitId);
            mInterstitialHandler.setRewardVideoListener(this);
            logEvent("requested", null);
            mInterstitialHandler.load();
        }

    }

    @Override
    protected void showInterstitial() {
        if (null != mInterstitialHandler && mInterstitialHandler.isReady()) {
            logEvent("show_interstitial", null);
            // Passes the reward id and user id taken from the extras.
            mInterstitialHandler.show(mRewardId, mUserId);
        } else {
            if (mCustomEventInterstitialListener != null) {
                logEvent("render_fail", "Ad Loaded by not ready.");
                mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
            }
        }
    }

    /**
     * Nothing is released here; the handler and listener references stay set.
     */
    @Override
    protected void onInvalidate() {

    }


    @Override
    public void onVideoAdClicked(String placementId) {
        if (mCustomEventInterstitialListener != null) {
            logEvent("clicked", null);
            mCustomEventInterstitialListener.onInterstitialClicked();
        }
        NSDKUtils.log("e", "Mintegral onInterstitialAdClick");
    }

    @Override
    public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
        if (mCustomEventInterstitialListener != null) {
            logEvent("closed", null);
            mCustomEventInterstitialListener.onInterstitialDismissed();
        }
        NSDKUtils.log("e", "Mintegral onInterstitialClosed");
    }

    /**
     *
     * @param errorMsg Return the information when load ads fails
     */
    @Override
    public void onVideoLoadFail(String errorMsg) {
        if (mCustomEventInterstitialListener != null) {
            // Clears the marker that onVideoLoadSuccess sets, but only when a listener exists.
            NSDKMoPub.MoPubMediation.loaded_network_interstitial = null;
            logEvent("fail to load", "onVideoLoadFail "+errorMsg);
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
        }
        NSDKUtils.log("e", "Mintegral onInterstitialLoadFail");
    }

    @Override
    public void onVideoLoadSuccess(String unitId) {
        // The marker is set before the listener check, so it is recorded even without a listener.
        NSDKMoPub.MoPubMediation.loaded_network_interstitial = "mobvista";
        NSDKUtils.log("e","Mintegral onVideoLoadSuccess");
        if (mCustomEventInterstitialListener != null) {
            logEvent("loaded", null);
            mCustomEventInterstitialListener.onInterstitialLoaded();
        }
    }

    /**
     * 展示失败
     *
     * @param errorMsg Return information when the video ad fails to show.
     */
    @Override
    public void onShowFail(String errorMsg) {
        if (mCustomEventInterstitialListener != null) {
            logEvent("render_fail", "onShowFail "+errorMsg);
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
        NSDKUtils.log("e", "Mintegral onInterstitialShowFail");
    }

    @Override
    public void onAdShow() {
        if (mCustomEventInterstitialListener != null) {
            logEvent("started", null);
            mCustomEventInterstitialListener.onInterstitialShown();
        }
        NSDKUtils.log("e","Mintegral onInterstitialShowSuccess");

    }

    /**
     * Builds one funnel event in the shared eventParams map, then dispatches a copy of it. For
     * "requested", action_time is the number of whole seconds since mopub_init_time; for every
     * other action, it is the number of seconds since request_time. Example: a request at 10,000
     * ms and "loaded" at 13,700 ms gives 3700/1000, which integer division makes "3".
     */
    private void logEvent(String action, String eMsg){
        if (eventParams.size() > 0) eventParams.clear();
        eventParams.put("ad_network", "mobvista");
        eventParams.put("ad_type", "interstitial");
        eventParams.put("action", action);
        action_time = null;
        if (action.equalsIgnoreCase("requested")){
            request_time = System.currentTimeMillis();
            action_time = ""+(request_time - NSDKMoPub.MoPubMediation.mopub_init_time)/1000;
        }else {
            state_action_time = System.currentTimeMillis() - request_time;
            action_time = ""+(state_action_time)/1000;
        }
        if (action_time!= null && !action_time.isEmpty()) eventParams.put("action_time", action_time);

        // Marks when display began, so that "closed" can compute ad_time.
        if (action.equalsIgnoreCase("show_interstitial")) ad_start_time = System.currentTimeMillis();

        if (action.equalsIgnoreCase("closed")){
            // Example: shown at 20,000 ms and closed at 50,500 ms gives (30,500)/1000 = 30
            // seconds.
            ad_time = (System.currentTimeMillis() - ad_start_time) / 1000;
            eventParams.put("ad_time", ""+ad_time);
        }
        if (eMsg != null && !eMsg.isEmpty()) eventParams.put("error_msg", eMsg);

        // The value is the calling priority and the request cycle count, joined by a semicolon.
        eventParams.put("mopub_priority", NSDKMoPub.MoPubMediation.moPub_calling_priority_interstitial +";"+ NSDKMoPub.MoPubMediation.request_cycle_count_interstitial);
        // Load-phase actions report the current spot index. Display-phase actions report the index
        // minus one and add SPOT_NAME; for example, with spot_index_interstitial at 4, a click
        // reports "3".
        if (action.equalsIgnoreCase("initialize") || action.equalsIgnoreCase("fail to initialize") ||
                action.equalsIgnoreCase("requested") || action.equalsIgnoreCase("loaded") ||
                action.equalsIgnoreCase("fail to load")){
            eventParams.put("spot_index", ""+NSDKMoPub.MoPubMediation.spot_index_interstitial);
            NSDKUtils.log("e","mobvista ad_type: interstitial action: "+action+" aTime: "+action_time+" eMsg: "+eMsg+" sIndex: "+NSDKMoPub.MoPubMediation.spot_index_interstitial+" adTime: "+ad_time);
        }else {
            eventParams.put("spot_name", NSDKMoPub.MoPubMediation.SPOT_NAME);
            eventParams.put("spot_index", ""+(NSDKMoPub.MoPubMediation.spot_index_interstitial-1));
            NSDKUtils.log("e","mobvista ad_type: interstitial action: "+action+" aTime: "+action_time+" eMsg: "+eMsg+" sIndex: "+(NSDKMoPub.MoPubMediation.spot_index_interstitial-1)+" adTime: "+ad_time);
            if (action.equalsIgnoreCase("closed") || action.equalsIgnoreCase("gratify")){
                // Clears the shared spot name once the ad closes, so the next display event does
                // not carry it.
                NSDKMoPub.MoPubMediation.SPOT_NAME = null;
            }
        }
        // The background thread gets a copy of the shared eventParams map, which the next logEvent
        // call clears and refills.
        final HashMap<String, String> params = new HashMap<String, String>(eventParams);
        // Each event is sent on its own new thread, so the SDK callback is not blocked by the
        // funnel call.
        new Thread() {
            public void run() {
                NSDKMoPub.logFunnelEvent(params);
            }
        }.start();
        // Because of this reset, a nonzero ad_time appears only in the log line of a "closed"
        // event.
        ad_time = 0;
    }
}
