/*
 * Checks what the manifest's Application set up before any test ran, and how NAZARASDK.init's
 * INITIAL_CONFIG decides which analytics backends get events. The first test reads keys and flags
 * set at start, then sends one event and expects it in both the Flurry and Firebase records. The
 * others initialise again with a config map and compare event counts before and after one
 * TDLogEvent.
 */
package in.co.cc.nsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.adgyde.android.PAgent;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedex.mopub.utils.GeneralUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's Application starts the SDK from its string resources and INITIAL_CONFIG.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a one-entry parameter map for TDLogEvent.
     */
    private static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * Builds an INITIAL_CONFIG whose FLURRY and FIREBASE entries are enabled as given, with
     * TREASUREDATA always enabled.
     */
    private static HashMap<String, String> config(boolean flurry, boolean firebase) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("AppConfig_INITIAL_CONFIG", "{\"analytics\":[{\"name\":\"FLURRY\",\"enable\":" + flurry + ",\"key\":\"K\"},"
                + "{\"name\":\"TREASUREDATA\",\"enable\":true},{\"name\":\"FIREBASE\",\"enable\":" + firebase + ",\"key\":x}]}");
        return map;
    }

    @Test
    public void appStartSetsUpTheIntegrationsAndEventsReachBothBackends() {
        assertEquals("MR3DH-FLURRY-KEY", FlurryAgent.getApiKey());
        assertEquals("mr3dh-adgyde-key", PAgent.getAppKey());
        assertTrue(FacebookSdk.isInitialized());
        // permissionDailog is already true at start, from the start-up configuration.
        assertTrue(GeneralUtil.permissionDailog);

        NAZARASDK.Analytics.TDLogEvent("level_up", params("level", "3"));

        FlurryAgent.Event flurry = FlurryAgent.EVENTS.get(FlurryAgent.EVENTS.size() - 1);
        assertEquals("level_up", flurry.name);
        assertEquals("3", flurry.params.get("level"));
        // Both the Flurry list and the Firebase list must end with the same event and parameter.
        List<FirebaseAnalytics.Event> firebase = FirebaseAnalytics.getInstance(app).getEvents();
        assertEquals("level_up", firebase.get(firebase.size() - 1).name);
        assertEquals("3", firebase.get(firebase.size() - 1).params.getString("level"));
    }

    @Test
    public void onlyTheBackendsTheConfigEnablesReceiveEvents() {
        // Flurry off and Firebase on: only the Firebase count should grow.
        NAZARASDK.init(app, config(false, true));
        int flurryBefore = FlurryAgent.EVENTS.size();
        int firebaseBefore = FirebaseAnalytics.getInstance(app).getEvents().size();

        NAZARASDK.Analytics.TDLogEvent("level_up", null);

        assertEquals(flurryBefore, FlurryAgent.EVENTS.size());
        assertEquals(firebaseBefore + 1, FirebaseAnalytics.getInstance(app).getEvents().size());
    }

    @Test
    public void aConfigThatIsNotJsonSetsUpNoBackend() {
        HashMap<String, String> map = config(true, true);
        // The JSON is cut short, so even an enabled Flurry entry must not set up a backend.
        map.put("AppConfig_INITIAL_CONFIG", "{\"analytics\":[{\"name\":\"FLURRY\",\"enable\":true");
        NAZARASDK.init(app, map);
        int flurryBefore = FlurryAgent.EVENTS.size();

        NAZARASDK.Analytics.TDLogEvent("level_up", params("level", "1"));

        // Flurry's count does not grow.
        assertEquals(flurryBefore, FlurryAgent.EVENTS.size());
    }
}
