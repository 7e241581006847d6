/*
 * Rebuilds a scheduled push on the IntentService's worker thread. The payload string is turned
 * back into a flat string map, the shape that NAZARASDK.FirebaseNSDK.sendFCMPush serialized, and
 * passed to CarouselNotification.show.
 */
package in.co.cc.nsdk.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import in.co.cc.nsdk.fcm.payload.CarouselNotification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Started by AlarmManagerBroadcastReceiver: shows a scheduled push, whose payload is the JSON
 * string of a push's data map, under the given notification id.
 */
public class SchedulePushService extends IntentService {
    private static final String TAG = "SchedulePushService";

    public SchedulePushService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            JSONObject payload = new JSONObject(intent.getStringExtra("SCHEDULE_NOTIFICATION_PAYLOAD"));
            Map<String, String> data = new HashMap<String, String>();
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values, such as numbers and booleans, into their
                // text.
                data.put(key, payload.getString(key));
            }
            // A missing id extra gives 0. Any failure to parse or show, including a missing
            // payload extra, is logged and the push is dropped.
            CarouselNotification.show(this, intent.getIntExtra("SCHEDULE_NOTIFICATION_ID", 0), data);
        } catch (Exception e) {
            Log.e(TAG, "Scheduled push not shown: " + e);
        }
    }
}
