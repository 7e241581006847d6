/*
 * Loads and shows the primary MoPub rewarded video (NSDKApplication.rewardedVideoId) and receives
 * every rewarded video event, since it registers itself as MoPub's single rewarded video listener.
 * Events for the secondary unit are passed on to MoPubSecondaryRewardedVideoManager. The rest
 * update a loaded flag and go to the optional VideoCallback; after a load failure, playback error
 * or close, they also trigger a reload three seconds later on the UI thread of the stored
 * activity. State lives on the instance from getInstance, and the retry counters in
 * NSDKMoPub.MoPubMediation are shared with the mediation code. The lifecycle methods forward the
 * activity's events to MoPub.
 */
package com.nordedex.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.nordedex.mopub.mediation.VideoCallback;
import com.nordedex.mopub.utils.NSDKUtils;

import java.util.Set;

public class MoPubRewardedVideoManager implements MoPubRewardedVideoListener {
    /**
     * Created lazily by getInstance; loads, event handlers and isVideoAvailable go through this
     * field, so getInstance must have run first.
     */
    private static MoPubRewardedVideoManager sInstance;
    /**
     * Activity whose UI thread runs the delayed reloads; replaced on each load and cleared by
     * onDestroy.
     */
    private Activity mRVideoActivity;
    /**
     * True from a primary load success until the next load start, load failure, playback error,
     * close or completion.
     */
    private boolean isMoPubRVLoaded = false;
    /**
     * Ad unit of the last load, used by showRVAd; null until loadMoPubRV has run.
     */
    private String strAdUnitId;
    VideoCallback videoCallback;
    private int unique_request_count_video = 1;

    public static MoPubRewardedVideoManager getInstance() {
        if (sInstance == null)
            sInstance = new MoPubRewardedVideoManager();
        return sInstance;
    }

    public void setVideoCallback(VideoCallback videoCallback) {
        this.videoCallback = videoCallback;
    }

    /**
     * MoPub has one rewarded video listener for all ad units (this manager, also set by the
     * secondary unit's loads): the secondary unit's events are handed on to its manager.
     */
    private static boolean isSecondaryUnit(String adUnitId) {
        return adUnitId != null && adUnitId.equals(NSDKApplication.rewardedSecondaryVideoId);
    }

    /**
     * Clears the flag first, so isVideoAvailable is false during the request. The delayed reloads
     * call back into this method with the stored activity, and each call sets
     * moPub_calling_priority_video to -1 again.
     */
    public void loadMoPubRV(Activity mActivity) {

        NSDKMoPub.MoPubMediation.moPub_calling_priority_video = -1;

        MoPubRewardedVideoManager.sInstance.mRVideoActivity = mActivity;
        MoPubRewardedVideoManager.sInstance.isMoPubRVLoaded = false;

        String adUnitId = NSDKApplication.rewardedVideoId;
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Loading MoPubRewardVideo... adUnitId :" + adUnitId);

        strAdUnitId = adUnitId;
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ loading video - " + adUnitId);
        MoPubRewardedVideos.loadRewardedVideo(adUnitId);
        // Registered after the load call on every load, so this manager takes back the shared
        // listener slot even if the secondary manager had set it.
        MoPubRewardedVideos.setRewardedVideoListener(this);


    }

