/*
 * Sends in-app campaigns through the messaging service and checks what reaches the SQLite helper's
 * rows and the AlarmManager. A campaign is saved with a session end of receive time plus its TTL,
 * and gets a show alarm and a delete alarm whose request codes come from that session time. Firing
 * the show alarm opens a WebView dialog on the running activity, firing the delete alarm removes
 * the row, and isOnLaunch must return only live launch campaigns. createSession's display-time
 * arithmetic is also checked directly, including a non-English locale. setUp drops the
 * InAppManager singleton that would otherwise carry over from earlier tests.
 */
package in.co.cc.nsdk.fcm.inapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.nordedex.mightyraju3dhero.R;

import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.fcm.CustomFirebaseMessagingService;
import in.co.cc.nsdk.fcm.payload.InAppPayload;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * An in-app campaign pushed to the running game is saved with its TTL, its alarms show it
 * on the current activity and delete it when the TTL ends; isOnLaunch serves the live ones.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkRun.reset(InAppManager.class);
    }

    /**
     * The defaults make a campaign that is saved and served on launch: advanced, shown NOW,
     * triggered ON_APP_LAUNCH, with an htm page URL.
     */
    private static Map<String, String> campaign(String messageId, String ttl) {
        return new HashMap<>(Map.of("messageId", messageId, "type", "IN_APP", "advanced", "true", "displayWhen", "NOW",
                "triggerOn", "ON_APP_LAUNCH", "ttl", ttl,
                "advancedAttributes", "{\"htm\":\"https://campaigns.example/" + messageId + ".html\"}"));
    }

    private void receive(Map<String, String> data) {
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private List<InAppPayload> rows() {
        return new InAppSQliteOpenHelper(app).getPayloads();
    }

    /**
     * Picks out an alarm by the action of the intent it will send; get() fails if there is no such
     * alarm.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        return SdkRun.alarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
    }

    @Test
    public void aCampaignIsSavedShownByItsAlarmAndDeletedWhenItsTtlEnds() throws Exception {
        NordedexUnityActivity activity = Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().get();
        // The receive call is bracketed by timestamps so that time-derived values can be bounded.
        long before = System.currentTimeMillis();

        receive(campaign("ia-1", "3600"));
        long after = System.currentTimeMillis();

        InAppPayload row = rows().get(0);
        assertEquals("ia-1", row.getMessageId());
        // A ttl of 3600 s puts the session end 3,600,000 ms after the receive time.
        assertTrue(before + 3600000L <= row.getSessionTime() && row.getSessionTime() <= after + 3600000L);
        String session = String.valueOf(row.getSessionTime());
        ShadowAlarmManager.ScheduledAlarm show = alarm("SetInApp");
        ShadowAlarmManager.ScheduledAlarm delete = alarm("deleteInApp");
        assertTrue(before <= show.getTriggerAtMs() && show.getTriggerAtMs() <= after);
        // Request codes come from the session time's last digits: for example, a session time
        // ending in 1234567 gives 34567 for the show alarm and 4567 for the delete alarm.
        assertEquals(Integer.parseInt(session.substring(session.length() - 5)), shadowOf(show.operation).getRequestCode());
        assertEquals(row.getSessionTime(), delete.getTriggerAtMs());
        assertEquals(Integer.parseInt(session.substring(session.length() - 4)), shadowOf(delete.operation).getRequestCode());
        // The saved campaign is live and launch-triggered, so isOnLaunch serves it.
        assertEquals(1, InAppManager.getInstance().isOnLaunch(app).size());

        SdkRun.fire(show);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the running activity, so the campaign appears over the game.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        WebView web = dialog.findViewById(R.id.inapp_webView);
        assertEquals("https://campaigns.example/ia-1.html", shadowOf(web).getLastLoadedUrl());

        // Firing the delete alarm at the session end removes the row, and the campaign is no
        // longer served.
        SdkRun.fire(delete);
        assertTrue(rows().isEmpty());
        assertNull(new InAppSQliteOpenHelper(app).getPayload());
        assertTrue(InAppManager.getInstance().isOnLaunch(app).isEmpty());
    }

    @Test
    public void onlyAdvancedNowCampaignsAreSavedAndOnlyLiveLaunchOnesServed() throws Exception {
        Map<String, String> notAdvanced = campaign("ia-2", "600");
        notAdvanced.put("advanced", "false");
        Map<String, String> later = campaign("ia-3", "600");
        later.put("displayWhen", "AT_DISPLAY_TIME");
        Map<String, String> noFlag = campaign("ia-4", "600");
        noFlag.remove("advanced");
        Map<String, String> otherTrigger = campaign("ia-5", "600");
        otherTrigger.put("triggerOn", "ON_LEVEL_END");
        // Of these five, only ia-5 (another trigger) and ia-6 (expired, ttl -60) should be saved.
        for (Map<String, String> data : List.of(notAdvanced, later, noFlag, otherTrigger, campaign("ia-6", "-60"))) {
            receive(data);
        }

        assertEquals(List.of("ia-5", "ia-6"), rows().stream().map(InAppPayload::getMessageId).toList());
        // the expired one gets no show alarm, only its delete alarm (and ia-5 both)
        assertEquals(3, SdkRun.alarms().size());
        // Neither saved row qualifies: ia-5 is not a launch trigger and ia-6 has already ended.
        assertTrue(InAppManager.getInstance().isOnLaunch(app).isEmpty());
    }

    @Test
    public void aDisplayTimeSessionEndsTheTtlAfterTodaysDisplayTime() {
        InAppPayload payload = new InAppPayload();
        payload.setDisplayWhen("AT_DISPLAY_TIME");
        payload.setDisplayTime("2:30");
        payload.setTtl("60");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 14);
        today.set(Calendar.MINUTE, 30);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // With no meridian set, 2:30 is taken as 14:30 today, and the 60 s ttl adds 60000 ms.
        assertEquals(today.getTimeInMillis() + 60000L, (long) InAppManager.getInstance().createSession(payload));
        // AM moves the display time to 02:30, which is 12 h earlier.
        payload.setDisplayMeridian("AM");
        assertEquals(today.getTimeInMillis() - 12 * 3600000L + 60000L, (long) InAppManager.getInstance().createSession(payload));

        // noon, on a device whose AM/PM markers are not English
        payload.setDisplayTime("12:30");
        payload.setDisplayMeridian("PM");
        Locale deviceLocale = Locale.getDefault();
        // 12:30 PM must mean 12:30, two hours before 14:30, even under Korean AM/PM markers; the
        // finally block restores the default locale so later tests aren't affected.
        Locale.setDefault(Locale.KOREA);
        try {
            assertEquals(today.getTimeInMillis() - 2 * 3600000L + 60000L, (long) InAppManager.getInstance().createSession(payload));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }
}
