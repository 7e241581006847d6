/*
 * Handles taps and dismissals of SDK push notifications. onReceive decodes the JSON payload
 * carried in the intent's "INTENT_IDENTIFIER" bundle, loads the stored NotificationPayload for the
 * notification id, and branches on "push_type". Image deep-link pushes launch an activity and
 * cancel the notification. Carousel button presses redraw the carousel at a new image index, and
 * every other type is routed by intent action to pushOpenAction or pushDeleteAction. Those two
 * methods and sendPushEvents read the bundle, push type and payload map that onReceive stores in
 * instance fields, so they only work after onReceive has set them.
 */
package in.co.cc.nsdk.fcm;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.fcm.payload.AppConstants;
import in.co.cc.nsdk.fcm.payload.CarouselNotification;
import in.co.cc.nsdk.fcm.payload.ComplexPreferences;
import in.co.cc.nsdk.fcm.payload.NotificationPayload;
import in.co.cc.nsdk.managers.FirebaseManager;
import in.co.cc.nsdk.utils.NLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FCMAnalyticsBroadcastReceiver extends BroadcastReceiver {
    /**
     * These actions are compared against intent.getAction() in onReceive's fallback switch, and
     * only intents carrying these exact strings reach the open and delete handlers.
     */
    public static final String ACTION_PUSH_OPEN = "in.co.cc.nsdk.fcm.intent.OPEN";
    public static final String ACTION_PUSH_DELETE = "in.co.cc.nsdk.fcm.intent.DELETE";
    /**
     * Event names passed to sendPushEvents, matched ignoring case to pick the
     * nz_notification_discard or nz_notification_open analytics event.
     */
    public static final String DISCARD_PUSH = "discardPush";
    public static final String OPEN_PUSH = "openPush";
    /**
     * Message ids of the last discarded and opened pushes are static, so they outlive each
     * receiver instance, and sendPushEvents reads them when choosing the id to report.
     */
    private static String lastOpenPushId;
    private static String lastDiscardPushId;
    private static final String TAG = "FCMAnalyticsBroadcast";
    /**
     * These fields are set at the start of onReceive and read later by the open, delete and event
     * helpers; they are null until then.
     */
    private Bundle receivedBundle;
    private String pushType;
    private Map<String, String> fcmPushPayloadMap;

    /**
     * Any failure inside, such as a missing bundle, a payload without "messageId" or a null
     * push_type, is caught as Throwable and printed, so the broadcast ends without opening,
     * cancelling or logging anything.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "******************************* Inside onReceive() ************************* ");
        try {

            ComplexPreferences complexPreference = NAZARASDK.FirebaseNSDK.getComplexPreference();
            String action = intent.getAction();

            receivedBundle = intent.getBundleExtra("INTENT_IDENTIFIER");
            String notiPayload = receivedBundle.getString("FCM_JSON_PAYLOAD");
            Log.e(TAG, "$$$$$$$$$$$$$$ Notification payload :: " + notiPayload);

            Gson gson = new Gson();
            fcmPushPayloadMap = gson.fromJson(notiPayload, new TypeToken<HashMap<String, String>>() {
            }.getType());

            JSONObject jsonObject = new JSONObject(fcmPushPayloadMap);
            // getString throws when "messageId" is absent, which ends onReceive through the outer
            // catch; the value here is only logged.
            String messageId = jsonObject.getString("messageId");
            Log.i(TAG, " ^^^^^^^^^^^^^^^^^^^^ onReceive()  ::  NotificationId :: " + messageId);

            int noti_id = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
            Log.i(TAG, " ^^^^^^^^^^^^^^^^^^^^ onReceive()  ::  noti_id :: " + noti_id);

            // The stored payload is keyed by the notification id as a string, e.g. id 12 is looked
            // up under "12"; cancelNotification removes the same key.
            NotificationPayload nPayload = complexPreference.getObject(noti_id + "", NotificationPayload.class);

            // push_type selects the branch below with case-insensitive comparisons, and "text" or
            // any unlisted type falls through to the action switch.
            pushType = receivedBundle.getString("push_type");
            NLog.e("PUSH TYPE :: " + pushType);

            // Image deep-link pushes launch an activity, then cancel the notification and delete
            // its stored data; no analytics event is sent on this path.
            if (pushType.equalsIgnoreCase("image_deeplink")) {
                NLog.e("^^^^^^^^^^^^^^^^^^^^^^  Inside push type - image_deeplink  ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                String deepLink = receivedBundle.getString(AppConstants.DEEP_LINK);

                if ("default".equalsIgnoreCase("native")) {
                    try {
                        Intent launchIntent = new Intent(context, NAZARASDK.FirebaseNSDK.openDefaultClass(context, deepLink));
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // NEW_TASK is added to CLEAR_TOP; it is required when starting an activity
                        // from a receiver context.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    int notiID = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
                    cancelNotification(context, notiID);
                } else if ("default".equalsIgnoreCase("external")) {
                    if (deepLink != null) {
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        int notiID = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
                        cancelNotification(context, notiID);
                    }
                } else {
                    // The activity class comes from openDefaultClass with an empty deep link; a
                    // missing activity is printed and the notification is still cancelled
                    // afterwards.
                    try {
                        Intent launchIntent = new Intent(context, NAZARASDK.FirebaseNSDK.openDefaultClass(context, ""));
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    int notiID = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
                    cancelNotification(context, notiID);
                }
            } else if (pushType.equalsIgnoreCase("buttons_click")) {
                NLog.e("^^^^^^^^^^^^^^^^^^^^^^  Inside push type - buttons_click  ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                // "button" and the image index come from the intent bundle, and a missing "button"
                // leaves the carousel untouched.
                String button = receivedBundle.getString("button");
                int imgIndex = receivedBundle.getInt(AppConstants.INDEX);

                // The carousel is rebuilt from the stored payload plus the decoded map so it can
                // redraw the same notification id.
                CarouselNotification carouselNotification = new CarouselNotification(context, complexPreference.getObject("" + noti_id, NotificationPayload.class), fcmPushPayloadMap);

                if (button != null) {
                    Log.e(TAG, " 1111111111111111111111111111111111111111111 - Carousel intent");
                    // nPayload must be non-null here; without a stored payload getImages throws
                    // and the outer catch ends the broadcast.
                    int imagesCount = nPayload.getImages().size();
                    // Wrap the carousel back to the first image when the index runs past the end
                    if (button.equalsIgnoreCase("next")) {
                        if (imgIndex > imagesCount - 1)
                            imgIndex = 0;
                    }
                    // For "prev" the index is compared by absolute value, e.g. with 3 images an
                    // index of -3 or 3 exceeds the last position 2 and resets to 0, while -1 is
                    // passed on unchanged.
                    if (button.equalsIgnoreCase("prev")) {
                        if (Math.abs(imgIndex) > imagesCount - 1) {
                            imgIndex = 0;
                        }
                    }
                    // Redraws the notification under the same id with the chosen image index.
                    carouselNotification.startDisplayNotification(context, noti_id, false, imgIndex, nPayload);
                    Log.e("/////Image_Index ", "" + imgIndex);
                }
            } else {
                // A null action would throw here and end in the outer catch; actions other than
                // the two constants are ignored.
                switch (action) {
                    case ACTION_PUSH_DELETE:
                        NLog.e("^^^^^^^^^^^^^^^^^^^^^^  ACTION_PUSH_DELETE  ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                        // The message id is recorded before the helper runs because sendPushEvents
                        // reads lastDiscardPushId or lastOpenPushId to choose the id it reports.
                        lastDiscardPushId = getMessageId(intent);
                        pushDeleteAction(context, nPayload);
                        break;

                    case ACTION_PUSH_OPEN:
                        NLog.e("###########################  ACTION_PUSH_OPEN  ###################################");
                        lastOpenPushId = getMessageId(intent);
                        pushOpenAction(context, nPayload);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the files in the app-private directory obtained for "<id>_noti" (getDir creates it
     * if absent) and removes the directory. It then cancels the system notification with the same
     * id and drops the payload stored under the id string, e.g. id 5 clears the directory for
     * "5_noti" and the key "5".
     */
    private void cancelNotification(Context context, int notifyID) {
        String imagesDirName = notifyID + "_noti";
        File file = context.getDir(imagesDirName, Context.MODE_PRIVATE);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
            file.delete();
        }
        file.delete();
        NotificationManagerCompat nMgr = NotificationManagerCompat.from(context);
        nMgr.cancel(notifyID);

        ComplexPreferences complexPreferences = NAZARASDK.FirebaseNSDK.getComplexPreference();
        complexPreferences.removeObject(notifyID + "");
    }

    /**
     * Requires onReceive to have set pushType and receivedBundle. Text pushes log the open event
     * and launch the default activity without cancelling the notification, while other types read
     * "open_type" and "open_endpoint" from the bundle.
     */
    private void pushOpenAction(Context context, NotificationPayload nPayload) {
        Log.e(TAG, "Inside pushOpenAction() :: aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa - Open intent");
        if (pushType != null) {
            if (pushType.equalsIgnoreCase("text")) {
                Log.e(TAG, " bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb - Open intent");
                sendPushEvents(OPEN_PUSH);
                Intent launchIntent = new Intent(context, NAZARASDK.FirebaseNSDK.openDefaultClass(context, ""));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);

            } else {
                String openType = receivedBundle.getString("open_type");
                String deeplinkValue = receivedBundle.getString("open_endpoint");

                if (openType != null) {
                    // The open event is sent for any non-null open_type before the launch is
                    // attempted, so it is logged even if the activity cannot be found or the type
                    // is neither native nor external.
                    sendPushEvents(OPEN_PUSH);
                    if (openType.equalsIgnoreCase("native")) {
                        Log.e(TAG, " oooooooooooooooooooooooooooooooooooooooo - Open intent - pushType is NATIVE  ::  deeplinkValue:" + deeplinkValue);
                        try {
                            // For native opens, openDefaultClass is given the endpoint value to
                            // choose the activity class to start.
                            Intent launchIntent = new Intent(context, NAZARASDK.FirebaseNSDK.openDefaultClass(context, deeplinkValue));
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        int notiID = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
                        cancelNotification(context, notiID);

                    } else if (openType.equalsIgnoreCase("external")) {
                        Log.e(TAG, " ppppppppppppppppppppppppppppppppppppppppppppp - Open intent - pushType is EXTERNAL  ::  deeplinkValue:" + deeplinkValue);
                        try {
                            // For external opens the endpoint is parsed as a URI and handed to
                            // whatever app handles ACTION_VIEW, then the notification is cancelled
                            // even if no app was found.
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkValue));
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        int notiID = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
                        cancelNotification(context, notiID);
                    }

                } else {
                    NLog.e("..............pushType is null........");
                }
            }
        } else {
            Log.e(TAG, " cccccccccccccccccccccccccccccccccccccccccccc - Open intent - pushType is null");
        }

    }

    /**
     * Text pushes only log the discard event. Other types stop pending work on the shared carousel
     * handler for animated banners, then cancel the notification and its files before logging, so
     * the event is sent only if that cleanup did not throw.
     */
    private void pushDeleteAction(Context context, NotificationPayload nPayload) {
        Log.e(TAG, "Inside pushDeleteAction() :: 0000000000000000000000000000000000 - Delete intent");
        if (pushType != null) {
            if (pushType.equalsIgnoreCase("text")) {
                Log.e(TAG, " dddddddddddddddddddddddddddddddddddd - Delete text push intent");
                sendPushEvents(DISCARD_PUSH);
            } else {
                // The null check on nPayload comes first, so a missing stored payload skips the
                // handler step; getlayoutType must return non-null for the comparison.
                if (nPayload != null && nPayload.getlayoutType().equalsIgnoreCase("animated_banner")) {
                    Log.e(TAG, " eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee - animated banner");
                    // removeMessages(0) drops only queued messages whose what value is 0 from the
                    // static handler shared by all carousel notifications.
                    CarouselNotification.handler.removeMessages(0);
                }

                int notiID = receivedBundle.getInt(AppConstants.NOTIFICATION_ID);
                cancelNotification(context, notiID);

                sendPushEvents(DISCARD_PUSH);
            }

        } else {
            Log.e(TAG, " 222222222222222222222222222222222222222222222222222 - Delete intent - pushType is null");
        }

    }

    /**
     * Reads "MESSAGE_ID" from the same "INTENT_IDENTIFIER" bundle, not the "messageId" in the JSON
     * payload, and returns null when the intent has no bundle.
     */
    private String getMessageId(Intent intent) {
        Bundle msgBundle = intent.getBundleExtra("INTENT_IDENTIFIER");
        if (msgBundle == null) {
            return null;
        }
        return msgBundle.getString("MESSAGE_ID");
    }

    /**
     * Builds the analytics bundle from fcmPushPayloadMap, so it must run after onReceive has
     * decoded the payload; any exception, such as a missing "messageId", is printed and no event
     * is logged.
     */
    private void sendPushEvents(String eventName) {
        try {
            String messageId = "";
            String campaignId = "";
            String campaignName = "";
            String appId = "";
            String appName = "";
            String displayWhen = "";
            String topic = "";
            String type = "";
            String variantId = "";
            String variantName = "";

            JSONObject jsonObject = new JSONObject(fcmPushPayloadMap);
            messageId = jsonObject.getString("messageId");
            // Optional fields keep their empty-string default when absent, so every event carries
            // the same set of keys.
            if (jsonObject.has("campaignId")) {
                campaignId = jsonObject.getString("campaignId");
            }

            if (jsonObject.has("campaignName")) {
                campaignName = jsonObject.getString("campaignName");
            }

            if (jsonObject.has("appId")) {
                appId = jsonObject.getString("appId");
            }

            if (jsonObject.has("appName")) {
                appName = jsonObject.getString("appName");
            }

            if (jsonObject.has("displayWhen")) {
                displayWhen = jsonObject.getString("displayWhen");
            }

            if (jsonObject.has("topic")) {
                topic = jsonObject.getString("topic");
            }

            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }

            if (jsonObject.has("variantId")) {
                variantId = jsonObject.getString("variantId");
            }

            if (jsonObject.has("variantName")) {
                variantName = jsonObject.getString("variantName");
            }

            NLog.e("tempMsgId :: " + messageId + "  &&  campaignId:" + campaignId + "  &&  campaignName:" + campaignName + "  &&    &&  appId:" + appId + "  &&    &&  displayWhen:" + displayWhen + "  &&    &&  topic:" + topic + "  &&    &&  Type:" + type);


            if (eventName.equalsIgnoreCase(DISCARD_PUSH)) {
                // Reports lastDiscardPushId, replaced by the payload's messageId when the two
                // match ignoring case; e.g. payload "m1" with recorded "M1" reports "m1", while a
                // recorded null reports null.
                String lastId = (messageId.equalsIgnoreCase(lastDiscardPushId)) ? messageId : lastDiscardPushId;
                NLog.e("After ---- tempMsgId :: " + lastId + "  &&  lastOpenPushId :: " + lastOpenPushId + "  &&  lastDiscardPushId :: " + lastDiscardPushId);

                Bundle bundleEvent = new Bundle();
                bundleEvent.putString("nz_msg_id", lastId);
                bundleEvent.putString("date", NAZARASDK.Util.getCurrentDate());
                bundleEvent.putString("campaign_id", campaignId);
                bundleEvent.putString("campaign_name", campaignName);
                bundleEvent.putString("variant_id", variantId);
                bundleEvent.putString("variant_name", variantName);
                bundleEvent.putString("app_id", appId);
                bundleEvent.putString("app_name", appName);
                bundleEvent.putString("topic", topic);
                bundleEvent.putString("campaign_type", type);
                bundleEvent.putString("display_when", displayWhen);
                // event_time is milliseconds since the epoch as a string, sent alongside the
                // formatted date from the SDK utility.
                bundleEvent.putString("event_time",System.currentTimeMillis() + "");

                // The Firebase user id and device_id property are set on the analytics instance
                // before each event; when the shared instance is null it is initialised first, and
                // the following calls rely on initFirebaseAnalytics leaving it non-null.
                if(FirebaseManager.mFirebaseAnalytics != null){
                    NLog.e("---------- mFirebaseAnalytics is not  null -------- nz_notification_discard");
                    String firebaseUserId = NAZARASDK.FirebaseNSDK.getFirebaseUserId();

                    FirebaseManager.mFirebaseAnalytics.setUserId(firebaseUserId);
                    FirebaseManager.mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());

                    NLog.e("^^^^^^^^^^^^^^^^^ Firebase UserID : "+firebaseUserId +" -------- device_id : "+ NAZARASDK.Util.getUserId());
                }else{
                    NLog.e("---------- mFirebaseAnalytics is null -------- nz_notification_discard");
                    NAZARASDK.FirebaseNSDK.initFirebaseAnalytics();

                    String firebaseUserId = NAZARASDK.FirebaseNSDK.getFirebaseUserId();

                    FirebaseManager.mFirebaseAnalytics.setUserId(firebaseUserId);
                    FirebaseManager.mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());

                    NLog.e("^^^^^^^^^^^^^^^^^ Firebase UserID : "+firebaseUserId +" -------- device_id : "+ NAZARASDK.Util.getUserId());
                }

                // Logged under nz_notification_discard; the open branch below builds the same keys
                // but logs nz_notification_open.
                NAZARASDK.FirebaseNSDK.logFirebaseEvent("nz_notification_discard", bundleEvent);

            } else if (eventName.equalsIgnoreCase(OPEN_PUSH)) {
                // Uses the same id choice as the discard branch, but with lastOpenPushId.
                String lastId = (messageId.equalsIgnoreCase(lastOpenPushId)) ? messageId : lastOpenPushId;
                NLog.e("After ---- tempMsgId :: " + lastId + "  &&  lastOpenPushId :: " + lastOpenPushId + "  &&  lastDiscardPushId :: " + lastDiscardPushId);

                Bundle bundleEvent = new Bundle();
                bundleEvent.putString("nz_msg_id", lastId);
                bundleEvent.putString("date", NAZARASDK.Util.getCurrentDate());
                bundleEvent.putString("campaign_id", campaignId);
                bundleEvent.putString("campaign_name", campaignName);
                bundleEvent.putString("variant_id", variantId);
                bundleEvent.putString("variant_name", variantName);
                bundleEvent.putString("app_id", appId);
                bundleEvent.putString("app_name", appName);
                bundleEvent.putString("topic", topic);
                bundleEvent.putString("campaign_type", type);
                bundleEvent.putString("display_when", displayWhen);
                bundleEvent.putString("event_time",System.currentTimeMillis() + "");

                if(FirebaseManager.mFirebaseAnalytics != null){
                    NLog.e("---------- mFirebaseAnalytics is not  null -------- nz_notification_open");
                    String firebaseUserId = NAZARASDK.FirebaseNSDK.getFirebaseUserId();

                    FirebaseManager.mFirebaseAnalytics.setUserId(firebaseUserId);
                    FirebaseManager.mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());

                    NLog.e("^^^^^^^^^^^^^^^^^ Firebase UserID : "+firebaseUserId +" -------- device_id : "+ NAZARASDK.Util.getUserId());
                }else{
                    NLog.e("---------- mFirebaseAnalytics is null -------- nz_notification_open");
                    NAZARASDK.FirebaseNSDK.initFirebaseAnalytics();

                    String firebaseUserId = NAZARASDK.FirebaseNSDK.getFirebaseUserId();

                    FirebaseManager.mFirebaseAnalytics.setUserId(firebaseUserId);
                    FirebaseManager.mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());

                    NLog.e("^^^^^^^^^^^^^^^^^ Firebase UserID : "+firebaseUserId +" -------- device_id : "+ NAZARASDK.Util.getUserId());
                }

                NAZARASDK.FirebaseNSDK.logFirebaseEvent("nz_notification_open", bundleEvent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
