/* Stand-in for the AppNext SDK's Ad base class (not served by any registry): what Interstitial and
 * RewardedVideo share. loadAd() reports adLoaded(placementId) on the main looper for a non-empty
 * placement id and adError otherwise; showAd() puts the shared placeholder ad on the activity and
 * reports adOpened, then adClicked / onAdClosed from its controls (a video that plays to its end
 * reports videoEnded first). */
package com.appnext.core;

import android.app.Activity;
import android.content.Context;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

import com.nordedex.stubs.ads.PlaceholderAd;

public abstract class Ad {

    private final Context context;
    private final String placementId;
    private final boolean video;
    private final int color;
    private boolean loaded;
    private boolean backButtonCanClose;

    private OnAdLoaded onAdLoaded;
    private OnAdOpened onAdOpened;
    private OnAdClicked onAdClicked;
    private OnAdClosed onAdClosed;
    private OnAdError onAdError;

    protected Ad(Context context, String placementId, boolean video, int color) {
        this.context = context;
        this.placementId = placementId;
        this.video = video;
        this.color = color;
    }

    public void setBackButtonCanClose(boolean canClose) {
        backButtonCanClose = canClose;
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        onAdLoaded = callback;
    }

    public void setOnAdOpenedCallback(OnAdOpened callback) {
        onAdOpened = callback;
    }

    public void setOnAdClickedCallback(OnAdClicked callback) {
        onAdClicked = callback;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        onAdError = callback;
    }

    public void loadAd() {
        PlaceholderAd.post(new Runnable() {
            @Override
            public void run() {
                if (placementId != null && !placementId.isEmpty()) {
                    loaded = true;
                    if (onAdLoaded != null) onAdLoaded.adLoaded(placementId);
                } else {
                    loaded = false;
                    if (onAdError != null) onAdError.adError("No Ads: empty placement id");
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        if (!loaded) {
            if (onAdError != null) onAdError.adError("Ad not ready");
            return;
        }
        if (!(context instanceof Activity)) {
            if (onAdError != null) onAdError.adError("Context is not an Activity");
            return;
        }
        PlaceholderAd shown = PlaceholderAd.show((Activity) context, color, video, backButtonCanClose, new PlaceholderAd.Listener() {
            @Override
            public void onClicked() {
                if (onAdClicked != null) onAdClicked.adClicked();
            }

            @Override
            public void onPlaybackEnded() {
                videoEnded();
            }

            @Override
            public void onClosed(boolean playedToEnd) {
                if (onAdClosed != null) onAdClosed.onAdClosed();
            }
        });
        if (shown == null) {
            if (onAdError != null) onAdError.adError("Ad could not be shown");
            return;
        }
        loaded = false;
        if (onAdOpened != null) onAdOpened.adOpened();
    }

    /** Called when a video ad has played to its end, before it closes. */
    protected void videoEnded() {
    }
}
