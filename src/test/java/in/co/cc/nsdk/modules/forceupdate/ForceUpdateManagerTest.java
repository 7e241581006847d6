/*
 * Checks the force update dialog that the SDK init shows when the store version is newer than the
 * installed one. It covers version exclusion lists, device lists and whether the negative button
 * reads Skip or Exit. show resets the manager and Robolectric's alert dialog record on each call,
 * enables the manager with the given strings, inits the SDK with the game activity and idles the
 * main looper. Because of that reset, the returned latest dialog is null exactly when this call
 * showed none. Actions are read from the last force_update Flurry event.
 */
package in.co.cc.nsdk.modules.forceupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game enables force update; the SDK's init with the game's activity shows the dialog
 * (the app's versionName is "1.00", its device id "dev-1").
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateManagerTest {

    private NordedexUnityActivity game;

    @Before
    public void startGame() {
        FlurryAgent.EVENTS.clear();
        // The device id is set before the activity starts; the device list in the second test
        // names dev-1 to override an exclusion.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        game = Robolectric.buildActivity(NordedexUnityActivity.class).setup().get();
    }

    private static String lastAction() {
        return SdkRun.lastEvent("force_update").get("Action");
    }

    /** A fresh manager with the game's settings, inited with the activity: the dialog shown, or null. */
    private AlertDialog show(String store, String excluded, String skipExcluded, String devices) throws Exception {
        SdkRun.reset(ForceUpdateManager.class);
        // Without this reset, a dialog from an earlier show call would be returned as if this call
        // had shown it.
        ShadowAlertDialog.reset();
        ForceUpdateManager.getInstance().enable(true, false, store, excluded, skipExcluded, devices, "Update", "A new version is out");
        NAZARASDK.initializeNSDK(game);
        // The dialog is shown through the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerStoreVersionShowsTheDialogWhoseUpdateOpensTheStorePageAndSkipDismisses() throws Exception {
        AlertDialog dialog = show("1.01", "", "", "");
        assertTrue(dialog.isShowing());
        assertEquals("Show", lastAction());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The update button opens the app's store page with utm_source=forceupdate as the
        // referrer.
        assertEquals("http://play.google.com/store/apps/details?id=com.nordedex.mightyraju3dhero&referrer=utm_source%3Dforceupdate",
                shadowOf(game).getNextStartedActivity().getDataString());
        // Update leaves the dialog open; only Skip or Exit dismisses it.
        assertTrue(dialog.isShowing());
        assertEquals("UpdateClick", lastAction());

        Button skip = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Skip", lastAction());
        // Skip dismisses the dialog but keeps the game running.
        assertFalse(game.isFinishing());
    }

    @Test
    public void versionsComparePartByPartAndTheListsAreSplitAtSemicolons() throws Exception {
        // "0.10.5" against the installed "1.00": the first parts are 0 and 1, so the store version
        // is not newer and no dialog shows.
        assertEquals(null, show("0.10.5", "", "", ""));
        // The installed "1.00" appears in the excluded list, so nothing shows even though "1.01"
        // is newer.
        assertEquals(null, show("1.01", "0.99;1.00;1.02", "", ""));
        // "1.00" is excluded, but dev-1 is on the device list, so the dialog shows; the empty
        // entry between the semicolons does not break the split.
        assertTrue(show("1.01", "0.99;1.00", "", "dev-0;;dev-1").isShowing());
        // an installed version that does not parse never shows the dialog
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.00-beta";
        assertEquals(null, show("1.01", "", "", ""));
    }

    @Test
    public void aSkipExcludedVersionTurnsSkipIntoExitWhichFinishesTheGame() throws Exception {
        // The installed "1.00" is on the skip-excluded list, so the negative button becomes Exit.
        AlertDialog dialog = show("1.01", "", "1.0;1.00", "");
        Button exit = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Exit", exit.getText().toString());

        exit.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Exit", lastAction());
        // Exit finishes the game activity as well as closing the dialog.
        assertTrue(game.isFinishing());
    }
}
