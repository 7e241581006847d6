/*
 * Covers the push notification path end to end. Messages are delivered to the messaging service
 * that Robolectric builds, and the posted notification is read back from the shadow
 * NotificationManager. Its content, action and delete PendingIntents are then fired into
 * FCMAnalyticsBroadcastReceiver, where the open and discard events, activity launches and cleanup
 * are checked. The same checks cover carousel and animated-banner redraws, missing keys, token
 * refresh with topic subscription, and pushes held back by an alarm until SchedulePushService
 * shows them. setUp drops the SPManager singleton so that each test reads its own Application's
 * preferences.
 */
package in.co.cc.nsdk.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.fcm.payload.CarouselNotification;
import in.co.cc.nsdk.fcm.payload.NotificationPayload;
import in.co.cc.nsdk.managers.SPManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushes delivered to the services Robolectric builds, their notifications' intents fired
 * into FCMAnalyticsBroadcastReceiver, token refresh and scheduled pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    // nothing listens on port 9: image fetches fail and the notification is drawn without a picture
    private static final String IMAGES = "[\"http://127.0.0.1:9/a.png\",\"http://127.0.0.1:9/b.png\",\"http://127.0.0.1:9/c.png\"]";

    /**
     * Each test gets Robolectric's fresh Application; the notification shadow reads what the SDK
     * posts through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        SdkRun.reset(SPManager.class);
    }

    /**
     * Returns a mutable copy, since Map.of is immutable and tests add or remove keys.
     */
    private static Map<String, String> push(String messageId, String layoutType) {
        return new HashMap<>(Map.of("messageId", messageId, "title", "Festival sale", "message", "Two days left",
                "layoutType", layoutType, "images", IMAGES));
    }

    /**
     * Each delivery builds a new service through its lifecycle and hands it a RemoteMessage
     * wrapping the data map.
     */
    private void receive(Map<String, String> data) {
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Also asserts that exactly one notification is active, so a second post or a missing one
     * fails here.
     */
    private int shownId() {
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getId();
    }

    /**
     * The SDK nests its extras in a bundle under INTENT_IDENTIFIER; the saved intent is what the
     * PendingIntent will deliver.
     */
    private static Bundle extras(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent().getBundleExtra("INTENT_IDENTIFIER");
    }

    /**
     * Idling the main looper lets the receiver and anything it posts run before the assertions.
     */
    private void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FirebaseAnalytics.Event lastEvent() {
        return FirebaseAnalytics.getInstance(null).getEvents().get(eventCount() - 1);
    }

    private static int eventCount() {
        return FirebaseAnalytics.getInstance(null).getEvents().size();
    }

    /**
     * Payloads are stored under the notification id as a string key; null means the payload has
     * been removed.
     */
    private static NotificationPayload stored(int id) {
        return NAZARASDK.FirebaseNSDK.getComplexPreference().getObject(id + "", NotificationPayload.class);
    }

    @Test
    public void aPushIsLoggedShownAndItsPayloadKeptUnderItsNotificationId() {
        receive(push("m-1", "carousel"));

        assertEquals("nz_notification_receive", lastEvent().name);
        assertEquals("m-1", lastEvent().params.getString("nz_msg_id"));
        int id = shownId();
        Notification n = notifications.getNotification(id);
        assertEquals("Festival sale", n.extras.getString(Notification.EXTRA_TITLE));
        // All three image URLs are kept even though none of them could be fetched.
        assertEquals(3, stored(id).getImages().size());
        Bundle open = extras(n.contentIntent);
        // A tap goes to FCMAnalyticsBroadcastReceiver first, with the notification id, message id
        // and raw JSON payload in its extras.
        assertEquals(FCMAnalyticsBroadcastReceiver.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(id, open.getInt("NOTIFICATION_ID"));
        assertEquals("m-1", open.getString("MESSAGE_ID"));
        assertTrue(open.getString("FCM_JSON_PAYLOAD").contains("\"messageId\":\"m-1\""));
        // Action 1 is the next button, marked button=next.
        assertEquals("next", extras(n.actions[1].actionIntent).getString("button"));
    }

    @Test
    public void carouselButtonsRedrawAtTheWrappedIndexAndATapOpensTheGame() throws Exception {
        receive(push("m-2", "carousel"));
        int id = shownId();

        // From index 0, prev wraps to the last of three images (INDEX 2); the next button then
        // carries 3, and pressing it redraws at 0.
        send(notifications.getNotification(id).actions[0].actionIntent); // prev from the first image
        Notification n = notifications.getNotification(id);
        assertEquals(2, extras(n.contentIntent).getInt("INDEX"));
        assertEquals(3, extras(n.actions[1].actionIntent).getInt("INDEX"));
        send(n.actions[1].actionIntent); // next from the last image
        n = notifications.getNotification(id);
        assertEquals(0, extras(n.contentIntent).getInt("INDEX"));

        // An open logs nz_notification_open, starts the game's activity, cancels the notification
        // and deletes the stored payload.
        send(n.contentIntent);
        assertEquals("nz_notification_open", lastEvent().name);
        assertEquals("m-2", lastEvent().params.getString("nz_msg_id"));
        assertEquals(NordedexUnityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, notifications.size());
        assertNull(stored(id));
    }

    @Test
    public void anExternalOpenShowsTheUrlAndAnImageTapOpensTheGame() throws Exception {
        Map<String, String> data = push("m-3", "carousel");
        // With openType external, the tap starts an ACTION_VIEW on openEndpoint instead of the
        // game.
        data.put("openType", "external");
        data.put("openEndpoint", "https://store.example/offer");
        receive(data);
        send(notifications.getNotification(shownId()).contentIntent);
        assertEquals("nz_notification_open", lastEvent().name);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/offer", view.getDataString());

        // An image layout's tap is marked image_deeplink, and it still opens the game and clears
        // the notification.
        receive(push("m-4", "image"));
        int id = shownId();
        assertEquals("image_deeplink", extras(notifications.getNotification(id).contentIntent).getString("push_type"));
        send(notifications.getNotification(id).contentIntent);
        assertEquals(NordedexUnityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, notifications.size());
    }

    @Test
    public void anAnimatedBannerStepsUntilDismissedThenItIsLoggedAndCleanedUp() throws Exception {
        receive(push("m-5", "animated_banner"));
        int id = shownId();

        // After 3 s on the main looper the banner shows image 1, and another step is still queued
        // on the carousel handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, extras(notifications.getNotification(id).contentIntent).getInt("INDEX"));
        assertTrue(CarouselNotification.handler.hasMessages(0));
        // Dismissing logs nz_notification_discard, drops the queued steps and removes both the
        // payload and the notification.
        send(notifications.getNotification(id).deleteIntent);
        assertEquals("nz_notification_discard", lastEvent().name);
        assertEquals("m-5", lastEvent().params.getString("nz_msg_id"));
        assertFalse(CarouselNotification.handler.hasMessages(0));
        assertNull(stored(id));
        assertEquals(0, notifications.size());
    }

    @Test
    public void theEventReportsTheIntentsMessageIdWhenItDiffersFromThePayloads() throws Exception {
        // This intent's MESSAGE_ID differs from the payload's messageId, and the event must report
        // the intent's value.
        Bundle bundle = new Bundle();
        bundle.putString("FCM_JSON_PAYLOAD", "{\"messageId\":\"m-6\"}");
        bundle.putString("MESSAGE_ID", "other");
        bundle.putString("push_type", "text");
        new FCMAnalyticsBroadcastReceiver().onReceive(app,
                new Intent(FCMAnalyticsBroadcastReceiver.ACTION_PUSH_DELETE).putExtra("INTENT_IDENTIFIER", bundle));
        assertEquals("nz_notification_discard", lastEvent().name);
        assertEquals("other", lastEvent().params.getString("nz_msg_id"));
    }

    @Test
    public void missingKeysSkipOnlyWhatNeedsThem() throws Exception {
        int events = eventCount();
        // With empty data no notification is posted.
        receive(Map.of()); // no data: nothing
        assertEquals(0, notifications.size());

        Map<String, String> data = push("m-7", "text");
        data.remove("messageId");
        // A push without messageId logs no receive event but still shows its notification.
        receive(data); // no messageId: no receive event, the notification still shows
        assertEquals(events, eventCount());
        PendingIntent open = notifications.getNotification(shownId()).contentIntent;

        send(open); // the receiver needs the messageId: no open event, no launch
        assertEquals(events, eventCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        // An intent with no INTENT_IDENTIFIER bundle at all also logs nothing.
        new FCMAnalyticsBroadcastReceiver().onReceive(app, new Intent(FCMAnalyticsBroadcastReceiver.ACTION_PUSH_OPEN));
        assertEquals(events, eventCount());
    }

    @Test
    public void aTokenRefreshIsStoredToldToTheListenerAndSubscribesTheTopic() {
        List<String> told = new ArrayList<String>();
        NAZARASDK.FirebaseNSDK.initFirebasePush(told::add);
        // Whatever initFirebasePush reports right away is cleared, and the stored token is nulled,
        // so the refresh alone must supply both.
        told.clear();
        SPManager.getInstance(app).setFCMToken(null);

        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, SPManager.getInstance(app).getFCMToken());
        assertEquals(List.of(token), told);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("everyone-android"));
    }

    @Test
    public void aPushForItsDisplayTimeWaitsForItsAlarmWhichTheScheduledPushServiceShows() throws Exception {
        AlarmManagerBroadcastReceiver alarms = new AlarmManagerBroadcastReceiver();
        // SetAlarm schedules a repeating 5000 ms alarm, and CancelAlarm must leave no alarm behind
        // that could be mistaken for the scheduled push's.
        alarms.SetAlarm(app);
        assertEquals(5000L, SdkRun.alarms().get(0).getIntervalMs());
        alarms.CancelAlarm(app);
        assertTrue(SdkRun.alarms().isEmpty());

        Map<String, String> data = push("s-1", "text");
        // 8:45 with PM is expected at 20:45 today, and nothing is shown before the alarm fires.
        data.putAll(Map.of("displayWhen", "AT_DISPLAY_TIME", "displayTime", "8:45", "displayMeridian", "PM"));
        receive(data);
        assertEquals(0, notifications.size());
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 20);
        at.set(Calendar.MINUTE, 45);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm timer = SdkRun.alarms().get(0);
        // The trigger time may be off by up to 1 s from today's 20:45:00.
        assertEquals(at.getTimeInMillis(), timer.getTriggerAtMs(), 1000L);

        // Clearing earlier starts makes the next started service the one the alarm's receiver
        // launched.
        shadowOf(app).clearStartedServices(); // Facebook's start binds the advertising id service
        SdkRun.fire(timer);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SchedulePushService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly with the started intent, so the service's work runs on
        // this thread.
        Robolectric.buildService(SchedulePushService.class, started).create().get().onHandleIntent(started);
        int id = shownId();
        // The notification id is taken from the intent's SCHEDULE_NOTIFICATION_ID extra.
        assertEquals(started.getIntExtra("SCHEDULE_NOTIFICATION_ID", 0), id);
        assertEquals("Festival sale", notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(stored(id));
    }
}
