/*
 * Tests the runtime-permission helpers on NSDKMoPub.Util and GeneralUtil, with a recording
 * AskPermissionObserver standing in for the game. A permission already granted is answered at once
 * without a system request. Otherwise the helper requests with code 125, and the answer arrives
 * when the test feeds a result to the activity. The tests also cover the dialog shown before
 * asking for all permissions, the NEVER_ASK_PERMISSION preferences that keep final denials, a
 * result with another request code, and the path below API 23.
 */
package com.nordedex.mopub;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import com.nordedex.mopub.observers.AskPermissionObserver;
import com.nordedex.mopub.utils.GeneralUtil;

import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game asks for runtime permissions; the host's answer comes back through the activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final SdkRun.Heard heard = new SdkRun.Heard();
    private final AskPermissionObserver game = heard.as(AskPermissionObserver.class);

    /**
     * Formats the last system request as "code [permissions]", or null when nothing was requested.
     */
    private static String requested(NordedexUnityActivity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null ? null : request.requestCode + " " + Arrays.toString(request.requestedPermissions);
    }

    @Test
    public void askOneIsAnsweredAtOnceWhenGrantedElseByTheHostsResult() throws Exception {
        var activity = SdkRun.startGame();
        // The dialog is off, so a missing permission is requested straight away.
        NSDKMoPub.Util.setPermissionDialog(false);
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        NSDKMoPub.Util.askPermission(activity, game, READ_EXTERNAL_STORAGE);
        // Already granted: the observer is answered with no system request.
        assertNull(requested(activity));
        NSDKMoPub.Util.askPermission(activity, game, RECORD_AUDIO);
        assertEquals("125 [" + RECORD_AUDIO + "]", requested(activity));

        // Result 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(125, new String[]{RECORD_AUDIO}, new int[]{0});
        // Two answers: the immediate one for the granted permission and this one from the host's
        // result.
        assertEquals("[AskPermission true, AskPermission true]", heard.calls.toString());
    }

    @Test
    public void askAllAfterTheDialogRemembersOnlyFinalDenialsAndAnotherCodeIsNotGranted() throws Exception {
        var activity = SdkRun.startGame();
        // With the dialog on, nothing is requested until its positive button is pressed.
        NSDKMoPub.Util.setPermissionDialog(true);
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        NSDKMoPub.Util.askAllPermission(activity, game);
        assertNull(requested(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkRun.idle();
        // The granted READ_EXTERNAL_STORAGE is left out, and the rest are requested together in
        // this order.
        String[] missing = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
        assertEquals("125 " + Arrays.toString(missing), requested(activity));
        assertFalse(NSDKMoPub.Util.hasAllPermissionGranted());

        // Write storage may still show a rationale, so its denial is not final; RECORD_AUDIO shows
        // none, so its denial below is final.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(125, missing, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, 0, 0});
        // A result with code 7 still reaches the observer, but as not granted.
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("[AskPermission false, AskPermission false]", heard.calls.toString());
        SharedPreferences never = activity.getSharedPreferences("NEVER_ASK_PERMISSION", 0);
        assertTrue(never.getBoolean(RECORD_AUDIO, false));
        // Only the final denial is stored; the write-storage denial and the two grants leave no
        // entry.
        assertEquals(1, never.getAll().size());
    }

    @Test
    public void belowApi23TheUtilityCountsPermissionsAsGrantedAtInstall() throws Exception {
        var activity = SdkRun.startGame();
        // Pretends the device runs API 22, where permissions count as granted at install.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            GeneralUtil.askPermission(activity, game, RECORD_AUDIO);
        } finally {
            // Restored even if the call throws, so the changed level cannot leak into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNull(requested(activity));
        // Answered true with no system request.
        assertEquals("[AskPermission true]", heard.calls.toString());
    }
}
