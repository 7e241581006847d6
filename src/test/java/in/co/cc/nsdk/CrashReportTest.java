/*
 * Tests the crash path from the game's activity to the report dialog. crash() builds the game
 * activity, which installs ExceptionHandler, calls prepareLogs directly and returns the intent the
 * activity then started. showReport() creates SendLogActivity with that intent and returns its
 * dialog. Tests check the Crashlytics log, the intent's action, resolution and logs extra, and the
 * crash_report Action recorded when the dialog is shown, confirmed or cancelled. The handler saved
 * at construction is put back after each test.
 */
package in.co.cc.nsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * An uncaught exception is logged to Crashlytics and opens the report dialog in SendLogActivity.
 * The handler's own end (process kill, System.exit) is never run: the test drives prepareLogs.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Saved before any activity replaces it, so restoreHandler can put it back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<SendLogActivity> reportActivity;

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** The report intent the handler started for a crash of the game's activity. */
    private static Intent crash(RuntimeException exception) {
        // Building the activity is what installs ExceptionHandler, which is asserted next.
        NordedexUnityActivity activity = Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        ExceptionHandler.prepareLogs(exception);
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog showReport(Intent report) {
        // Only created; idling the looper lets the report dialog show.
        reportActivity = Robolectric.buildActivity(SendLogActivity.class, report).create();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String lastCrashReportAction() {
        // Reads the Action field of the latest crash_report event.
        return SdkRun.lastEvent("crash_report").get("Action");
    }

    @Test
    public void aCrashIsLoggedToCrashlyticsAndReportedThroughTheDialog() {
        RuntimeException exception = new IllegalStateException("boom in level 3");

        Intent report = crash(exception);

        List<Throwable> logged = Crashlytics.getLoggedExceptions();
        // The very exception passed in, not a copy or wrapper, is the last one logged.
        assertSame(exception, logged.get(logged.size() - 1));
        assertEquals("in.co.cc.nsdk.SendLogActivity", report.getAction());
        assertEquals(SendLogActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(report, 0).activityInfo.name);
        assertTrue(report.getStringExtra("logs").contains("IllegalStateException: boom in level 3"));

        AlertDialog dialog = showReport(report);
        assertTrue(dialog.isShowing());
        assertEquals("Show", lastCrashReportAction());

        // Confirming records Report and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("Report", lastCrashReportAction());
        assertTrue(reportActivity.get().isFinishing());
        reportActivity.destroy(); // the dialog goes with its activity (no leaked window)
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelClosesTheDialogAndLogsIt() {
        AlertDialog dialog = showReport(crash(new RuntimeException("x")));

        // Cancelling closes the dialog, records Cancel and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Cancel", lastCrashReportAction());
        assertTrue(reportActivity.get().isFinishing());
    }
}
