/*
 * Checks when the rate-us dialog shows and what its buttons store and open. Each case sets the
 * lifetime session count in SPManager and calls showRateUs directly. enable resets the manager,
 * enables it with first-launch session 2 and repeat interval 3, and inits the SDK with the game
 * activity. showIn clears Robolectric's dialog record, idles the main looper and returns the
 * latest alert dialog or null. SPManager is reset before each test, and its rate-later and
 * rate-no-thanks values carry the state from one showIn to the next.
 */
package in.co.cc.nsdk.modules.rateus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.nordedex.mightyraju3dhero.R;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.managers.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game enables rate-us, the SDK inits it with the game's activity, the game asks for it
 * (the app's versionName is "1.00", its device id "dev-1").
 */
@RunWith(RobolectricTestRunner.class)
public class RateUsManagerTest {

    private static final String PAGE = "details?id=com.nordedex.mightyraju3dhero&referrer=utm_source%3Drateus";
    private final Application app = RuntimeEnvironment.getApplication();
    private NordedexUnityActivity game;

    @Before
    public void startGame() throws Exception {
        FlurryAgent.EVENTS.clear();
        SdkRun.reset(SPManager.class);
        // dev-1 is the device id that the device lists in these tests match or miss.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        game = Robolectric.buildActivity(NordedexUnityActivity.class).setup().get();
    }

    /** A fresh manager with the game's settings (first launch 2, later every 3), inited with the activity. */
    private RateUsManager enable(String excluded, String devices) throws Exception {
        SdkRun.reset(RateUsManager.class);
        // The 2 and 3 are the first-launch session and the repeat interval; the other settings are
        // left empty.
        RateUsManager.getInstance().enable(true, false, excluded, devices, "Rate us", "Enjoying the game?", "", "", 2, 3, 0);
        NAZARASDK.initializeNSDK(game);
        return RateUsManager.getInstance();
    }

    /** The game asks in lifetime session n: the dialog shown, or null. */
    private AlertDialog showIn(int session) {
        // The session count is set directly instead of being counted up by launches.
        SPManager.getInstance(app).setLifeTimeSession(session);
        ShadowAlertDialog.reset();
        RateUsManager.getInstance().showRateUs();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String lastAction() {
        return SdkRun.lastEvent("rate_app").get("Action");
    }

    @Test
    public void shownFromTheFirstLaunchSessionThenLaterEveryThirdSessionUntilRated() throws Exception {
        enable("", "");
        // Session 1 comes before the first-launch session 2, so nothing shows.
        assertNull(showIn(1));
        AlertDialog dialog = showIn(2);
        assertEquals("show", lastAction());

        dialog.findViewById(R.id.remind_me_later_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("rateus_Later", lastAction());
        // Later stores the session it was pressed in, "2", and that becomes the base for the next
        // showing.
        assertEquals("2", SPManager.getInstance(app).getRateLater());

        // With later at 2 and an interval of 3, sessions 2, 3 and 4 show nothing and session 5 (2
        // + 3) shows the dialog again.
        assertNull(showIn(2));
        assertNull(showIn(3));
        assertNull(showIn(4));
        dialog = showIn(5);
        dialog.findViewById(R.id.rate_us_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://" + PAGE, shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals("rate_now", lastAction());
        // Rating stores the installed version as rate-no-thanks.
        assertEquals("1.00", SPManager.getInstance(app).getRateNoThanks());
        // Session 8 would be the next interval (5 + 3), but the rated version stops the dialog.
        assertNull(showIn(8));
    }

    @Test
    public void anExcludedVersionHidesItARatingOfAnotherVersionDoesNotAndAListedDeviceAlwaysSeesIt() throws Exception {
        enable("0.99;1.00", "dev-10");
        // "1.00" is excluded and the list holds dev-10, which does not match dev-1, so nothing
        // shows.
        assertNull(showIn(5));
        enable("0.99", "");
        SPManager.getInstance(app).setRateNoThanks("0.99");
        // The stored rating is for 0.99, not the installed 1.00, so the dialog shows.
        assertTrue(showIn(5).isShowing());
        enable("1.00", "dev-0;dev-1");
        SPManager.getInstance(app).setRateNoThanks("1.00");
        // Excluded and already rated, yet dev-1 is listed, so it shows even in session 1, before
        // the first-launch session.
        assertTrue(showIn(1).isShowing());
        // even with the feature off
        SdkRun.reset(RateUsManager.class);
        // The first argument turns the feature off; the device list still forces the dialog.
        RateUsManager.getInstance().enable(false, false, "", "dev-1", "Rate us", "Enjoying the game?", "", "", 2, 3, 0);
        NAZARASDK.initializeNSDK(game);
        assertTrue(showIn(1).isShowing());
    }

    @Test
    public void rateNowOpensTheStorePageWhenNoAppTakesTheMarketLink() throws Exception {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + PAGE)), browser);
        shadowOf(app).checkActivities(true);
        enable("", "");

        showIn(2).findViewById(R.id.rate_us_btn).performClick();
        // After the market link fails, the SDK opens the http store page.
        assertEquals("http://play.google.com/store/apps/" + PAGE, shadowOf(game).getNextStartedActivity().getDataString());
        // The version is still recorded as rated when the fallback page is used.
        assertEquals("1.00", SPManager.getInstance(app).getRateNoThanks());
    }
}
