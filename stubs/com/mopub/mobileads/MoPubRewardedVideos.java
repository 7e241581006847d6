/* Stand-in for the MoPub SDK's MoPubRewardedVideos (not served by any registry): loadRewardedVideo
 * succeeds on the main looper for a non-empty ad unit id and fails with NO_FILL otherwise;
 * showRewardedVideo plays the shared placeholder ad on the activity MoPub last recorded and reports
 * started, clicked, completed (when played to its end) and closed to the listener set here, which also
 * receives the custom events' MoPubRewardedVideoManager notifications. */
package com.mopub.mobileads;

import android.graphics.Color;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.nordedex.stubs.ads.PlaceholderAd;

public class MoPubRewardedVideos {

    private static final String TAG = "MoPubRewardedVideos";

    private static volatile MoPubRewardedVideoListener sListener;
    private static final Set<String> sLoaded = Collections.synchronizedSet(new HashSet<String>());

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /** The listener set above (null before), also reached by MoPubRewardedVideoManager. */
    static MoPubRewardedVideoListener listener() {
        MoPubRewardedVideoListener l = sListener;
        if (l == null) Log.w(TAG, "No rewarded video listener set; dropping a callback");
        return l;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        PlaceholderAd.post(new Runnable() {
            @Override
            public void run() {
                boolean filled = adUnitId != null && !adUnitId.isEmpty();
                if (filled) sLoaded.add(adUnitId);
                MoPubRewardedVideoListener l = listener();
                if (l == null) return;
                if (filled) {
                    l.onRewardedVideoLoadSuccess(adUnitId);
                } else {
                    l.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public static void showRewardedVideo(final String adUnitId) {
        PlaceholderAd shown = null;
        if (adUnitId != null && sLoaded.contains(adUnitId)) {
            shown = PlaceholderAd.show(MoPub.getCurrentActivity(), Color.rgb(0x6a, 0x1b, 0x9a), true, true,
                    new PlaceholderAd.Listener() {
                        @Override
                        public void onClicked() {
                            MoPubRewardedVideoListener l = listener();
                            if (l != null) l.onRewardedVideoClicked(adUnitId);
                        }

                        @Override
                        public void onPlaybackEnded() {
                            // No server-side reward is configured here: MoPub's unspecified reward.
                            MoPubRewardedVideoListener l = listener();
                            if (l != null) l.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("", 0));
                        }

                        @Override
                        public void onClosed(boolean playedToEnd) {
                            MoPubRewardedVideoListener l = listener();
                            if (l != null) l.onRewardedVideoClosed(adUnitId);
                        }
                    });
        }
        MoPubRewardedVideoListener l = listener();
        if (shown == null) {
            Log.w(TAG, "No rewarded video to show for " + adUnitId + " (not loaded, or no current activity)");
            if (l != null) l.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            return;
        }
        sLoaded.remove(adUnitId);
        if (l != null) l.onRewardedVideoStarted(adUnitId);
    }
}
