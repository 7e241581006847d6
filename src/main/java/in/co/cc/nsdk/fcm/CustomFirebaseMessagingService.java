/*
 * Handles incoming Firebase Cloud Messaging messages. For data messages, it first records a
 * receive analytics event and then passes the data map to NAZARASDK.FirebaseNSDK.sendFCMPush.
 * sendReceivePushEvent turns the map into a JSONObject and reads the required messageId plus
 * optional campaign, app, variant, topic and type fields. It then sets the user id and a device_id
 * property on the shared FirebaseManager.mFirebaseAnalytics, creating that object first if it is
 * null, and logs nz_notification_receive. Every Throwable inside that method is caught, so a
 * failed event does not stop the push from being forwarded.
 */
package in.co.cc.nsdk.fcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.managers.FirebaseManager;
import in.co.cc.nsdk.utils.NLog;

import java.util.Map;

import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            // Record It as Nordedex Event
            sendReceivePushEvent(data);

            NAZARASDK.FirebaseNSDK.sendFCMPush(data);
        } else {
            Log.e(TAG, " ****************** Data payload is null ***************");
        }
    }

    @Override
    public void onDeletedMessages() {
        // The superclass call runs first, then the method only logs; no state here is changed.
        super.onDeletedMessages();
        Log.e(TAG, "****** Inside onDeletedMessages() ************");
    }

    private void sendReceivePushEvent(Map<String, String> data) {
        try{
            // Empty-string defaults mean any optional key missing from the payload is sent as ""
            // in the event bundle.
            String msgId = "",campaignId="",campaignName="",variantId="",variantName="",
                    appId="",appName="",displayWhen="",topic="",type="";
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when messageId is absent, which skips the whole event through the
            // catch below.
            msgId = jsonObject.getString("messageId");
            if(jsonObject.has("campaignId")){
                campaignId = jsonObject.getString("campaignId");
            }
            if(jsonObject.has("campaignName")){
                campaignName = jsonObject.getString("campaignName");
            }
            if(jsonObject.has("appId")){
                appId = jsonObject.getString("appId");
            }
            if(jsonObject.has("appName")){
                appName = jsonObject.getString("appName");
            }
            if(jsonObject.has("displayWhen")){
                displayWhen = jsonObject.getString("displayWhen");
            }
            if(jsonObject.has("topic")){
                topic = jsonObject.getString("topic");
            }
            if(jsonObject.has("type")){
                type = jsonObject.getString("type");
            }

            if(jsonObject.has("variantId")){
                variantId = jsonObject.getString("variantId");
            }
            if(jsonObject.has("variantName")){
                variantName = jsonObject.getString("variantName");
            }

            NLog.e("tempMsgId :: "+msgId+"  &&  campaignId:"+campaignId+"  &&  campaignName:"+campaignName+
                    "  &&    &&  appId:"+appId+"  &&    &&  displayWhen:"+displayWhen+"  &&    &&  topic:"+topic+
                    "  &&    &&  Type:"+type);

            // Payload keys map to event parameter names, for example type becomes campaign_type.
            // event_time holds epoch milliseconds as a string.
            Bundle bundle = new Bundle();
            bundle.putString("nz_msg_id", msgId);
            bundle.putString("date", NAZARASDK.Util.getCurrentDate());
            bundle.putString("campaign_id", campaignId);
            bundle.putString("campaign_name", campaignName);
            bundle.putString("variant_id", variantId);
            bundle.putString("variant_name", variantName);
            bundle.putString("app_id", appId);
            bundle.putString("app_name", appName);
            bundle.putString("topic", topic);
            bundle.putString("campaign_type", type);
            bundle.putString("display_when", displayWhen);
            bundle.putString("event_time", System.currentTimeMillis()+"");
            // The user id and device_id are set before the event is logged, so the event carries
            // them.
            if(FirebaseManager.mFirebaseAnalytics!=null){
                NLog.e("---------- mFirebaseAnalytics is not  null -------- nz_notification_receive");
                String firebaseUserId = NAZARASDK.FirebaseNSDK.getFirebaseUserId();
                FirebaseManager.mFirebaseAnalytics.setUserId(firebaseUserId);
                FirebaseManager.mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());
                NLog.e("^^^^^^^^^^^^^^^^^ Firebase UserID : "+firebaseUserId
                        +" -------- device_id : "+NAZARASDK.Util.getUserId());
            }else{
                NLog.e("---------- mFirebaseAnalytics is null -------- nz_notification_receive");
                // The lines below read the static field straight after this call, so they rely on
                // it having been set; if it is still null, the throw lands in the catch and no
                // event is logged.
                NAZARASDK.FirebaseNSDK.initFirebaseAnalytics();
                String firebaseUserId = NAZARASDK.FirebaseNSDK.getFirebaseUserId();
                FirebaseManager.mFirebaseAnalytics.setUserId(firebaseUserId);
                FirebaseManager.mFirebaseAnalytics.setUserProperty("device_id", NAZARASDK.Util.getUserId());
                NLog.e("^^^^^^^^^^^^^^^^^ Firebase UserID : "+firebaseUserId
                        +" -------- device_id : "+NAZARASDK.Util.getUserId());
            }
            // Logged through NAZARASDK under a fixed event name, with the bundle built above.
            NAZARASDK.FirebaseNSDK.logFirebaseEvent("nz_notification_receive", bundle);

        }catch(Throwable th){
            // The Throwable is only printed, so onMessageReceived carries on to sendFCMPush.
            th.printStackTrace();
        }
    }

}
