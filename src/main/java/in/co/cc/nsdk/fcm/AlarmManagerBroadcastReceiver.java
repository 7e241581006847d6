/*
 * Schedules Android alarms and, when one fires, hands its notification id and payload on to
 * SchedulePushService. setOnetimeTimer builds a broadcast intent that targets this receiver and
 * carries the id and payload as extras. It wraps the intent in a PendingIntent and sets an exact
 * wake-up alarm at the current time plus the delay. onReceive then copies the same two extras into
 * a service intent. SetAlarm and CancelAlarm manage a separate repeating alarm that uses request
 * code 0.
 */
package in.co.cc.nsdk.fcm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.nordedex.mopub.utils.GeneralUtil;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    private String TAG = AlarmManagerBroadcastReceiver.class.getSimpleName();

    public static final String ONE_TIME = "onetime";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Alarm Recieved! ............ YAAAY");

        // Notification Stuff
        int notificationID = intent.getExtras().getInt("SCHEDULE_NOTIFICATION_ID", 0);
        String payload = intent.getExtras().getString("SCHEDULE_NOTIFICATION_PAYLOAD", "");

        // The extra keys match those written in setOnetimeTimer, so the service sees the values
        // that were scheduled.
        Intent scheduleServiceIntent = new Intent(context, SchedulePushService.class);
        scheduleServiceIntent.putExtra("SCHEDULE_NOTIFICATION_ID", notificationID);
        scheduleServiceIntent.putExtra("SCHEDULE_NOTIFICATION_PAYLOAD", payload);
        context.startService(scheduleServiceIntent);
    }

    public void SetAlarm(Context context) {
        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.FALSE);
        // Request code 0 and flags 0 here must match CancelAlarm's PendingIntent, or cancel would
        // not find this alarm; extras are ignored when intents are matched.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        //Repeating on every 5 seconds
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),5000L, pi);
    }

    public void CancelAlarm(Context context)
    {
        // Rebuilds the same component and request code as SetAlarm so cancel matches the
        // registered PendingIntent.
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Set Onetime Timer for listener work
     *
     * @param context
     * @param timeToSetAlarm delay in milliseconds from now
     * @param notificationId id the scheduled push is shown under
     * @param payload the push's data as a JSON string
     */
    public void setOnetimeTimer(Context context, long timeToSetAlarm, int notificationId, String payload) {
        System.out.println("timeToSetAlarm in milliseconds = [" + timeToSetAlarm + "]");
        // Integer division truncates, so 150000 ms logs as 2 minutes; the value is only printed.
        long timeLeftInMinutes = timeToSetAlarm/60000;
        System.out.println("time left in minutes = [" + timeLeftInMinutes + "]");

        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.TRUE);
        intent.putExtra("SCHEDULE_NOTIFICATION_ID", notificationId);
        intent.putExtra("SCHEDULE_NOTIFICATION_PAYLOAD", payload);
        // Each call gets a request code from GeneralUtil.randomNumber(), and differing codes keep
        // PendingIntents, with their own extras, apart from one another.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(context,
                GeneralUtil.randomNumber(),intent,0);
        // The alarm uses absolute wall-clock time, so a delay of 60000 at time T fires at T +
        // 60000.
        long timeAlarmShouldFire = System.currentTimeMillis() + timeToSetAlarm;
        setExactAlarm(am, timeAlarmShouldFire, pendingIntent);
    }

    @SuppressLint("NewApi")
    private void setExactAlarm(AlarmManager am, long timeAlarmShouldFire, PendingIntent pendingIntent) {
        // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze; APIs 19–22 need
        // setExact; below 19, set is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Ensure exact worker
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,timeAlarmShouldFire,pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP,timeAlarmShouldFire,pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP,timeAlarmShouldFire,pendingIntent);
        }
    }

}
