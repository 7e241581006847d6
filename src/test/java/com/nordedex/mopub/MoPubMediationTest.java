package com.nordedex.mopub;

import static com.nordedex.mopub.AdsRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nordedex.mightyraju3dhero.R;
import com.nordedex.mopub.NSDKMoPub.MoPubMediation;
import com.nordedex.mopub.mediation.InterstitialCallback;
import com.nordedex.mopub.mediation.VideoCallback;
import com.nordedex.stubs.ads.PlaceholderAd;

import in.co.cc.nsdk.modules.house_ads.HouseAdsManager;
import in.co.cc.nsdk.modules.spot_check.SpotCheckManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3, J4, J5: the game's interstitials, rewarded videos of both units and ad spots through MoPubMediation. */
@RunWith(RobolectricTestRunner.class)
public class MoPubMediationTest {

    private final Heard game = new Heard();
    private final InterstitialCallback interstitials = game.as(InterstitialCallback.class);
    private final VideoCallback videos = game.as(VideoCallback.class);

    @Test
    public void interstitialShowsAndReloadsWithTheCycleReset() throws Exception {
        var activity = start();
        int from = FlurryAgent.EVENTS.size();

        MoPubMediation.init(activity, null, interstitials);
        event(from, "mopub_init");
        idle();
        MoPubMediation.request_cycle_count_interstitial = 3;
        MoPubMediation.showMoPubInterstitial();
        press("ad_body");
        press("ad_close");
        assertEquals("[AdLoaded, AdShown, AdClicked, AdDismissed]", game.calls.toString());
        assertFalse(MoPubMediation.isInterstitialAdAvailable());

        awaitCalls(game, 5);
        assertEquals("AdLoaded", game.calls.get(4));
        assertEquals(1, MoPubMediation.request_cycle_count_interstitial);
    }

    @Test
    public void failedInterstitialFallsBackToHouseAdAndRetries() throws Exception {
        var activity = start();
        NSDKApplication.interstitialId = "";
        HouseAdsManager.getInstance().enable(true);

        MoPubMediation.init(activity, null, interstitials);
        idle();
        MoPubMediation.showMoPubInterstitial();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_close).performClick();
        idle();
        assertEquals("[AdFailToLoaded, AdShown, AdDismissed]", game.calls.toString());
        assertEquals(1, MoPubMediation.request_cycle_count_interstitial);

        // Filled from now on (else the manager keeps its first MoPubInterstitial).
        NSDKApplication.interstitialId = "mr3dh-interstitial-unit";
        Field first = MoPubInterstitialManager.class.getDeclaredField("mInterstitial");
        first.setAccessible(true);
        first.set(MoPubInterstitialManager.getInstance(), null);
        long failedAt = System.currentTimeMillis();
        after(1000);
        if (System.currentTimeMillis() - failedAt < 1900) assertEquals(3, game.calls.size()); // not before 2 s
        awaitCalls(game, 4);
        assertEquals("AdLoaded", game.calls.get(3));
        assertEquals(2, MoPubMediation.request_cycle_count_interstitial);
    }

    @Test
    public void bothRewardedUnitsReachTheGameAndReload() throws Exception {
        MoPubMediation.init(start(), videos, null);
        idle();
        MoPubMediation.loadMoPubSecondaryRewardedVideo();
        idle();
        MoPubMediation.request_cycle_count_video = 3;
        MoPubMediation.showMoPubRewardedVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaceholderAd.PLAYBACK_MILLIS));
        assertFalse(MoPubMediation.isVideoAdAvailable());
        assertTrue(MoPubMediation.isVideoSecondaryAdAvailable());
        MoPubMediation.showMoPubSecondaryRewardedVideo();
        press("ad_body");
        press("ad_close");
        assertEquals("[VideoLoaded, VideoLoaded, VideoStarted, VideoCompleted, VideoClosed, VideoStarted, VideoClicked, "
                + "VideoClosed]", game.calls.toString());
        assertFalse(MoPubMediation.isVideoSecondaryAdAvailable());

        awaitCalls(game, 10);
        assertEquals("[VideoLoaded, VideoLoaded]", game.calls.subList(8, 10).toString());
        assertTrue(MoPubMediation.isVideoAdAvailable() && MoPubMediation.isVideoSecondaryAdAvailable());
        assertEquals(1, MoPubMediation.request_cycle_count_video);
    }

    @Test
    public void videoFailureRaisesTheCyclePlaybackErrorDoesNot() throws Exception {
        NSDKApplication.rewardedVideoId = "";
        MoPubMediation.init(start(), videos, null);
        idle();
        MoPubMediation.showMoPubRewardedVideo();
        NSDKApplication.rewardedVideoId = "mr3dh-rewarded-unit";
        awaitCalls(game, 4);

        assertEquals("[VideoFailToLoad, VideoPlaybackError, VideoLoaded, VideoLoaded]", game.calls.toString());
        assertEquals(2, MoPubMediation.request_cycle_count_video);
    }

    @Test
    public void spotsAreCountedAndTimedPerAdTypeLoggedAndDrawn() throws Exception {
        var activity = start();
        MoPubMediation.init(activity, null, null);
        idle();
        SpotCheckManager.getInstance().enable(true, true, Color.BLACK, Color.YELLOW, 14, 3);
        MoPubMediation.mopub_init_time = System.currentTimeMillis() - 15000;
        int from = FlurryAgent.EVENTS.size();

        MoPubMediation.logSpotIndex("a", MoPubMediation.INTERSTITIAL);
        MoPubMediation.logSpotIndex("b", MoPubMediation.INTERSTITIAL);
        MoPubMediation.logSpotIndex("c", MoPubMediation.VIDEO);
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView overlay = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay.getText().toString().endsWith("\nI: a 1\nI: b 2\nRV: c 1"));
        SpotCheckManager.getInstance().enable(false, false, 0, 0, 0, 0);
        MoPubMediation.logSpotIndex("d", MoPubMediation.INTERSTITIAL);

        String spots = "";
        for (Map<String, String> spot : events(from, "opp_check")) {
            spots += fields(spot, "spot_name", "ad_type", "spot_index", "action_time", "available", "ad_network") + ";";
        }
        assertEquals("a interstitial 1 15 yes market_place;b interstitial 2 0 yes market_place;c video 1 15 yes market_place;",
                spots);
    }
}
