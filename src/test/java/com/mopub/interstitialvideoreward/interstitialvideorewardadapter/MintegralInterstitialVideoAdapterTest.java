/*
 * Drives the Mintegral interstitial-video adapter as MoPub would, with a recording listener
 * standing in for MoPub. A configured adapter loads, shows and plays to its end on the main
 * looper. The test then checks the listener order, the SDK configuration and the analytics events
 * after a marked index. A second adapter with no server extras must fail at load with a
 * configuration error, then fail again, unspecified, on show.
 */
package com.mopub.interstitialvideoreward.interstitialvideorewardadapter;

import static in.co.cc.nsdk.SdkRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.nordedex.mopub.NSDKMoPub.MoPubMediation;
import com.nordedex.stubs.ads.PlaceholderAd;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MoPub drives the Mintegral interstitial-video adapter as a custom event. */
@RunWith(RobolectricTestRunner.class)
public class MintegralInterstitialVideoAdapterTest {

    private final Heard heard = new Heard();
    private final CustomEventInterstitialListener mopub = heard.as(CustomEventInterstitialListener.class);

    @Test
    public void videoReportsEachStepAndMissingServerExtrasFailOnce() throws Exception {
        // A static shared with the mediation class; it is set before the load so the recorded
        // priority does not depend on earlier tests.
        MoPubMediation.moPub_calling_priority_interstitial = 0;
        // All four keys are given; appId must reach the Mintegral SDK configuration unchanged, as
        // checked below.
        Map<String, String> server = Map.of("appId", "mtg-app", "appKey", "mtg-key", "unitId", "mtg-unit", "rewardId", "1");
        int from = FlurryAgent.EVENTS.size();
        var activity = startGame();

        MintegralInterstitialVideoAdapter adapter = new MintegralInterstitialVideoAdapter();
        adapter.loadInterstitial(activity, mopub, new HashMap<>(), server);
        idle();
        // The adapter records its network in this shared static once the load completes on the
        // looper.
        assertEquals("mobvista", MoPubMediation.loaded_network_interstitial);
        adapter.showInterstitial();
        // Advancing the main looper by the placeholder's playback length lets the video end, so
        // dismissal is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlaceholderAd.PLAYBACK_MILLIS));

        assertEquals("[InterstitialLoaded, InterstitialShown, InterstitialDismissed]", heard.calls.toString());
        assertEquals("mtg-app", ((MIntegralSDKFactory.SdkImpl) MIntegralSDKFactory.getMIntegralSDK()).getConfiguration().get("appId"));
        assertEquals("mobvista 1 1;1", fields(event(from, "requested"), "ad_network", "spot_index", "mopub_priority"));
        // Each of these actions is looked up without inspecting its fields; the lookup is expected
        // to find it.
        for (String action : new String[]{"initialize", "loaded", "show_interstitial", "started"}) event(from, action);
        assertEquals("0", event(from, "closed").get("spot_index"));

        MintegralInterstitialVideoAdapter unconfigured = new MintegralInterstitialVideoAdapter();
        heard.calls.clear();
        // Local extras are null and server extras empty, so the adapter has no ids to configure
        // with.
        unconfigured.loadInterstitial(activity, mopub, null, Map.of());
        // The failure arrives synchronously, before the looper runs.
        assertEquals("[InterstitialFailed ADAPTER_CONFIGURATION_ERROR]", heard.calls.toString());
        idle();
        unconfigured.showInterstitial();
        // Showing an adapter that never loaded adds a second, UNSPECIFIED failure rather than a
        // show.
        assertEquals("[InterstitialFailed ADAPTER_CONFIGURATION_ERROR, InterstitialFailed UNSPECIFIED]", heard.calls.toString());
        assertEquals("ADAPTER_CONFIGURATION_ERROR", event(from, "fail to initialize").get("error_msg"));
        assertEquals("Ad Loaded by not ready.", event(from, "render_fail").get("error_msg"));
    }
}
