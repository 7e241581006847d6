/*
 * Turns an incoming campaign map into a stored in-app payload, schedules broadcasts to
 * InAppReceiver through AlarmManager, and shows a payload's HTML page in a WebView dialog.
 * showInAppCampaign must run first, because it sets the shared context, database helper and
 * working payload that showInAppNow, setAlarmManager and removeFromSqlite then use. A received
 * campaign is saved with a session time, which is its display moment plus ttl seconds. It also
 * gets an alarm that carries it to the receiver when that session ends, and a timed campaign gets
 * an alarm at its display time. isOnLaunch and setAlarmAfterSave later read the stored rows back
 * and keep only those whose session time has not yet passed.
 */
package in.co.cc.nsdk.fcm.inapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import in.co.cc.nsdk.fcm.inapp.receiver.InAppReceiver;
import in.co.cc.nsdk.fcm.payload.InAppPayload;
import in.co.cc.nsdk.utils.NLog;
import in.co.cc.nsdk.utils.ViewUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class responsible for all the methods and logics of InApp Campaign.
 */
public class InAppManager {

    /**
     * Created lazily by getInstance; showDialog checks it before doing anything.
     */
    private static InAppManager inAppInstance;
    /**
     * Replaced on every showInAppCampaign and isOnLaunch call; setAlarmAfterSave does nothing
     * while it is null.
     */
    private InAppSQliteOpenHelper sqLiteHelper;
    /**
     * Working payload filled by showInAppNow and returned by getInAppPayload, so it reflects the
     * last campaign received in this process.
     */
    private InAppPayload mPayload = null;
    /**
     * Set only in showInAppCampaign and read by both alarm-scheduling methods, so alarms can only
     * be scheduled after a campaign has arrived in this process.
     */
    private static Context mContext;
    private static String TAG = "InAppManager";
    /**
     * Static so the cancel listener in showDialog can reach it; each showDialog call overwrites it
     * with a new dialog.
     */
    public static Dialog dialog;

    /**
     * Returns the one shared manager, building it on the first call.
     */
    public static InAppManager getInstance() {
        if (inAppInstance == null) {
            inAppInstance = new InAppManager();
        }
        return inAppInstance;
    }

