/*
 * Checks that FB_NSDK.logEvent reaches the Facebook SDK's logger, reading the created events back
 * from Robolectric's log under the FacebookSDK.AppEvents tag. Keys containing spaces arrive with
 * underscores, and a null parameter map still logs the event by name.
 */
package in.co.cc.nsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's Facebook events reach the real AppEventsLogger that FB_NSDK.init set up at start.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookEventsTest {

    /** The app events the Facebook SDK created (it logs each one with APP_EVENTS logging on). */
    private static List<JSONObject> createdAppEvents() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (item.msg.startsWith("Created app event '")) {
                // 19 is the length of "Created app event '"; dropping that and the closing quote
                // leaves the event's JSON.
                events.add(new JSONObject(item.msg.substring(19, item.msg.length() - 1)));
            }
        }
        return events;
    }

    @Test
    public void logEventReachesTheFacebookLoggerWithUnderscoredKeys() throws Exception {
        // Runs the game activity through resume before any event is logged.
        Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume();
        assertTrue(FacebookSdk.isInitialized());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level name", "forest");
        params.put("score", "120");

        FB_NSDK.getInstance().logEvent("level_done", params);
        FB_NSDK.getInstance().logEvent("game_start", null);

        List<JSONObject> events = createdAppEvents();
        // Second to last, because the game_start event follows it.
        JSONObject levelDone = events.get(events.size() - 2);
        assertEquals("level_done", levelDone.getString("_eventName"));
        assertEquals("forest", levelDone.getString("level_name"));
        assertEquals("120", levelDone.getString("score"));
        // The original spaced key must be gone, not kept beside the underscored one.
        assertFalse(levelDone.has("level name"));
        assertEquals("game_start", events.get(events.size() - 1).getString("_eventName"));
    }
}
