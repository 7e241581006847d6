/*
 * Keeps one MoPub interstitial for the whole app, loads it for the ad unit in
 * NSDKApplication.interstitialId, shows it on request and reloads it by itself. All state sits on
 * the single instance returned by getInstance: the MoPubInterstitial, the activity used for
 * UI-thread reloads, and a loaded flag that isInterstitialAvailable reports. Each load installs a
 * listener that sets the flag and forwards events to the optional InterstitialCallback. After a
 * failure or a dismissal, the listener waits two seconds and loads again, updating the shared
 * counters in NSDKMoPub.MoPubMediation. When the MoPub ad is not usable, showInterstitialAd falls
 * back to a house ad.
 */
package com.nordedex.mopub;

import android.app.Activity;

import com.mopub.houseads.NzMoPubHouseAdsManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nordedex.mopub.mediation.InterstitialCallback;
import com.nordedex.mopub.utils.NSDKUtils;

public class MoPubInterstitialManager {

    /**
     * Created lazily by getInstance. The load and show methods read and write their state through
     * this field rather than through this, so getInstance must have run before any of them.
     */
    private static MoPubInterstitialManager sInstance;

    /**
     * Built once, on the first load, with that call's activity and ad unit; later loads reuse it
     * until onDestroy clears it.
     */
    private MoPubInterstitial mInterstitial;
    private Activity mInterstitialActivity;
    /**
     * True only between onInterstitialLoaded and the next load start, failure or dismissal;
     * showInterstitialAd needs it as well as isReady.
     */
    private boolean isMoPubInterstitialLoaded = false;

    /**
     * Optional; each listener event checks it for null, so events that arrive before it is set are
     * only logged.
     */
    InterstitialCallback interstitialCallback;
    private int unique_request_count_interstitial = 1;

    public static MoPubInterstitialManager getInstance() {
        if (sInstance == null)
            sInstance = new MoPubInterstitialManager();
        return sInstance;
    }

    public void setInterstitialCallback(InterstitialCallback interstitialCallback) {
        this.interstitialCallback = interstitialCallback;
    }

    /**
     * Clears the flag before loading, so isInterstitialAvailable is false while a request is in
     * flight. This is also the target of the delayed reloads below, which pass back the stored
     * activity.
     */
    public void loadMoPubInterstitial(Activity mActivity) {

        // Reset to -1 on every load, including each automatic retry.
        NSDKMoPub.MoPubMediation.moPub_calling_priority_interstitial = -1;

        MoPubInterstitialManager.sInstance.mInterstitialActivity = mActivity;
        MoPubInterstitialManager.sInstance.isMoPubInterstitialLoaded = false;

        String adUnitId = NSDKApplication.interstitialId;
        NSDKUtils.log("e", "Loading MoPubInterstitial... adUnitId :" + adUnitId);


        if (MoPubInterstitialManager.sInstance.mInterstitial == null) {
            MoPubInterstitialManager.sInstance.mInterstitial = new MoPubInterstitial(mActivity, adUnitId);
        }

        // A new listener is set on every load, so only the latest one receives events.
        MoPubInterstitialManager.sInstance.mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                NSDKUtils.log("e", "**************** Interstitial loaded *******************");
                MoPubInterstitialManager.sInstance.isMoPubInterstitialLoaded = true;
                if (interstitialCallback != null) {
                    interstitialCallback.onAdLoaded();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                NSDKUtils.log("e", "**************** Interstitial failed to load: "
                        + ((errorCode != null) ? errorCode.toString() : ""));

                MoPubInterstitialManager.sInstance.isMoPubInterstitialLoaded = false;
                // The retry runs on a plain thread so the two-second wait stays off the UI thread,
                // then hops back to it through the stored activity to load. The failure callback
                // below fires at once, before the retry: a failure at time 0 gives
                // onAdFailToLoaded at 0 and a new load near 2000 ms, with
                // request_cycle_count_interstitial one higher.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            MoPubInterstitialManager.sInstance.mInterstitialActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    NSDKMoPub.MoPubMediation.request_cycle_count_interstitial++;
                                    NSDKMoPub.MoPubMediation.loaded_network_interstitial = null;
                                    MoPubInterstitialManager.sInstance.loadMoPubInterstitial(MoPubInterstitialManager.sInstance.mInterstitialActivity);
                                }
                            });
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                }).start();

                if (interstitialCallback != null) {
                    interstitialCallback.onAdFailToLoaded();
                }
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                NSDKUtils.log("e", "**************** Interstitial shown.");
                if (interstitialCallback != null) {
                    interstitialCallback.onAdShown();
                }
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                NSDKUtils.log("e", "**************** Interstitial clicked.");
                if (interstitialCallback != null) {
                    interstitialCallback.onAdClicked();
                }
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                NSDKUtils.log("e", "**************** Interstitial dismissed.");
                MoPubInterstitialManager.sInstance.isMoPubInterstitialLoaded = false;
                // After a dismissal the cycle count goes back to 1, unlike on the failure path, so
                // a fresh cycle starts for the next ad two seconds later.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            MoPubInterstitialManager.sInstance.mInterstitialActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    NSDKMoPub.MoPubMediation.request_cycle_count_interstitial = 1;
                                    NSDKMoPub.MoPubMediation.loaded_network_interstitial = null;
                                    MoPubInterstitialManager.sInstance.loadMoPubInterstitial(MoPubInterstitialManager.sInstance.mInterstitialActivity);
                                }
                            });
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                }).start();

                if (interstitialCallback != null) {
                    interstitialCallback.onAdDismissed();
                }

            }
        });
        MoPubInterstitialManager.sInstance.mInterstitial.load();
    }

    /**
     * Reports only the flag; it does not ask MoPub whether the ad is still ready.
     */
    public boolean isInterstitialAvailable() {
        return sInstance.isMoPubInterstitialLoaded;
    }

    /**
     * Shows the MoPub ad only when it exists, the flag is set and MoPub reports it ready.
     * Otherwise a ready house ad is shown with a reason string; if none is ready, nothing is shown
     * and no callback fires.
     */
    public void showInterstitialAd() {
        if (sInstance.mInterstitial != null && sInstance.isMoPubInterstitialLoaded) {
            if (mInterstitial.isReady()) {
                MoPubInterstitialManager.sInstance.mInterstitial.show();
            } else {
                if (NzMoPubHouseAdsManager.getInstance().isInterstitialReady()) {
                    NSDKUtils.log("e", "showHouseAds 1111");
                    NzMoPubHouseAdsManager.getInstance().showInterstitial("mInterstitial not ready");
                }
            }
        } else {
            NSDKUtils.log("e", "showInterstitialAd() :: sInstance.mInterstitial is null or isMoPubInterstitialLoaded ::" + MoPubInterstitialManager.sInstance.isMoPubInterstitialLoaded);
            if (NzMoPubHouseAdsManager.getInstance().isInterstitialReady()) {
                NSDKUtils.log("e", "showHouseAds 2222");
                NzMoPubHouseAdsManager.getInstance().showInterstitial("mInterstitial not loaded");
            }
        }
    }

    /**
     * Destroys the MoPubInterstitial and lets go of it and of the stored activity, so the next load
     * builds a new one with its own activity, and a reload still pending finds no activity and
     * stops. The loaded flag is left as it is.
     */
    public void onDestroy() {
        if (sInstance != null && sInstance.mInterstitial != null) {
            sInstance.mInterstitial.destroy();
            sInstance.mInterstitial = null;
            sInstance.mInterstitialActivity = null;
        } else {
            NSDKUtils.log("e", "onDestroy() :: sInstance.mInterstitial is null");
        }
    }

}
