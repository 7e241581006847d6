/*
 * Keeps in-app payloads in a single SQLite table so they outlive the process. savePayload writes
 * an InAppPayload as a row, getPayload and getPayloads rebuild payloads from rows, and
 * updatePayload and deletePayload select rows by message_id. Every column except the autoincrement
 * id is TEXT, so the session time goes in as a number and comes back as a string that is parsed to
 * a long. Nothing makes message_id unique, so an update or delete touches every row sharing it.
 */
package in.co.cc.nsdk.fcm.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import in.co.cc.nsdk.fcm.payload.InAppPayload;
import in.co.cc.nsdk.utils.NLog;

import java.util.ArrayList;
import java.util.List;

public class InAppSQliteOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop the table, losing every saved payload.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "nsdkDB";

    // Payloads table name
    private static final String TABLE_PAYLOAD = "payloads";

    // Payloads Table Columns names
    public static final String KEY_ID = "id";
    /**
     * Public so callers can key the ContentValues they pass to updatePayload.
     */
    public static final String MESSAGE_ID = "message_id";
    public static final String TIME_TO_LIVE = "ttl";
    public static final String DISPLAY_WHEN = "display_when";
    /**
     * Holds the payload's display time text, such as "9:30", not a full date-time; savePayload
     * fills it from getDisplayTime.
     */
    public static final String START_TIME = "start_time";
    public static final String DISPLAY_HTML = "htm";//url
    public static final String SEND_TYPE = "send_type";
    public static final String TRIGGER_WHEN = "trigger_when";
    public static final String MESSAGE_FREQUENCY = "message_frequency";
    /**
     * Session end in epoch milliseconds, stored as text.
     */
    public static final String SESSION_TIME = "session_time";
    public static final String PAYLOAD_DATE = "payload_date";
    public static final String START_DATE = "start_date";
    /**
     * Text flag rather than a boolean; showInAppNow stores "false" here.
     */
    public static final String IS_SHOWN = "is_shown";
    private Context mContext;
    private static String TAG = "SQliteopenHelper";

    public InAppSQliteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs once, when the database file is first created. The column names must match those
        // used by the read and write methods below.
        String CREATE_PAYLOADS_TABLE = "CREATE TABLE " + TABLE_PAYLOAD + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEND_TYPE + " TEXT,"
                + MESSAGE_ID + " TEXT," + DISPLAY_WHEN + " TEXT," + START_TIME + " TEXT," + START_DATE + " TEXT,"
                + TIME_TO_LIVE + " TEXT," + TRIGGER_WHEN + " TEXT," + MESSAGE_FREQUENCY + " TEXT," + DISPLAY_HTML + " TEXT," + SESSION_TIME + " TEXT,"
                + PAYLOAD_DATE + " TEXT," + IS_SHOWN + " TEXT"
                + ")";
        Log.e("table query", CREATE_PAYLOADS_TABLE);
        sqLiteDatabase.execSQL(CREATE_PAYLOADS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drop older table if existed, and create it again
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PAYLOAD);
        onCreate(sqLiteDatabase);
    }

    /**
     * Columns not put here (send_type, start_date) stay NULL, and id is generated. insert returns
     * -1 on failure, which is only logged. The connection is closed after each insert.
     */
    public void savePayload(InAppPayload payload) {
        Log.e(TAG, "savePayload: Called");
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DISPLAY_WHEN, payload.getDisplayWhen());
        values.put(START_TIME, payload.getDisplayTime());
        values.put(MESSAGE_ID, payload.getMessageId());
        values.put(TIME_TO_LIVE, payload.getTtl());
        Log.e("trigger", "savePayload: " + payload.getTriggerOn());
        values.put(TRIGGER_WHEN, payload.getTriggerOn());
        values.put(MESSAGE_FREQUENCY, payload.getMsgFrequency());
        values.put(SESSION_TIME, payload.getSessionTime());
        values.put(DISPLAY_HTML, payload.getHtmlUrl());
        values.put(PAYLOAD_DATE, payload.getPayloadDate());
        values.put(IS_SHOWN, payload.getIs_shown());

        // Inserting Row
        Long id = db.insert(TABLE_PAYLOAD, null, values);
        Log.e(TAG, "saved payload :saved on " + id);
        db.close(); // Closing database connection

    }

    /**
     * messageIdArgs must hold exactly one value for the single placeholder; every row with that
     * message id is changed.
     */
    public void updatePayload(ContentValues contentValues, String[] messageIdArgs) {
        Log.e(TAG, "savePayload: Called");
        SQLiteDatabase db = this.getWritableDatabase();
        int updatedRows = db.update(TABLE_PAYLOAD, contentValues, "message_id=?", messageIdArgs);
        Log.e(TAG, "Update payload :Updated " + updatedRows + "Records");
        db.close();
    }

    /**
     * Returns the first row the query yields, or null when the table is empty.
     */
    public InAppPayload getPayload() {

        Log.e(TAG, "getPayload: Called");
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_PAYLOAD, null, null, null, null, null, null, null);
        // No row, no payload
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        InAppPayload inAppPayload = new InAppPayload();
        //Get the payload from the first row
        inAppPayload.setKeyId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        inAppPayload.setMessageId(cursor.getString(cursor.getColumnIndex(MESSAGE_ID)));
        inAppPayload.setDisplayWhen(cursor.getString(cursor.getColumnIndex(DISPLAY_WHEN)));
        inAppPayload.setDisplayTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
        inAppPayload.setTtl(cursor.getString(cursor.getColumnIndex(TIME_TO_LIVE)));
        inAppPayload.setTriggerOn(cursor.getString(cursor.getColumnIndex(TRIGGER_WHEN)));
        inAppPayload.setMsgFrequency(cursor.getString(cursor.getColumnIndex(MESSAGE_FREQUENCY)));
        inAppPayload.setHtmlUrl(cursor.getString(cursor.getColumnIndex(DISPLAY_HTML)));
        String value = cursor.getString(cursor.getColumnIndex(SESSION_TIME));
        // Long.parseLong throws on a null or non-numeric session_time, and nothing here catches
        // it.
        inAppPayload.setSessionTime(Long.parseLong(value));
        inAppPayload.setPayloadDate(cursor.getString(cursor.getColumnIndex(PAYLOAD_DATE)));
        inAppPayload.setIs_shown(cursor.getString(cursor.getColumnIndex(IS_SHOWN)));
        cursor.close();

        return inAppPayload;
    }

    /**
     * Reads every row in the order the query returns them; an empty table gives an empty list, not
     * null.
     */
    public List<InAppPayload> getPayloads() {

        Log.e(TAG, "getPayloads: called");
        List<InAppPayload> payloads = new ArrayList<>();

        //Select all payloads query
        String selectQuery = "SELECT  * FROM " + TABLE_PAYLOAD;

        SQLiteDatabase db = this.getWritableDatabase();

        //Cursor points to a location in your results
        Cursor cursor = db.rawQuery(selectQuery, null);

        //Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                InAppPayload inAppPayload = new InAppPayload();
                inAppPayload.setKeyId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                inAppPayload.setMessageId(cursor.getString(cursor.getColumnIndex(MESSAGE_ID)));
                inAppPayload.setDisplayWhen(cursor.getString(cursor.getColumnIndex(DISPLAY_WHEN)));
                inAppPayload.setDisplayTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                inAppPayload.setTtl(cursor.getString(cursor.getColumnIndex(TIME_TO_LIVE)));
                inAppPayload.setTriggerOn(cursor.getString(cursor.getColumnIndex(TRIGGER_WHEN)));
                inAppPayload.setMsgFrequency(cursor.getString(cursor.getColumnIndex(MESSAGE_FREQUENCY)));
                inAppPayload.setHtmlUrl(cursor.getString(cursor.getColumnIndex(DISPLAY_HTML)));
                String value = cursor.getString(cursor.getColumnIndex(SESSION_TIME));
                // A single row with a null or non-numeric session_time throws here and aborts the
                // whole list.
                inAppPayload.setSessionTime(Long.parseLong(value));
                inAppPayload.setPayloadDate(cursor.getString(cursor.getColumnIndex(PAYLOAD_DATE)));
                inAppPayload.setIs_shown(cursor.getString(cursor.getColumnIndex(IS_SHOWN)));

                payloads.add(inAppPayload);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payloads;
    }


    /**
     * Returns how many rows matched the message id, or 0 when the database is unavailable or the
     * delete throws.
     */
    public int deletePayload(String messageId) {
        Log.e(TAG, "deletePayload: called");
        SQLiteDatabase database = this.getWritableDatabase();
        if (database == null) {
            return 0;
        }
        try {
            return database.delete(TABLE_PAYLOAD, MESSAGE_ID + "=?", new String[]{messageId});
        } catch (Throwable e) {
            e.printStackTrace();
            NLog.e("SdkSQLiteHelper :: unable to delete entry " + messageId);
        }
        return 0;
    }

}
