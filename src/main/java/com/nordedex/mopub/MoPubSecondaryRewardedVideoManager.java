/*
 * Keeps one shared object that loads and shows rewarded videos for a second ad unit, whose id it
 * reads from NSDKApplication.rewardedSecondaryVideoId on every load. loadMoPubSecondaryRV stores
 * the activity, clears the ready flag and asks MoPub to load. MoPub's listener callbacks then set
 * or clear that flag and pass each event on to the optional VideoCallback. After a load failure, a
 * playback error or a close, a background thread waits three seconds and then posts a fresh load
 * to the activity's UI thread. The instance methods work through sInstance, so getInstance must
 * run before any of them; the lifecycle methods pass the host activity on to MoPub.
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

public class MoPubSecondaryRewardedVideoManager implements MoPubRewardedVideoListener {

    /**
     * Created on the first getInstance call; the instance methods read and write their state
     * through this field rather than through this.
     */
    private static MoPubSecondaryRewardedVideoManager sInstance;

    /**
     * Optional receiver of forwarded events; each callback checks it for null, so events that
     * arrive before setVideoCallback are only logged.
     */
    VideoCallback videoCallback;

    /**
     * Activity whose UI thread runs the delayed reloads; each load replaces it and onDestroy
     * clears it.
     */
    private Activity mSecondaryRVideoActivity;
    /**
     * True only from a load success until the next load, failure, playback error, close or
     * completion; isSecondaryVideoAvailable returns it.
     */
    private boolean isMoPubSecondaryRVLoaded = false;
    /**
     * Unit id of the last load request, used again by showSecondaryRVAd; null until the first
     * load.
     */
    private String strAdUnitId;


    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MoPubSecondaryRewardedVideoManager getInstance() {

        if (sInstance == null) {
            sInstance = new MoPubSecondaryRewardedVideoManager();
        }
        return sInstance;
    }

    public void setVideoCallback(VideoCallback pVideoCallback) {
        videoCallback = pVideoCallback;
    }

    public void loadMoPubSecondaryRV(Activity pActivity) {
        sInstance.mSecondaryRVideoActivity = pActivity;
        // The flag is cleared before the request, so it stays false until MoPub reports success
        // for this load.
        sInstance.isMoPubSecondaryRVLoaded = false;

        String strRewardVideoID = NSDKApplication.rewardedSecondaryVideoId;

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Loading MoPubRewardVideo... adUnitId :" + strRewardVideoID);

        strAdUnitId = strRewardVideoID;

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: loading video - " + strAdUnitId);

        // The request is keyed only by the unit id; its outcome arrives later through the listener
        // callbacks below.
        MoPubRewardedVideos.loadRewardedVideo(strAdUnitId);
        // The listener is set after the load request; MoPub keeps one listener for every unit, the
        // primary manager, which hands this unit's events on to this object.
        MoPubRewardedVideos.setRewardedVideoListener(MoPubRewardedVideoManager.getInstance());
    }

    // MoPub Rewarded Video Listeners

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video loaded ^^^^^^^^^^^^^^^^^^");
        sInstance.isMoPubSecondaryRVLoaded = true;

        if (videoCallback != null) {
            videoCallback.onVideoLoaded();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video fail to load: adUnitId = [" + adUnitId + "], errorCode = [" + errorCode + "]");
        // With the flag cleared and the delayed reload below, a unit that keeps failing is asked
        // for again three seconds after each failure, for as long as failures continue.
        sInstance.isMoPubSecondaryRVLoaded = false;

        // Retry loading after a short delay
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait runs on its own thread, so this callback returns at once; only the
                    // reload itself is posted to the UI thread.
                    Thread.sleep(3000);
                    sInstance.mSecondaryRVideoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sInstance.loadMoPubSecondaryRV(sInstance.mSecondaryRVideoActivity);
                        }
                    });

                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, ends this thread quietly and
                    // no reload is made.
                    e.getLocalizedMessage();
                }

            }
        }).start();

        // The caller hears of the failure at once, before the retry fires three seconds later.
        if (videoCallback != null) {
            videoCallback.onVideoFailToLoad();
        }
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video started : adUnitId = [" + adUnitId + "]");

        if (videoCallback != null) {
            videoCallback.onVideoStarted();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video playback error.");
        // A playback error is handled the same way as a load failure: the flag is cleared and a
        // new load starts after three seconds.
        sInstance.isMoPubSecondaryRVLoaded = false;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(3000);
                    sInstance.mSecondaryRVideoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sInstance.loadMoPubSecondaryRV(sInstance.mSecondaryRVideoActivity);
                        }
                    });
                } catch (Exception e) {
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
        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video clicked.");
    
        if (videoCallback != null) {
            videoCallback.onVideoClicked();
        }
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video closed : adUnitId = [" + adUnitId + "]");
        // Closing clears the flag and starts the same three-second reload, so the next video for
        // this unit is fetched.
        sInstance.isMoPubSecondaryRVLoaded = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    sInstance.mSecondaryRVideoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sInstance.loadMoPubSecondaryRV(sInstance.mSecondaryRVideoActivity);
                        }
                    });
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        }).start();

        if (videoCallback != null) {
            videoCallback.onVideoClosed();
        }
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds,
                                         @NonNull MoPubReward reward) {

        NSDKUtils.log("e", "^^^^^^^^^^^^^^ MoPubSecondaryRewardedVideoManager :: Rewarded video completed : adUnitIds = [" + adUnitIds + "], reward = [" + reward + "]");
        // The set of unit ids is not compared with strAdUnitId, the reward is only logged, and no
        // reload starts here; the close callback starts it.
        sInstance.isMoPubSecondaryRVLoaded = false;

        if (videoCallback != null) {
            videoCallback.onVideoCompleted();
        }

    }

    public boolean isSecondaryVideoAvailable() {

        // Reports only this manager's own flag; it does not ask MoPub whether a video is ready.
        return sInstance.isMoPubSecondaryRVLoaded;
    }


    /*Show Secondary Reward video Ad*/

    public void showSecondaryRVAd() {

        NSDKUtils.log("e", "MoPubSecondaryRewardedVideoManager :: showing video - " + strAdUnitId);


        // Nothing here checks the ready flag, so isSecondaryVideoAvailable is the check to make
        // first.
        MoPubRewardedVideos.showRewardedVideo(strAdUnitId);


    }


    /**
     * Each lifecycle method passes the activity to the matching MoPub call; only onDestroy also
     * changes this manager's state.
     */
    public void onPause(final Activity activity) {
        MoPub.onPause(activity);
    }


    public void onResume(final Activity activity) {
        MoPub.onResume(activity);
    }


    public void onStop(final Activity activity) {
        MoPub.onStop(activity);
    }


    public void onBackPressed(final Activity activity) {
        MoPub.onBackPressed(activity);

    }

    public void onDestroy(final Activity activity) {
        MoPub.onDestroy(activity);
        // A reload still pending finds no activity and stops.
        sInstance.mSecondaryRVideoActivity = null;
    }
    
    public void onStart(final Activity activity) {
        MoPub.onStart(activity);
    }


    public void onRestart(final Activity activity) {
        MoPub.onRestart(activity);

    }


}
