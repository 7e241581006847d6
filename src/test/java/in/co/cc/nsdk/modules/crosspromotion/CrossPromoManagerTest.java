/*
 * Runs cross promotion from enable, through the campaign fetch, to the pager activity. A local
 * campaign server is reached through HostRedirect for CrossPromoServer.HOST, and it serves images
 * whose bytes come from an app drawable. fetch loads the server's campaigns, clears the default
 * shared preferences, enables the manager, inits the SDK and waits until CROSS_PROMO_MAIN_LIST is
 * saved. showCP checks that the manager started CrossPromoViewPagerImageActivity and builds that
 * activity from the same intent. Games installed through the shadow package manager are left out
 * of the pages, and nz_crosspromo Flurry events are read through last.
 */
package in.co.cc.nsdk.modules.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordedex.mightyraju3dhero.R;
import com.nordedex.stubs.crosspromo.CrossPromoServer;
import com.nordedex.stubs.net.HostRedirect;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game enables cross promotion, the SDK fetches the campaigns from the campaign server
 * (stand-in reached through the redirect) and showCP opens the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CrossPromoServer server = new CrossPromoServer();
    private NordedexUnityActivity game;

    @Before
    public void startGame() throws Exception {
        // EVENTS is cleared so that SdkRun.lastEvent only sees events from this test.
        FlurryAgent.EVENTS.clear();
        SdkRun.reset(CrossPromoManager.class);
        // Both image names serve the same PNG bytes, so only their URLs tell the pages apart.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/cross_promo_active_dot.png"));
        server.image("a.png", png).image("b.png", png);
        // start returns the server's local address, and HostRedirect sends requests for HOST
        // there.
        HostRedirect.install().add(CrossPromoServer.HOST, server.start());
        game = Robolectric.buildActivity(NordedexUnityActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String url(String image) {
        return "https://" + CrossPromoServer.HOST + "/images/" + image;
    }

    /** The game's settings, then the SDK's init with the game's activity; waits for the saved answer. */
    private CrossPromoManager fetch(String spot, int autoScrollDelay, CrossPromoServer.Campaign... campaigns) throws Exception {
        server.campaigns("MR3DH", campaigns);
        // Clearing first means the await below waits for this fetch's saved list and cannot pass
        // on one left by an earlier call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The game id MR3DH and the spot match the server campaign; the first test passes
        // autoScrollDelay 0 and then waits for the pager to move by itself.
        CrossPromoManager.getInstance().enable("MR3DH", spot, "Image", false, true, true, autoScrollDelay, 60);
        NAZARASDK.initializeNSDK(game);
        SdkRun.await(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("CROSS_PROMO_MAIN_LIST"));
        return CrossPromoManager.getInstance();
    }

    private ActivityController<CrossPromoViewPagerImageActivity> showCP() {
        CrossPromoManager.getInstance().showCP();
        // The manager starts the pager from the game activity, so the intent is read from the
        // game's shadow.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(CrossPromoViewPagerImageActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands the activity the extras the manager put on it.
        return Robolectric.buildActivity(CrossPromoViewPagerImageActivity.class, intent).setup();
    }

    /** The last cross-promotion event, which must have this action. */
    private static Map<String, String> last(String action) {
        // lastEvent returns the params of the newest event with this name; the action check makes
        // sure that event is the one the step expected.
        Map<String, String> event = SdkRun.lastEvent("nz_crosspromo");
        assertEquals(action, event.get("Action"));
        return event;
    }

    private static int dot(LinearLayout dots, int i) {
        // The dot's drawable is identified by the resource id it was created from, which tells the
        // active dot from the inactive ones.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // An installed package makes the SDK treat that game as already owned.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void showCPPagesTheActiveGamesNotInstalledWithDotsArrowsAutoScrollClickAndClose() throws Exception {
        // Four images go in: a is active, c is active but installed, d is inactive, b is active;
        // the saved list keeps a and b, so the size is 2 and b sits at index 1.
        install("com.game.c");
        CrossPromoManager manager = fetch("main_menu", 0, new CrossPromoServer.Campaign("Spring", "Image", "Yes", "main_menu")
                .image("com.game.a", url("a.png"), "https://store.example/a", "1", "Active")
                .image("com.game.c", url("a.png"), "https://store.example/c", "2", "Active")
                .image("com.game.d", url("a.png"), "https://store.example/d", "3", "Inactive")
                .image("com.game.b", url("b.png"), "https://store.example/b", "4", "Active"));
        assertTrue(manager.isCPReady());
        ArrayList<CrossPromoMainModel> saved = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("CROSS_PROMO_MAIN_LIST", ""), new TypeToken<ArrayList<CrossPromoMainModel>>() {}.getType());
        assertEquals(2, saved.get(0).getImagesItems().size());
        assertEquals("com.game.b", saved.get(0).getImagesItems().get(1).getPackageName());

        ActivityController<CrossPromoViewPagerImageActivity> controller = showCP();
        assertEquals("main_menu", last("Open").get("AdSpotId"));
        CrossPromoViewPagerImageActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.cross_promo_viewPager);
        LinearLayout dots = activity.findViewById(R.id.cross_promo_sliderDots);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        // With delay 0 and two pages, the auto-scroll moves from page 0 to page 1, and the dots
        // follow.
        SdkRun.await(() -> pager.getCurrentItem() == 1); // auto-scroll
        assertEquals(R.drawable.cross_promo_non_active_dot, dot(dots, 0));
        assertEquals(R.drawable.cross_promo_active_dot, dot(dots, 1));

        // Going left onto the first page hides the left arrow; going right onto the last page
        // hides the right arrow.
        activity.findViewById(R.id.cross_promo_left_nav).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.cross_promo_active_dot, dot(dots, 0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cross_promo_left_nav).getVisibility());
        activity.findViewById(R.id.cross_promo_right_nav).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cross_promo_right_nav).getVisibility());
        // Each poll advances the clock, until both pages have drawn their image.
        SdkRun.await(() -> loaded(pager));

        // pages are added at child 0: the last added, page 1, is the second active game not installed
        pager.getChildAt(0).findViewById(R.id.cross_promo_custom_imageView).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Clicking an image opens its store link with ACTION_VIEW and logs the package as
        // game_clicked.
        assertEquals("https://store.example/b", open.getDataString());
        assertEquals("com.game.b", last("Clicked").get("game_clicked"));

        // Destroying the pager logs a Closed event carrying the game id.
        controller.pause().stop().destroy();
        assertEquals("MR3DH", last("Closed").get("gameId"));
    }

    /** Both pages drew their image (Volley's ImageLoader hands answers out in batches 100 ms apart). */
    private static boolean loaded(ViewPager pager) {
        // Each poll moves the main looper clock 100 ms forward, so Volley's batched answers get
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ImageView) pager.getChildAt(i).findViewById(R.id.cross_promo_custom_imageView)).getDrawable() == null) return false;
        }
        // The check passes only if exactly two pages exist and none lacks a drawable.
        return pager.getChildCount() == 2;
    }

    private static int pages(ActivityController<CrossPromoViewPagerImageActivity> controller) {
        int count = ((ViewPager) controller.get().findViewById(R.id.cross_promo_viewPager)).getAdapter().getCount();
        // The activity is torn down after its page count is read, so the next showCP builds a
        // fresh one.
        controller.pause().stop().destroy();
        return count;
    }

    @Test
    public void withoutShuffleOnlyGamesWhosePriorityIsTheirPositionShowAndGamesInstalledSinceAreLeftOut() throws Exception {
        // the campaign also runs on another spot, listed first
        fetch("level_end", 600, new CrossPromoServer.Campaign("Summer", "Image", "No", "main_menu", "level_end")
                .image("com.game.a", url("a.png"), "", "1", "Active")
                .image("com.game.x", url("a.png"), "", "3", "Active")
                .image("com.game.b", url("b.png"), "", "3", "Active"));
        // the manager heard the answer for its spot and picked the first game whose priority is its position
        boolean picked = false;
        // The manager logs each image URL it picks under the CrossPromo tag; the loop looks for
        // a.png's URL among all those entries.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrossPromo")) picked |= item.msg.equals("imageUrl :: " + url("a.png"));
        assertTrue(picked);

        // Shuffle is "No" and the priorities are 1, 3, 3 at positions 1, 2, 3: a keeps its place,
        // x (priority 3 at position 2) drops out, b (3 at 3) stays, giving 2 pages.
        assertEquals(2, pages(showCP()));
        install("com.game.a");
        // Installing a after the fetch takes it out of the next showing, so the installed filter
        // applies at show time as well.
        assertEquals(1, pages(showCP()));
    }

    @Test
    public void cpIsReadyOnlyWhenTheFirstCampaignKeepsAGame() throws Exception {
        // The first campaign's only game, a, is installed, so that campaign keeps nothing and CP
        // is not ready, even though the second campaign still has b.
        install("com.game.a");
        CrossPromoManager manager = fetch("main_menu", 600,
                new CrossPromoServer.Campaign("Spring", "Image", "Yes", "main_menu").image("com.game.a", url("a.png"), "", "1", "Active"),
                new CrossPromoServer.Campaign("Summer", "Image", "Yes", "main_menu").image("com.game.b", url("b.png"), "", "1", "Active"));
        assertFalse(manager.isCPReady());

        // the game shows it anyway, with no campaign list stored: the pager closes at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // An empty preferences store makes the pager finish in its own setup.
        assertTrue(showCP().get().isFinishing());
    }
}
