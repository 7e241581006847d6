package in.co.cc.nsdk.managers;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.nordedex.mightyraju3dhero.R;
import com.nordedex.mopub.NSDKMoPub;
import com.nordedex.stubs.gateway.GatewayStandIn;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.fcm.inapp.InAppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's NSDKMoPub.NSDKApiInit against the gateway stand-in, through the advertising id
 * task, the user create, the Firebase custom-token sign-in and the notification toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiInitTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private NordedexUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        SdkRun.reset(SPManager.class, DeviceManager.class, ApiManager.class, InAppManager.class);
        gateway = new GatewayStandIn(app.getString(R.string.app_secret));
        NAZARASDK.URL.changeBaseURL(gateway.getBaseURL());
        activity = Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().get();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * FlurryAgent.EVENTS is not cleared in this class, so tests take a count before the init and
     * compare it with the count after, which cancels out events from earlier tests.
     */
    private static long events(String name) {
        return FlurryAgent.EVENTS.stream().filter(e -> name.equals(e.name)).count();
    }

    @Test
    public void apiInitCreatesTheUserEnablesNotificationsAndInitializesTheSdk() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // a live campaign for app launch: initializeNSDK shows it once the init answers
        NAZARASDK.FirebaseNSDK.sendFCMPush(Map.of("type", "IN_APP", "advanced", "true", "displayWhen", "NOW",
                "triggerOn", "ON_APP_LAUNCH", "messageId", "launch-1", "ttl", "600"));
        long referrers = events("sdk_install_referrer");

        NSDKMoPub.NSDKApiInit(activity);
        // Both conditions are awaited because the notification toggle and the launch campaign
        // dialog finish at different times after the init.
        SdkRun.await(() -> SPManager.getInstance(app).getEnabledNotification() && ShadowDialog.getLatestDialog() != null);

        JsonObject user = gateway.getUser(DeviceManager.getsInstance(app).getUserId());
        assertEquals("device-42", user.get("device_id").getAsString());
        assertFalse(user.has("advertising_id")); // no Google Play services here: the init goes on without it
        assertTrue(user.get("notification_enabled").getAsBoolean());
        // The user's fcm_token must equal the token the Firebase helper holds at init time.
        assertEquals(NAZARASDK.FirebaseNSDK.getCurrentFirebaseRefreshToken(), user.get("fcm_token").getAsString());
        // One init adds exactly one install referrer event.
        assertEquals(referrers + 1, events("sdk_install_referrer"));
        Dialog dialog = ShadowDialog.getLatestDialog(); // initializeNSDK showed the launch campaign
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.inapp_webView));
    }

    @Test
    public void aGatewayErrorReachesTheObserverAsAFailureWithItsMessage() throws Exception {
        final List<String> results = new ArrayList<String>();

        // Calls apiInit directly with ANDROID_ID unset, and joins the observer's two arguments
        // with a space, so a single failure reads "[false device_id is required]".
        NAZARASDK.Api.apiInit((isSuccess, errMsg) -> results.add(isSuccess + " " + errMsg));
        SdkRun.await(() -> !results.isEmpty());

        // ANDROID_ID is unset: the gateway refuses a user without a device id
        assertEquals("[false device_id is required]", results.toString());
        // A failed init leaves notifications off.
        assertFalse(SPManager.getInstance(app).getEnabledNotification());
    }

    @Test
    public void aRefusedToggleKeepsNotificationsOffAndTheNextInitTriesAgain() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        String token = NAZARASDK.FirebaseNSDK.getCurrentFirebaseRefreshToken();
        // With no Firebase token the notification toggle is refused, so the enabled flag never
        // turns true.
        NAZARASDK.FirebaseNSDK.setCurrentFirebaseRefreshToken(null);
        long referrers = events("sdk_install_referrer");

        NSDKMoPub.NSDKApiInit(activity);
        // The wait is on the referrer event, which the init logs even when the toggle is refused;
        // waiting on the flag would never end.
        SdkRun.await(() -> events("sdk_install_referrer") == referrers + 1);
        assertFalse(SPManager.getInstance(app).getEnabledNotification());

        NAZARASDK.FirebaseNSDK.setCurrentFirebaseRefreshToken(token);
        // Restoring the token and running the init again turns notifications on, so a refused
        // toggle is retried on the next init and not recorded as done.
        NSDKMoPub.NSDKApiInit(activity);
        SdkRun.await(() -> SPManager.getInstance(app).getEnabledNotification());
        // The second init stores the restored token on the same user.
        assertEquals(token, gateway.getUser(DeviceManager.getsInstance(app).getUserId()).get("fcm_token").getAsString());
    }
}
