package com.nordedex.mopub;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.nordedex.mopub.observers.AskPermissionObserver;

import in.co.cc.nsdk.NordedexUnityActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: the game asks for runtime permissions; the host's answer comes back through the activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final AdsRun.Heard heard = new AdsRun.Heard();
    private final AskPermissionObserver game = heard.as(AskPermissionObserver.class);

    private static String requested(NordedexUnityActivity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null ? null : request.requestCode + " " + Arrays.toString(request.requestedPermissions);
    }

    @Test
    public void askOneOrAllAndTheResultBranches() throws Exception {
        var first = AdsRun.start();
        NSDKMoPub.Util.setPermissionDialog(false);
        shadowOf(first.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        NSDKMoPub.Util.askPermission(first, game, READ_EXTERNAL_STORAGE);
        assertNull(requested(first));
        NSDKMoPub.Util.askPermission(first, game, RECORD_AUDIO);
        assertEquals("125 [" + RECORD_AUDIO + "]", requested(first));
        first.onRequestPermissionsResult(7, new String[]{RECORD_AUDIO}, new int[]{0});

        var activity = AdsRun.start();
        NSDKMoPub.Util.setPermissionDialog(true);
        NSDKMoPub.Util.askAllPermission(activity, game);
        assertNull(requested(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AdsRun.idle();
        String[] missing = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
        assertEquals("125 " + Arrays.toString(missing), requested(activity));
        assertFalse(NSDKMoPub.Util.hasAllPermissionGranted());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(125, missing, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, 0, 0});
        assertEquals("[AskPermission true, AskPermission false, AskPermission true]", heard.calls.toString());
        SharedPreferences never = activity.getSharedPreferences("NEVER_ASK_PERMISSION", 0);
        assertTrue(never.getBoolean(RECORD_AUDIO, false));
        assertEquals(1, never.getAll().size());
    }
}
