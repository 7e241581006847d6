/*
 * Exercises MoPubMediation's static API on a Robolectric game activity, with one recorder standing
 * in for both the interstitial and the video callback. Tests set statics such as unit ids and
 * request cycle counters, call init and let the main looper run. They then show ads, press
 * placeholder buttons and await reloads. Checks cover the callback order, the cycle counter after
 * a reload or failure, the retry delay, and the spot events and overlay text. Because all this
 * state is static, each test sets what it relies on before init.
 */
package com.nordedex.mopub;

import static in.co.cc.nsdk.SdkRun.*;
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

import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.modules.house_ads.HouseAdsManager;
import in.co.cc.nsdk.modules.spot_check.SpotCheckManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game's interstitials, rewarded videos of both units and ad spots through MoPubMediation. */
@RunWith(RobolectricTestRunner.class)
public class MoPubMediationTest {

    /**
     * One recorder backs both callback interfaces, so interstitial and video calls share one
     * ordered list.
     */
    private final Heard game = new Heard();
    private final InterstitialCallback interstitials = game.as(InterstitialCallback.class);
    private final VideoCallback videos = game.as(VideoCallback.class);

    /**
     * Counts how many recorded calls equal the given name, for awaits where other calls may
     * interleave.
     */
    private long count(String call) {
        return Collections.frequency(game.calls, call);
    }

    @Test
    public void interstitialShowsAndReloadsWithTheCycleReset() throws Exception {
        var activity = startGame();
        int from = FlurryAgent.EVENTS.size();

        // The video callback is null, so only the interstitial path has a listener.
        MoPubMediation.init(activity, null, interstitials);
        event(from, "mopub_init");
        idle();
        // Raised to 3 so that reading 1 after the reload shows the counter was reset, not
        // incremented.
        MoPubMediation.request_cycle_count_interstitial = 3;
        MoPubMediation.showMoPubInterstitial();
        press("ad_body");
        press("ad_close");
        assertEquals("[AdLoaded, AdShown, AdClicked, AdDismissed]", game.calls.toString());
        // The shown ad is used up; availability returns only with the reload awaited below.
        assertFalse(MoPubMediation.isInterstitialAdAvailable());

        // The fifth call is the reload that follows dismissal.
        await(() -> game.calls.size() == 5);
        assertEquals("AdLoaded", game.calls.get(4));
        assertEquals(1, MoPubMediation.request_cycle_count_interstitial);
    }

    @Test
    public void failedInterstitialFallsBackToHouseAdAndRetries() throws Exception {
        var activity = startGame();
        // An empty unit id makes the MoPub load fail, so the show falls back to the enabled house
        // ad.
        NSDKApplication.interstitialId = "";
        HouseAdsManager.getInstance().enable(true);
        // Taken before init so the retry's delay can be measured from before the first failure.
        long initAt = System.currentTimeMillis();

        MoPubMediation.init(activity, null, interstitials);
        idle();
        MoPubMediation.showMoPubInterstitial();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_close).performClick();
        idle();
        assertEquals("AdFailToLoaded", game.calls.get(0));
        // Retries can add AdFailToLoaded at any point after the first, so they are filtered out
        // before checking the house ad's pair.
        assertEquals("[AdShown, AdDismissed]", game.calls.stream().skip(1).filter(c -> !c.equals("AdFailToLoaded")).toList().toString());

