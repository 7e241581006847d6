/* Stand-in for the AppNext SDK's RewardedVideo (not served by any registry): accepts its settings
 * (mode and video length change nothing here), loads and shows through the shared Ad base (see
 * com.appnext.core.Ad); a video played to its end reports videoEnded before onAdClosed. */
package com.appnext.ads.fullscreen;

import android.content.Context;
import android.graphics.Color;

import com.appnext.core.Ad;
import com.appnext.core.callbacks.OnVideoEnded;

public class RewardedVideo extends Ad {

    private OnVideoEnded onVideoEnded;

    public RewardedVideo(Context context, String placementId) {
        super(context, placementId, true, Color.rgb(0xe6, 0x51, 0x00));
    }

    public void setMode(String mode) {
    }

    public void setVideoLength(String videoLength) {
    }

    public void setOnVideoEndedCallback(OnVideoEnded callback) {
        onVideoEnded = callback;
    }

    @Override
    protected void videoEnded() {
        if (onVideoEnded != null) onVideoEnded.videoEnded();
    }
}
