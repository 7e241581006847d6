/*
 * Handles the in-app campaign alarms; the campaign arrives as a parcelable InAppPayload in the
 * "payload" extra. Showing depends on NAZARASDK.mActivity, so a show alarm that fires before any
 * activity has set it is only logged.
 */
package in.co.cc.nsdk.fcm.inapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.fcm.inapp.InAppManager;
import in.co.cc.nsdk.fcm.inapp.InAppSQliteOpenHelper;
import in.co.cc.nsdk.fcm.payload.InAppPayload;

/**
 * Receives InAppManager's alarms: "SetInApp" shows the campaign's web dialog on the current
 * activity, "deleteInApp" (at the end of its TTL) deletes the campaign's row.
 */
public class InAppReceiver extends BroadcastReceiver {
    private static final String TAG = "InAppReceiver";

    public InAppReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            InAppPayload payload = intent.getParcelableExtra("payload");
            if ("SetInApp".equals(intent.getAction())) {
                // The dialog goes on whichever activity NAZARASDK last stored, not on the
                // receiver's context.
                if (NAZARASDK.mActivity != null) {
                    InAppManager.getInstance().showDialog(NAZARASDK.mActivity, payload);
                } else {
                    Log.e(TAG, "No current activity to show the in-app campaign on");
                }
            } else if ("deleteInApp".equals(intent.getAction())) {
                // Deletes the campaign by message id; the log records how many rows went.
                int rows = new InAppSQliteOpenHelper(context).deletePayload(payload.getMessageId());
                Log.e(TAG, "Deleted in-app campaign " + payload.getMessageId() + " rows: " + rows);
            }
        } catch (Throwable t) {
            // Any throwable, such as from a null payload on the delete branch, is printed and
            // swallowed, so onReceive never ends with an exception.
            t.printStackTrace();
        }
    }
}
