/*
 * Tests the house-ad interstitial on a Robolectric-started game activity. Each test marks fake
 * packages as installed, initialises the manager singleton with a recording callback and enables
 * house ads. It then shows the interstitial and works the latest dialog. Checks cover the callback
 * order the game hears and the analytics events recorded after a marked index. Both managers are
 * singletons, so readiness depends on the enable call and on the packages installed before each
 * check.
 */
package com.mopub.houseads;

import static in.co.cc.nsdk.SdkRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.nordedex.mightyraju3dhero.R;
import com.nordedex.mopub.mediation.InterstitialCallback;

import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.modules.house_ads.HouseAdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A house ad promotes a listed game that is not installed; click, close and back each report the close once. */
@RunWith(RobolectricTestRunner.class)
public class NzMoPubHouseAdsManagerTest {

    /**
     * Records the callbacks made on the proxy it hands out; calls keeps them in order and is
     * compared as a string after each step.
     */
    private final Heard game = new Heard();
    private NordedexUnityActivity activity;

    /**
     * Each name is installed through the shadow package manager before init, so init sees them; a
     * later call adds to the installed set and initialises again.
     */
    private void initWith(String... installed) {
        for (String name : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        NzMoPubHouseAdsManager.getInstance().init(activity, game.as(InterstitialCallback.class));
    }

    private Dialog show() {
        // This argument is the text that later appears as the error_msg of the started event.
        NzMoPubHouseAdsManager.getInstance().showInterstitial("fallback houseAds");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheUninstalledGameAndClickOpensItsStorePage() throws Exception {
        activity = startGame();
        int from = FlurryAgent.EVENTS.size();
        // Two of the promoted games are installed, which leaves the one whose image and store page
        // are checked below.
        initWith("com.nordedex.cbsr", "com.nordedex.mpkohr");
        HouseAdsManager.getInstance().enable(true);
        assertTrue(NzMoPubHouseAdsManager.getInstance().isInterstitialReady());

        ImageView image = show().findViewById(R.id.mainImage);
        // The main image must be built from the drawable of the one game that is not installed.
        assertEquals(R.drawable.cp_oggygo, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        // Runs queued main-looper work so the click's activity start and callbacks land before the
        // checks.
        idle();

        assertEquals("https://play.google.com/store/apps/details?id=com.nordedex.oggygo&referrer=utm_source%3Dhouse_ads_unity_game",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // AdDismissed comes before AdClicked: the click closes the ad before the click is
        // reported.
        assertEquals("[AdShown, AdDismissed, AdClicked]", game.calls.toString());
        assertEquals("1", event(from, "requested").get("spot_index"));
        assertEquals("com.nordedex.oggygo", event(from, "show_interstitial").get("error_msg"));
        assertEquals("fallback houseAds", event(from, "started").get("error_msg"));
        assertEquals("house_ads interstitial", fields(event(from, "clicked"), "ad_network", "ad_type"));
        assertEquals("com.nordedex.oggygo", event(from, "closed").get("error_msg"));

        // a device where nothing opens a store link: the click still closes the ad
        shadowOf(activity.getApplication()).checkActivities(true);
        // The second show and click must add the same three callbacks even though the store intent
        // cannot start here.
        show().findViewById(R.id.mainImage).performClick();
        idle();
        assertEquals("[AdShown, AdDismissed, AdClicked, AdShown, AdDismissed, AdClicked]", game.calls.toString());
    }

    @Test
    public void closeAndBackReportOnceAndReadinessRules() throws Exception {
        activity = startGame();
        // Nothing is installed, yet the manager is not ready until HouseAdsManager is enabled.
        initWith();
        assertFalse(NzMoPubHouseAdsManager.getInstance().isInterstitialReady());
        HouseAdsManager.getInstance().enable(true);
        assertTrue(NzMoPubHouseAdsManager.getInstance().isInterstitialReady());
        int from = FlurryAgent.EVENTS.size();

        show().findViewById(R.id.button_close).performClick();
        idle();
        // Cancelling stands in for the back key and must report one dismissal, just as the close
        // button does.
        show().cancel();
        idle();

        assertEquals("[AdShown, AdDismissed, AdShown, AdDismissed]", game.calls.toString());
        // One closed event per show, with no duplicate from the dialog's own cancel path.
        assertEquals(2, events(from, "closed", 2).size());
        // Once all three games are installed there is nothing left to promote, so readiness turns
        // false while house ads stay enabled.
        initWith("com.nordedex.cbsr", "com.nordedex.mpkohr", "com.nordedex.oggygo");
        assertFalse(NzMoPubHouseAdsManager.getInstance().isInterstitialReady());
    }
}