        await(() -> count("AdFailToLoaded") == 2); // the retry, no sooner than 2 s after the failure
        assertTrue(System.currentTimeMillis() - initAt >= 2000);
        // One failure and one retry leave the counter at 2.
        assertEquals(2, MoPubMediation.request_cycle_count_interstitial);
        // the game's activity ends: the retry under way finds no activity and is the last
        MoPubMediation.onDestroy(activity);
        // Sleeps past the 2 s retry delay so any further retry would have run by the next idle.
        Thread.sleep(2500);
        idle();
        // The counter did not move, so no retry followed the activity's destroy.
        assertEquals(2, MoPubMediation.request_cycle_count_interstitial);
        // the game starts again: a new interstitial loads on the new activity
        NSDKApplication.interstitialId = "mr3dh-interstitial-unit";
        // A restored unit id and a fresh activity let init load again.
        MoPubMediation.init(Robolectric.buildActivity(NordedexUnityActivity.class).setup().get(), null, interstitials);
        idle();
        assertEquals("AdLoaded", game.calls.get(game.calls.size() - 1));
    }

    @Test
    public void bothRewardedUnitsReachTheGameAndReload() throws Exception {
        // Only the video callback is given; the primary unit loads on init.
        MoPubMediation.init(startGame(), videos, null);
        idle();
        // The secondary unit loads only when asked, adding the second VideoLoaded.
        MoPubMediation.loadMoPubSecondaryRewardedVideo();
        idle();
        // Set to 3 so that reading 1 after both reloads shows a reset.
        MoPubMediation.request_cycle_count_video = 3;
        MoPubMediation.showMoPubRewardedVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaceholderAd.PLAYBACK_MILLIS));
        // Both units loaded; the primary then played through to completion and closed.
        assertEquals("[VideoLoaded, VideoLoaded, VideoStarted, VideoCompleted, VideoClosed]", game.calls.toString());
        assertFalse(MoPubMediation.isVideoAdAvailable());
        // Showing the primary uses up only the primary; the secondary stays ready.
        assertTrue(MoPubMediation.isVideoSecondaryAdAvailable());
        MoPubMediation.showMoPubSecondaryRewardedVideo();
        press("ad_body");
        press("ad_close");
        // the primary unit's reload may land meanwhile
        assertEquals("[VideoStarted, VideoClicked, VideoClosed]",
                game.calls.stream().skip(5).filter(c -> !c.equals("VideoLoaded")).toList().toString());
        // The secondary is used up after its close, until its own reload.
        assertFalse(MoPubMediation.isVideoSecondaryAdAvailable());

        // Four loads: the two initial ones and one reload per shown unit.
        await(() -> count("VideoLoaded") == 4);
        assertTrue(MoPubMediation.isVideoAdAvailable() && MoPubMediation.isVideoSecondaryAdAvailable());
        assertEquals(1, MoPubMediation.request_cycle_count_video);
    }

    @Test
    public void videoFailureRaisesTheCyclePlaybackErrorDoesNot() throws Exception {
        // An empty id fails the first load; the id is restored before awaiting so the retry
        // succeeds.
        NSDKApplication.rewardedVideoId = "";
        MoPubMediation.init(startGame(), videos, null);
        idle();
        MoPubMediation.showMoPubRewardedVideo();
        NSDKApplication.rewardedVideoId = "mr3dh-rewarded-unit";
        await(() -> game.calls.size() == 4);

        // Showing with nothing loaded reports VideoPlaybackError, and the counter stands at 2 from
        // the load failure alone.
        assertEquals("[VideoFailToLoad, VideoPlaybackError, VideoLoaded, VideoLoaded]", game.calls.toString());
        assertEquals(2, MoPubMediation.request_cycle_count_video);
    }

    @Test
    public void spotsAreCountedAndTimedPerAdTypeLoggedAndDrawn() throws Exception {
        var activity = startGame();
        MoPubMediation.init(activity, null, null);
        idle();
        // Turns the spot overlay and logging on before any spot is logged.
        SpotCheckManager.getInstance().enable(true, true, Color.BLACK, Color.YELLOW, 14, 3);
        // With init set 15 s back, the first spot of each ad type reports action_time 15, while b,
        // right after a, reports 0. So the time runs from init for a type's first spot and from
        // that type's previous spot after it.
        MoPubMediation.mopub_init_time = System.currentTimeMillis() - 15000;
        int from = FlurryAgent.EVENTS.size();

        // Indices count per ad type: a and b give interstitial 1 and 2, while c starts video at 1.
        MoPubMediation.logSpotIndex("a", MoPubMediation.INTERSTITIAL);
        MoPubMediation.logSpotIndex("b", MoPubMediation.INTERSTITIAL);
        MoPubMediation.logSpotIndex("c", MoPubMediation.VIDEO);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is taken to be the last child added to the content view.
        TextView overlay = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay.getText().toString().endsWith("\nI: a 1\nI: b 2\nRV: c 1"));
        SpotCheckManager.getInstance().enable(false, false, 0, 0, 0, 0);
        // Logged with spot check disabled, so d is expected neither on the overlay nor among the
        // opp_check events.
        MoPubMediation.logSpotIndex("d", MoPubMediation.INTERSTITIAL);

        String spots = "";
        // Joins the chosen fields of each opp_check event, so the whole sequence is checked in one
        // comparison.
        for (Map<String, String> spot : events(from, "opp_check")) {
            spots += fields(spot, "spot_name", "ad_type", "spot_index", "action_time", "available", "ad_network") + ";";
        }
        assertEquals("a interstitial 1 15 yes market_place;b interstitial 2 0 yes market_place;c video 1 15 yes market_place;",
                spots);
    }
}