    /**
     * JSONObject.getString throws when displayWhen, advanced or type is missing; the catch below
     * swallows that and nothing is stored. The type value is read but only logged.
     */
    public void showInAppCampaign(Context context, Map<String, String> campaign) {

        try {
            NLog.v("****************** Entering InAppCamapign **********************");

            // These assignments must come before showInAppNow, which writes into mPayload and
            // saves through sqLiteHelper.
            mContext = context;
            sqLiteHelper = new InAppSQliteOpenHelper(mContext);

            JSONObject remoteMessage = new JSONObject(campaign);

            mPayload = new InAppPayload();

            String strDisplayWhen = remoteMessage.getString("displayWhen");
            String strIsAdvanced = remoteMessage.getString("advanced");
            String strType = remoteMessage.getString("type");

            Log.e(TAG, "strDisplayWhen: " + strDisplayWhen);
            Log.e(TAG, "strIsAdvanced: " + strIsAdvanced);
            Log.e(TAG, "strType: " + strType);

            // Only advanced campaigns shown "NOW" are handled
            if (strIsAdvanced.equalsIgnoreCase("true")) {
                // Both tests ignore case, so "TRUE" with "now" also passes.
                if (strDisplayWhen.equalsIgnoreCase("NOW")) {
                    showInAppNow(campaign);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     *
     * @param campaign the campaign data as a Map.
     *
     * Method to execute all the logics of Show Now Type inapp campaigns.
     */
    private void showInAppNow(Map<String, String> campaign) {

        // Each field is copied only if its key is present; an absent key leaves that field of
        // mPayload untouched.
        try {
            JSONObject payload = new JSONObject(campaign);
            if (payload.has("messageId")) {
                String msgId = payload.getString("messageId");
                mPayload.setMessageId(msgId);
            }
            if (payload.has("campaignId")) {
                String campId = payload.getString("campaignId");
                mPayload.setCampaignId(campId);
            }
            if (payload.has("messageFrequency")) {
                String msgFreq = payload.getString("messageFrequency");
                mPayload.setMsgFrequency(msgFreq);
            }
            if (payload.has("triggerOn")) {
                String triggerOn = payload.getString("triggerOn");
                mPayload.setTriggerOn(triggerOn);
            }
            if (payload.has("variantId")) {
                String vId = payload.getString("variantId");
                mPayload.setVariantId(vId);
            }
            if (payload.has("ttl")) {
                String ttl = payload.getString("ttl");
                mPayload.setTtl(ttl);
            }
            if (payload.has("appId")) {
                String app_id = payload.getString("appId");
                mPayload.setAppId(app_id);
            }
            if (payload.has("displayTime")) {
                String display_Time = payload.getString("displayTime");
                mPayload.setDisplayTime(display_Time);
            }
            if (payload.has("displayWhen")) {
                String display_when = payload.getString("displayWhen");
                mPayload.setDisplayWhen(display_when);
            }

            // Walks all entries, but only advancedAttributes is used, and its value must itself be
            // JSON text. A malformed value is caught here, so the payload is still saved, just
            // without an HTML URL.
            for (Map.Entry<String, String> entry : campaign.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                switch (key) {
                    case "decoration":
                        break;
                    case "advancedAttributes":
                        try {
                            JSONObject advAttr = new JSONObject(value);
                            if (advAttr.has("htm")) {
                                String html = advAttr.getString("htm");
                                mPayload.setHtmlUrl(html);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            // Must follow the copies above, because createSession reads displayWhen and ttl. A
            // missing or non-numeric ttl makes Integer.parseInt throw, and the outer catch then
            // skips saving altogether.
            mPayload.setSessionTime(createSession(mPayload));
            Date date = Calendar.getInstance().getTime();
            // Uses the device's default locale and time zone, at day precision only.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy");
            String format = simpleDateFormat.format(date);
            mPayload.setPayloadDate(format);
            mPayload.setIs_shown("false");
            Log.e("Payload Date", " : " + format);
            // The row is stored before any alarm is set, so it already exists when the receiver
            // fires.
            sqLiteHelper.savePayload(mPayload);
            if (mPayload.getDisplayWhen().equalsIgnoreCase("AT_DISPLAY_TIME")) {
                setAlarmOnReceived(mPayload);
            }
            // Runs for every saved payload, whatever its display mode, scheduling the expiry
            // broadcast at the session time.
            removeFromSqlite(mPayload);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public InAppPayload getInAppPayload() {
        return mPayload;
    }

    /**
     * Builds the dialog on the calling thread but posts show() to the UI thread. A null payload
     * falls back to a fixed page. The layout and the WebView id are looked up by name at runtime,
     * so a renamed resource makes findViewById return null and the WebView setup throw.
     */
    public void showDialog(final Activity activity,final InAppPayload payloadData) {
        Log.e(TAG, "********* Entering showDialog ******* 111111");
        String url;
        if(inAppInstance == null){
            Log.e(TAG, "inAppInstance is null... " );
            return;
        }
        Log.e(TAG, "inAppInstance is not null... " );
        if(payloadData != null) {
            url = payloadData.getHtmlUrl();
            Log.e(TAG, "HTML url: " + url );
        }
        else {
            url = "https://google.com";
        }
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(ViewUtil.getResId(activity, "inapp_webview_screen", "layout"));
        // The back key cancels the dialog, and the listener then dismisses it, but touches outside
        // the dialog do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        Log.e(TAG, "********* Entering showDialog ******* 2222222");
        WebView webView = (WebView)dialog.findViewById(ViewUtil.getResId(activity, "inapp_webView", "id"));
        // Scripts run in the page, but it cannot open popups or extra windows.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: !!!!! !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! 11111111111111111" );
                dialog.show();
            }
        });
    }

    /**
     * Schedules the display alarm only while the session end is still ahead of now. A mode other
     * than NOW or AT_DISPLAY_TIME leaves the start time at 0.
     */
    private void setAlarmOnReceived(InAppPayload payload) {

        Long startTimeInMillis = 0L;
        if (checkTTL(payload.getSessionTime())) {
            if (payload.getDisplayWhen().equalsIgnoreCase("NOW")) {
                startTimeInMillis = System.currentTimeMillis();
            } else if (payload.getDisplayWhen().equalsIgnoreCase("AT_DISPLAY_TIME")) {
                startTimeInMillis = getMiliseconds(payload, "dd/MM/yy hh:mm a");
            }
            setAlarmManager(payload, startTimeInMillis);
        }

    }

    /**
     * Reschedules the display alarm of every stored payload still within its session. It depends
     * on mContext, which only showInAppCampaign sets.
     */
    public void setAlarmAfterSave() {

        Long startTimeInMillis = 0L;
        if (sqLiteHelper != null && sqLiteHelper.getPayloads().size() > 0) {
            List<InAppPayload> mPayloads = sqLiteHelper.getPayloads();
            for (InAppPayload payload : mPayloads) {
                if (checkTTL(payload.getSessionTime())) {
                    if (payload.getDisplayWhen().equalsIgnoreCase("NOW")) {
                        startTimeInMillis = System.currentTimeMillis();
                    } else if (payload.getDisplayWhen().equalsIgnoreCase("AT_DISPLAY_TIME")) {
                        startTimeInMillis = getMiliseconds(payload, "dd/MM/yy hh:mm a");
                    }
                    setAlarmManager(payload, startTimeInMillis);
                }
            }
        }
    }

    /**
     * Example: a session time ending in 12345 gives request code 12345. Two payloads whose session
     * times share those digits get the same request code, so the later alarm replaces the earlier
     * one. Callers pass only live, non-zero sessions, which have enough digits for the substring.
     */
    private void setAlarmManager(InAppPayload payload, Long startTimeInMillis) {

        int requestCode;
        String sessionTimeString = String.valueOf(payload.getSessionTime());
        // Request code taken from the last five digits of the session time
        requestCode = Integer.parseInt(sessionTimeString.substring(sessionTimeString.length() - 5,
                sessionTimeString.length()));

        IntentFilter intentFilter = new IntentFilter();
        mContext.registerReceiver(new InAppReceiver(), intentFilter);

        // Explicit intent to InAppReceiver with action SetInApp and the payload parcelled under
        // "payload". With flags 0, an equal intent and request code return the existing
        // PendingIntent, and its extras are not replaced.
        Intent intent = new Intent(mContext, InAppReceiver.class);
        intent.setAction("SetInApp");
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Bundle extras = new Bundle();
        extras.putParcelable("payload", payload);
        intent.putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode,
                intent, 0);

        // From M, setExactAndAllowWhileIdle also fires in Doze. From KitKat, plain set became
        // inexact, so setExact keeps the exact time; older releases fire set at the exact time
        // anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTimeInMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTimeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTimeInMillis, pendingIntent);
        }
    }

    /**
     * Schedules rather than performs the removal: a deleteInApp broadcast to InAppReceiver at the
     * session time, when the ttl runs out.
     */
    private void removeFromSqlite(InAppPayload payload) {
        int requestCode;

        Log.e(TAG, "------------------------ Inside removeFromSqlite: " );

        String sessionTimeString = String.valueOf(payload.getSessionTime());

        Log.e(TAG, "------------------------ Inside removeFromSqlite: session :: "+sessionTimeString );

        // Request code taken from the last four digits of the session time
        requestCode = Integer.parseInt(sessionTimeString.substring(sessionTimeString.length() - 4,
                sessionTimeString.length()));

        // The action differs from SetInApp, so this PendingIntent never equals the display
        // alarm's, even when their request codes coincide. Another payload whose session time
        // shares the last four digits does replace it.
        Intent intent = new Intent(mContext, InAppReceiver.class);
        intent.setAction("deleteInApp");
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Bundle extras = new Bundle();
        extras.putParcelable("payload", payload);
        intent.putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode,
                intent, 0);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, payload.getSessionTime(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, payload.getSessionTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, payload.getSessionTime(), pendingIntent);
        }

    }

    /**
     * @param payload
     * @return session of the inapp in millisecond
     */
    public Long createSession(InAppPayload payload) {
        // Returns the session end in epoch milliseconds. NOW gives now plus ttl seconds times
        // 1000, so ttl "3600" ends one hour from now. AT_DISPLAY_TIME counts from today's display
        // time instead, and any other mode gives 0, which checkTTL treats as expired.
        Long session = new Long(0);
        if (payload.getDisplayWhen().equalsIgnoreCase("NOW")) {
            session = System.currentTimeMillis() + Integer.parseInt(payload.getTtl()) * 1000L;
        } else if (payload.getDisplayWhen().equalsIgnoreCase("AT_DISPLAY_TIME")) {
            session = getMiliseconds(payload, "dd/MM/yy hh:mm a") + Integer.parseInt(payload.getTtl()) * 1000L;
        }
        return session;
    }

    /**
     * @param payload
     * @param format  date pattern used to format and parse the display time
     * @return display time of today in milliseconds
     */
    public Long getMiliseconds(InAppPayload payload, String format) {
        // Expects "h:mm" text; without a colon the substring call throws. Example: "9:30" with no
        // meridian stored becomes 21:30:00 today, and as a side effect the payload's meridian is
        // set to PM.
        Long displayInMilliseconds = 0L;
        Calendar calendar = Calendar.getInstance();
        String time = payload.getDisplayTime().trim();
        int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
        int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.length()));

        // HOUR counts 0-11, so 12 is 0 ("12:30" PM is 12:30 today, not 00:30 tomorrow).
        calendar.set(Calendar.HOUR, hour % 12);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        if (payload.getDisplayMeridian() == null)
            payload.setDisplayMeridian("PM");

        if (payload.getDisplayMeridian().equalsIgnoreCase("AM"))
            calendar.set(Calendar.AM_PM, Calendar.AM);
        else
            calendar.set(Calendar.AM_PM, Calendar.PM);

        // Formatted in English, the locale it is parsed in, whatever the device's language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);

        // The format-and-parse round trip keeps only what the pattern prints, so with "dd/MM/yy
        // hh:mm a" the milliseconds left over from Calendar.getInstance are dropped. A parse
        // failure returns 0.
        String formattedDate = simpleDateFormat.format(calendar.getTime());

        try {
            displayInMilliseconds = new SimpleDateFormat(format, Locale.ENGLISH).parse(formattedDate).getTime();
        } catch (ParseException e) {
            displayInMilliseconds = 0L;
            e.printStackTrace();
        }

        return displayInMilliseconds;
    }

    /**
     * Live means a non-zero session time that has not yet passed; a session time equal to now
     * still counts as live.
     */
    private boolean checkTTL(Long sessionTime) {

        boolean isLive = false;

        if (sessionTime != 0L) {
            if (sessionTime.compareTo(System.currentTimeMillis()) >= 0) {
                isLive = true;
            }
        }

        Log.e(TAG, "checkTTL: for -Now- is : " + isLive);

        return isLive;

    }

    /**
     * Live means the display time has arrived and the session has not ended. Example: a display
     * time of 10:00 AM with ttl 7200 gives a session ending at 12:00. At 11:00 both tests hold; at
     * 12:01 the session test fails.
     */
    private boolean checkTTL(Long displayTimeInMillis, Long sessionTime) {

        boolean isLive = false;

        if (sessionTime != 0L) {
            if (sessionTime.compareTo(System.currentTimeMillis()) >= 0
                    && displayTimeInMillis.compareTo(System.currentTimeMillis()) <= 0) {
                isLive = true;
            }

        }

        Log.e(TAG, "checkTTL: for -Display At- is : " + isLive);

        return isLive;

    }

    /**
     * Collects the stored ON_APP_LAUNCH payloads that may be shown now. The display time is
     * recomputed for the current day, while the stored session end was fixed when the payload was
     * received. This call also replaces the shared helper with one built on the given context.
     */
    public List<InAppPayload> isOnLaunch(Context context) {

        Log.e(TAG, "isOnLaunch: Execute");

        sqLiteHelper = new InAppSQliteOpenHelper(context);

        List<InAppPayload> inAppPayloads;
        inAppPayloads = new ArrayList<>();

        List<InAppPayload> payloads = sqLiteHelper.getPayloads();
        for (InAppPayload payload : payloads) {
            if (payload.getTriggerOn().equalsIgnoreCase("ON_APP_LAUNCH")) {
                if (payload.getDisplayWhen().equalsIgnoreCase("NOW")) {
                    if (checkTTL(payload.getSessionTime())) {
                        inAppPayloads.add(payload);
                        Log.e(TAG, "isOnLaunch: found --Now-- Payload");
                    }
                } else if (payload.getDisplayWhen().equalsIgnoreCase("AT_DISPLAY_TIME")) {
                    Long displayInMillis = getMiliseconds(payload, "dd/MM/yy hh:mm a");
                    if (checkTTL(displayInMillis, payload.getSessionTime())) {
                        inAppPayloads.add(payload);
                        Log.e(TAG, "isOnLaunch: found --Display At time-- Payload");
                    }
                }
            }
        }
        return inAppPayloads;
    }

    /**
     * Returns the current time cut to the pattern's precision in the default locale; "dd/MM/yy"
     * gives today at midnight. On a parse failure the unrounded current time is returned.
     */
    public static Date getCurrentDay(String format) {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        String formattedDate = simpleDateFormat.format(date);
        Log.e(TAG, "getCurrentDay: String " + formattedDate);
        Date parsedDate = new Date();
        try {
            parsedDate = new SimpleDateFormat(format).parse(formattedDate);
            Log.e(TAG, "getCurrentDay: Date " + parsedDate.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Parses the dd/MM/yy form that showInAppNow writes as the payload date; null or unparsable
     * text gives null.
     */
    public static Date stringToDate(String date) {
        Date convertedDate = null;
        if (date == null) {
            return null;
        }
        try {
            DateFormat sdf = new SimpleDateFormat("dd/MM/yy");
            convertedDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

}
