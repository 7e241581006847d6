/* Stand-in for the MoPub SDK's MoPubInterstitial (not served by any registry): load() succeeds on the
 * main looper for a non-empty ad unit id and fails with NO_FILL otherwise; show() puts the shared
 * placeholder ad on the activity and reports shown, then clicked / dismissed from its controls. */
package com.mopub.mobileads;

import android.app.Activity;
import android.graphics.Color;

import com.nordedex.stubs.ads.PlaceholderAd;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;
    private PlaceholderAd onScreen;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        PlaceholderAd.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                // Any non-empty id loads here without an ad request, unlike MoPub, which fetches
                // an ad from its server and can fail for lack of fill, so NO_FILL arises in this
                // stub only for a null or empty id.
                if (adUnitId != null && !adUnitId.isEmpty()) {
                    ready = true;
                    if (listener != null) listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    ready = false;
                    if (listener != null) listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public boolean show() {
        if (!isReady()) return false;
        onScreen = PlaceholderAd.show(activity, Color.rgb(0x1e, 0x5a, 0xa8), false, true, new PlaceholderAd.Listener() {
            @Override
            public void onClicked() {
                if (listener != null) listener.onInterstitialClicked(MoPubInterstitial.this);
            }

            @Override
            public void onPlaybackEnded() {
            }

            @Override
            public void onClosed(boolean playedToEnd) {
                onScreen = null;
                if (listener != null) listener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        if (onScreen == null) return false;
        ready = false;
        if (listener != null) listener.onInterstitialShown(this);
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
        if (onScreen != null) onScreen.close();
    }
}