    /**
     * The secondary check comes first in every handler, so a secondary-unit event never touches
     * this manager's flag, callback or reload.
     */
    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        if (isSecondaryUnit(adUnitId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoLoadSuccess(adUnitId);
            return;
        }
        // This callback is invoked when the video has successfully loaded

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video loaded ^^^^^^^^^^^^^^^^^^");
        MoPubRewardedVideoManager.sInstance.isMoPubRVLoaded = true;

        if (videoCallback != null) {
            videoCallback.onVideoLoaded();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        if (isSecondaryUnit(adUnitId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoLoadFailure(adUnitId, errorCode);
            return;
        }
        // This callback is invoked when the video has failed to load.
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video fail to load: adUnitId = [" + adUnitId + "], errorCode = [" + errorCode + "]" );
        MoPubRewardedVideoManager.sInstance.isMoPubRVLoaded = false;

        // Waiting on a separate thread keeps the three-second delay off the UI thread; the load
        // itself then runs on it. A load failure raises request_cycle_count_video by one, for
        // example from 1 to 2, while the failure callback below fires at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    MoPubRewardedVideoManager.sInstance.mRVideoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NSDKMoPub.MoPubMediation.request_cycle_count_video++;
                            NSDKMoPub.MoPubMediation.loaded_network_video = null;
                            MoPubRewardedVideoManager.sInstance.loadMoPubRV(MoPubRewardedVideoManager.sInstance.mRVideoActivity);
                        }
                    });
                }catch (Exception e){
                    e.getLocalizedMessage();
                }
            }
        }).start();

        if (videoCallback != null) {
            videoCallback.onVideoFailToLoad();
        }
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        if (isSecondaryUnit(adUnitId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoStarted(adUnitId);
            return;
        }
        // This callback is invoked when a rewarded video starts playing.
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video started : adUnitId = [" + adUnitId + "]");

        if (videoCallback != null) {
            videoCallback.onVideoStarted();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        if (isSecondaryUnit(adUnitId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoPlaybackError(adUnitId, errorCode);
            return;
        }
        // This callback is invoked when an error occurs when trying to play a video.
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video playback error.");
        MoPubRewardedVideoManager.sInstance.isMoPubRVLoaded = false;

        // Same delayed reload as after a load failure, but the cycle count is left unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    MoPubRewardedVideoManager.sInstance.mRVideoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NSDKMoPub.MoPubMediation.loaded_network_video = null;
                            MoPubRewardedVideoManager.sInstance.loadMoPubRV(MoPubRewardedVideoManager.sInstance.mRVideoActivity);
                        }
                    });
                }catch (Exception e){
                    e.getLocalizedMessage();
                }
            }
        }).start();

        if (videoCallback != null) {
            videoCallback.onVideoPlaybackError();
        }
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        if (isSecondaryUnit(adUnitId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoClicked(adUnitId);
            return;
        }
        // This callback is invoked when a rewarded video is clicked.
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video clicked.");
        if (videoCallback != null) {
            videoCallback.onVideoClicked();
        }
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        if (isSecondaryUnit(adUnitId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoClosed(adUnitId);
            return;
        }
        // This callback is invoked when a rewarded video is closed.
        // Your activity will probably become visible after this is invoked.
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video closed : adUnitId = [" + adUnitId + "]");
        MoPubRewardedVideoManager.sInstance.isMoPubRVLoaded = false;

        // A close resets the cycle count to 1 and reloads, so a new video is prepared after each
        // viewing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    MoPubRewardedVideoManager.sInstance.mRVideoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            NSDKMoPub.MoPubMediation.request_cycle_count_video = 1;
                            NSDKMoPub.MoPubMediation.loaded_network_video = null;
                            MoPubRewardedVideoManager.sInstance.loadMoPubRV(MoPubRewardedVideoManager.sInstance.mRVideoActivity);
                        }
                    });
                }catch (Exception e){
                    e.getLocalizedMessage();
                }
            }
        }).start();

        if (videoCallback != null) {
            videoCallback.onVideoClosed();
        }
    }

    /**
     * MoPub passes a set of ad units here. If the set holds the secondary unit, the whole event
     * goes to the secondary manager, even when the primary unit is also in the set.
     */
    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        if (adUnitIds.contains(NSDKApplication.rewardedSecondaryVideoId)) {
            MoPubSecondaryRewardedVideoManager.getInstance().onRewardedVideoCompleted(adUnitIds, reward);
            return;
        }
        // This callback is invoked when a rewarded video is completed and the user
        // should be rewarded with the given reward.
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ Rewarded video completed : adUnitIds = [" + adUnitIds + "], reward = [" + reward + "]");
        // Only the flag is cleared; no reload is scheduled here, which leaves that to the close
        // handler.
        MoPubRewardedVideoManager.sInstance.isMoPubRVLoaded = false;

        if (videoCallback != null) {
            videoCallback.onVideoCompleted();
        }
    }

    /**
     * Reports the flag only, without asking MoPub.
     */
    public boolean isVideoAvailable() {
        return sInstance.isMoPubRVLoaded;
    }

    /**
     * Does not check isVideoAvailable; it asks MoPub to show whatever unit was last loaded.
     */
    public void showRVAd(){
        NSDKUtils.log("e", "showing video - " + strAdUnitId);
        MoPubRewardedVideos.showRewardedVideo(strAdUnitId);
    }

    /**
     * Each of these lifecycle methods forwards the matching activity event to MoPub with the given
     * activity.
     */
    public void onPause(Activity activity) {
        MoPub.onPause(activity);
    }

    public void onResume(Activity activity) {
        MoPub.onResume(activity);
    }

    public void onStop(Activity activity) {
        MoPub.onStop(activity);
    }

    public void onBackPressed(Activity activity) {
        MoPub.onBackPressed(activity);
    }

    /**
     * Also lets go of the stored activity, so a reload still pending finds none and stops.
     */
    public void onDestroy(Activity activity) {
        MoPub.onDestroy(activity);
        sInstance.mRVideoActivity = null;
    }

    public void onStart(Activity activity) {
        MoPub.onStart(activity);
    }

    public void onRestart(Activity activity) {
        MoPub.onRestart(activity);
    }

}
