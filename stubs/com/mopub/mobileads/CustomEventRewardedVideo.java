/* Stand-in for the MoPub SDK's CustomEventRewardedVideo (not served by any registry): the base class of
 * mediation adapters for rewarded videos; they report through the static MoPubRewardedVideoManager. */
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo {

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras,
                                                     Map<String, String> serverExtras) throws Exception;

    protected abstract String getAdNetworkId();

    protected abstract boolean hasVideoAvailable();

    protected abstract void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras,
                                                   Map<String, String> serverExtras) throws Exception;

    protected abstract void onInvalidate();

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract void showVideo();
}
