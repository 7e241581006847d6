/* Stand-in for the Mintegral SDK's MTGRewardVideoHandler (not served by any registry): load() reports
 * onVideoLoadSuccess on the main looper for a non-empty unit id and onVideoLoadFail otherwise; show()
 * plays the shared placeholder ad on the activity (onAdShow, onVideoAdClicked) and on close reports
 * onAdClose(played to its end, the reward id given to show, 1 if played to its end else 0). Show
 * without a loaded video reports onShowFail. */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.graphics.Color;

import com.nordedex.stubs.ads.PlaceholderAd;

public class MTGRewardVideoHandler {

    private final Activity activity;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MTGRewardVideoHandler(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        PlaceholderAd.post(new Runnable() {
            @Override
            public void run() {
                if (unitId != null && !unitId.isEmpty()) {
                    ready = true;
                    if (listener != null) listener.onVideoLoadSuccess(unitId);
                } else {
                    ready = false;
                    if (listener != null) listener.onVideoLoadFail("unit id is empty");
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(final String rewardId, String userId) {
        if (!ready) {
            if (listener != null) listener.onShowFail("no video loaded");
            return;
        }
        PlaceholderAd shown = PlaceholderAd.show(activity, Color.rgb(0x2e, 0x7d, 0x32), true, true, new PlaceholderAd.Listener() {
            @Override
            public void onClicked() {
                if (listener != null) listener.onVideoAdClicked(unitId);
            }

            @Override
            public void onPlaybackEnded() {
            }

            @Override
            public void onClosed(boolean playedToEnd) {
                if (listener != null) listener.onAdClose(playedToEnd, rewardId, playedToEnd ? 1f : 0f);
            }
        });
        if (shown == null) {
            if (listener != null) listener.onShowFail("video could not be shown");
            return;
        }
        ready = false;
        if (listener != null) listener.onAdShow();
    }
}
