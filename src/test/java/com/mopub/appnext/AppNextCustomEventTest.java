/*
 * Drives the AppNext interstitial and rewarded-video adapters the way MoPub would. Each test then
 * checks two records: the listener calls captured by heard, in order, and the analytics events
 * added to FlurryAgent.EVENTS after the count taken at its start. Every test starts the game first
 * and sets the mediation statics it relies on, so values from earlier tests don't change its
 * results.
 */
package com.mopub.appnext;

import static in.co.cc.nsdk.SdkRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.nordedex.mopub.NSDKMoPub.MoPubMediation;
import com.nordedex.stubs.ads.PlaceholderAd;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MoPub drives the AppNext adapters as custom events. */
@RunWith(RobolectricTestRunner.class)
public class AppNextCustomEventTest {

    /**
     * heard records each listener call as a string in calls. mopub is its interstitial-listener
     * view.
     */
    private final Heard heard = new Heard();
    private final CustomEventInterstitialListener mopub = heard.as(CustomEventInterstitialListener.class);
    /**
     * Passed as the local extras map and left empty.
     */
    private final Map<String, Object> local = new HashMap<>();

    @Test
    public void interstitialReportsEachStep() throws Exception {
        var activity = startGame();
        // Clears both adapters' init flags so that this load goes through SDK initialization,
        // which the initialize event check below expects.
        AppNextInterstitialCustomEvent.mIsAppNextSDKInitialized = AppNextRewardedVideoCustomEvent.mIsAppNextSDKInitialized = false;
        // With init time set five seconds back and priority -1, the requested event is expected to
        // carry action_time 5, spot_index 1 and mopub_priority 0;1.
        MoPubMediation.mopub_init_time = System.currentTimeMillis() - 5000;
        MoPubMediation.moPub_calling_priority_interstitial = -1;
        // Events before this index come from earlier work; the lookups below start here.
        int from = FlurryAgent.EVENTS.size();

        AppNextInterstitialCustomEvent adapter = new AppNextInterstitialCustomEvent();
        adapter.loadInterstitial(activity, mopub, local, Map.of("interstitialPlacementId", "an-int-1",
                "interstitial_length", "full", "interstitial_ori_mode", "landscape", "back_key_enable", "true"));
        idle();
        assertEquals("appnext", MoPubMediation.loaded_network_interstitial);
        adapter.showInterstitial();
        press("ad_body");
        press("ad_close");

        // Order matters: load, show, click, then dismiss.
        assertEquals("[InterstitialLoaded, InterstitialShown, InterstitialClicked, InterstitialDismissed]", heard.calls.toString());
        String[] funnel = {"ad_network", "ad_type", "action_time", "spot_index", "mopub_priority"};
        assertEquals("appnext interstitial 5 1 0;1", fields(event(from, "requested"), funnel));
        // Each of these actions must have been logged; event is called here only for that check.
        for (String action : new String[]{"initialize", "loaded", "show_interstitial", "started", "clicked"}) event(from, action);
        // closed: action_time counts real seconds since the request, so only the other fields are fixed
        assertEquals("appnext interstitial 0 0;1", fields(event(from, "closed"), "ad_network", "ad_type", "spot_index", "mopub_priority"));
    }

    @Test
    public void rewardedVideoRewardsBeforeClosing() throws Exception {
        var activity = startGame();
        MoPubRewardedVideos.setRewardedVideoListener(heard.as(MoPubRewardedVideoListener.class));
        MoPubMediation.moPub_calling_priority_video = -1;
        MoPubMediation.spot_index_video = 2;
        int from = FlurryAgent.EVENTS.size();

        AppNextRewardedVideoCustomEvent adapter = new AppNextRewardedVideoCustomEvent();
        Map<String, String> server = Map.of("videoPlacementId", "an-rv-1", "video_mode", "multi", "video_length", "30");
        assertTrue(adapter.checkAndInitializeSdk(activity, local, server));
        adapter.loadWithSdkInitialized(activity, local, server);
        idle();
        adapter.showVideo();
        // Advancing the main looper by the placeholder's playback length lets the video finish, so
        // the completion and close callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaceholderAd.PLAYBACK_MILLIS));

        // The reward, with amount 1 and label screen, must come before VideoClosed.
        assertEquals("[VideoLoadSuccess an-rv-1, VideoStarted an-rv-1, VideoCompleted [an-rv-1] MoPubReward{success=true, "
                + "label=screen, amount=1}, VideoClosed an-rv-1]", heard.calls.toString());
        assertEquals("appnext video 2 0;1", fields(event(from, "loaded"), "ad_network", "ad_type", "spot_index", "mopub_priority"));
        event(from, "show_video");
        // Expected to be 1, even though loaded carried spot_index 2 after spot_index_video was set
        // to 2.
        assertEquals("1", event(from, "gratify").get("spot_index"));
        event(from, "closed");
    }

    @Test
    public void missingServerExtrasOrNoActivityFail() throws Exception {
        var activity = startGame();
        MoPubRewardedVideos.setRewardedVideoListener(heard.as(MoPubRewardedVideoListener.class));
        int from = FlurryAgent.EVENTS.size();

        // Three failure paths: an Application instead of an Activity, and empty server extras for
        // each adapter.
        new AppNextInterstitialCustomEvent().loadInterstitial(activity.getApplication(), mopub, local, Map.of());
        new AppNextInterstitialCustomEvent().loadInterstitial(activity, mopub, local, Map.of());
        AppNextRewardedVideoCustomEvent video = new AppNextRewardedVideoCustomEvent();
        assertTrue(video.checkAndInitializeSdk(activity, local, Map.of()));
        video.loadWithSdkInitialized(activity, local, Map.of());
        idle();

        // The video failure names an empty placement id, which gives the double space.
        assertEquals("[InterstitialFailed NO_FILL, InterstitialFailed NO_FILL, VideoLoadFailure  NO_FILL]", heard.calls.toString());
        // Three initialize failures but only two load failures, so one of the three paths logs no
        // load failure.
        events(from, "fail to initialize", 3);
        events(from, "fail to load", 2);
    }
}
