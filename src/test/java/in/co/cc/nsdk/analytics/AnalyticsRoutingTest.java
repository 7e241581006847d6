/*
 * Checks where analytics events land: Flurry's event list, and the Firebase Analytics instance's
 * recorded events, user id and user properties. Events are driven through
 * NSDKMoPub.logFunnelEvent, AdsFunnel and NAZARASDK.Analytics.TDLogEvent. Re-initialising with a
 * Flurry-only INITIAL_CONFIG switches which event families Flurry accepts. setUp pins ANDROID_ID
 * and clears the API user id cached on the FirebaseAnalyticsManager singleton, because that state
 * carries over from one test to the next.
 */
package in.co.cc.nsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.nordedex.mopub.NSDKMoPub;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;
import in.co.cc.nsdk.managers.SPManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Events from the game and the SDK reach the backends INITIAL_CONFIG enables.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRoutingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);

    @Before
    public void setUp() throws Exception {
        // The funnel assertions expect this value in both user_id and device_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        setApiUserId(null);
    }

    /** The user id that enableNotification caches from the API init (survives between tests). */
    private static void setApiUserId(String id) throws Exception {
        // strUserID is private, so it is written by reflection on the singleton the SDK itself
        // reads.
        Field field = FirebaseAnalyticsManager.class.getDeclaredField("strUserID");
        field.setAccessible(true);
        field.set(FirebaseAnalyticsManager.getInstance(), id);
    }

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * Returns the most recent Firebase event; get(-1) throws if nothing has been logged yet.
     */
    private FirebaseAnalytics.Event lastFirebase() {
        return firebase.getEvents().get(firebase.getEvents().size() - 1);
    }

    /**
     * Makes Flurry the only analytics entry, and the two flags gate the SDK and game event
     * families; for example, flurryOnly(false, true) yields
     * "nsdk_events":false,"game_events":true.
     */
    private static HashMap<String, String> flurryOnly(boolean nsdkEvents, boolean gameEvents) {
        return map("AppConfig_INITIAL_CONFIG", "{\"analytics\":[{\"name\":\"FLURRY\",\"enable\":true,\"key\":\"K\","
                + "\"nsdk_events\":" + nsdkEvents + ",\"game_events\":" + gameEvents + "}]}");
    }

    @Test
    public void funnelEventsCarryTheSessionFieldsAndTheIds() {
        // Starting the activity opens the Flurry session and creates the Firebase user that the id
        // assertions below read.
        Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume();

        NSDKMoPub.logFunnelEvent(map("action", "video_shown"));

        Map<String, String> funnel = SdkRun.lastEvent("mopub_ads_funnel");
        assertEquals("video_shown", funnel.get("action"));
        assertNotNull(FlurryAgent.getSessionId());
        assertEquals(FlurryAgent.getSessionId(), funnel.get("session_id"));
        assertEquals("" + NAZARASDK.Util.getLifeTimeSessionNumber(), funnel.get("lifetime_session"));
        // current_session_time must be digits only, and the timestamp must read as two digits, two
        // digits and four digits separated by dashes, then hh:mm:ss.
        assertTrue(funnel.get("current_session_time").matches("\\d+"));
        assertTrue(funnel.get("nordedex_timestamp").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // A second route: AdsFunnel reports to Firebase under nordedex_ads_funnel, with network,
        // type, ids, session count and connection state as params.
        AdsFunnel.getInstance().adShownOnPriority("MoPub", "1,2", AdsFunnel.getInstance().TYPE_VIDEO);

        Bundle ads = lastFirebase().params;
        assertEquals("nordedex_ads_funnel", lastFirebase().name);
        assertEquals("MoPub", ads.getString("Ad_Network"));
        assertEquals("Video", ads.getString("Ad_type"));
        assertEquals("device-42", ads.getString("user_id"));
        assertEquals("device-42", ads.getString("device_id"));
        assertEquals("" + NAZARASDK.Util.getLifeTimeSessionNumber(), ads.getString("lifetime_session"));
        assertEquals("online", ads.getString("connection"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), firebase.getUserId());
        assertEquals("device-42", firebase.getUserProperties().get("device_id"));

        // With no active network, the same call must report connection as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AdsFunnel.getInstance().adShownOnPriority("MoPub", "1,2", AdsFunnel.getInstance().TYPE_VIDEO);
        assertEquals("offline", lastFirebase().params.getString("connection"));
    }

    @Test
    public void flurryGatesSdkAndGameEventsByName() {
        List<String> names = new ArrayList<String>();
        int before = FlurryAgent.EVENTS.size();

        // The first init lets game events through and blocks SDK ones, and the second does the
        // reverse, so only level_up and then nz_crosspromo should reach Flurry.
        NAZARASDK.init(app, flurryOnly(false, true));
        NAZARASDK.Analytics.TDLogEvent("game_install_referrer_check", null);
        NAZARASDK.Analytics.TDLogEvent("level_up", null);
        NAZARASDK.init(app, flurryOnly(true, false));
        NAZARASDK.Analytics.TDLogEvent("nz_crosspromo", null);
        NAZARASDK.Analytics.TDLogEvent("level_up", null);

        // The list is copied from the baseline index on, so events from earlier tests are ignored.
        for (FlurryAgent.Event event : FlurryAgent.EVENTS.stream().skip(before).toList()) {
            names.add(event.name);
        }
        assertEquals("[level_up, nz_crosspromo]", names.toString());
    }

    @Test
    public void firebaseUserIdPrefersTheApiUserThenTheStoredAuthId() throws Exception {
        // With the API user id cleared in setUp, the stored auth id becomes both the Firebase user
        // id and the unique_user_id property.
        SPManager.getInstance(app).setFirebaseAuthId("auth-1");
        NAZARASDK.Analytics.TDLogEvent("level_up", null);
        assertEquals("auth-1", firebase.getUserId());
        assertEquals("auth-1", firebase.getUserProperties().get("unique_user_id"));

        // A non-empty API user id takes precedence over the stored auth id.
        setApiUserId("api-7");
        NAZARASDK.Analytics.TDLogEvent("level_up", null);
        assertEquals("api-7", firebase.getUserId());

        // When both ids are empty, the previous user id stays in place instead of being replaced
        // by a blank.
        setApiUserId("");
        SPManager.getInstance(app).setFirebaseAuthId("");
        NAZARASDK.Analytics.TDLogEvent("level_up", null);
        assertEquals("api-7", firebase.getUserId());
    }

    @Test
    public void aNullMapReachesBothBackendsButAFunnelHelperDropsIt() {
        int flurryBefore = FlurryAgent.EVENTS.size();
        int firebaseBefore = firebase.getEvents().size();

        // Across these three null calls, exactly one Flurry event (an empty funnel event) and one
        // Firebase event appear, and that Firebase event carries only device_id.
        NSDKMoPub.logFunnelEvent(null);
        AdsFunnel.getInstance().TDLogEvent(null);
        AdsFunnel.getInstance().crashReport(null);

        assertEquals(flurryBefore + 1, FlurryAgent.EVENTS.size());
        assertTrue(SdkRun.lastEvent("mopub_ads_funnel").isEmpty());
        assertEquals(firebaseBefore + 1, firebase.getEvents().size());
        assertEquals("[device_id]", new ArrayList<String>(lastFirebase().params.keySet()).toString());
    }
}
