package com.nordedex.mopub;

import android.app.Application;

import com.nordedex.mopub.utils.GeneralUtil;

/**
 * Base Application of the MoPub plug-in: reads the ad unit ids and the Flurry key from the string
 * resources and starts NSDKMoPub.
 */
public class NSDKApplication extends Application {

    static String interstitialId;
    static String rewardedVideoId;
    static String rewardedSecondaryVideoId;
    static String flurryAppKey;

    @Override
    public void onCreate() {
        super.onCreate();
        interstitialId = getStringResource("interstitial_ad_unit_id");
        rewardedVideoId = getStringResource("rewarded_video_ad_unit_id");
        rewardedSecondaryVideoId = getStringResource("rewarded_secondary_video_ad_unit_id");
        flurryAppKey = getStringResource("flurry_app_key");
        // Runs after all four ids are read, so NSDKMoPub.init already finds them set; a missing
        // resource leaves its id null.
        NSDKMoPub.init(this);
    }

    /**
     * Null when the resource is missing.
     */
    private String getStringResource(String name) {
        int id = GeneralUtil.getResId(this, name, GeneralUtil.ResourceType.STRING);
        return id == 0 ? null : getString(id);
    }
}
