package in.co.cc.nsdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import in.co.cc.nsdk.AdGydeManager;
import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.acquisition.InstallTrackListener;

import java.util.HashMap;

/**
 * Receives the Play Store's install referrer: keeps its UTM parameters, hands the intent on to
 * AdGyde, logs the install_referrer event and tells the acquisition listener.
 */
public class ManageInstallReceiver extends BroadcastReceiver {

    private static final String TAG = "ManageInstallReceiver";
    private static final String PREFS = "NSDK_UTM";
    public static final String REFERRER = "referrer";

    /**
     * The system creates its own receiver for each broadcast; this shared instance serves
     * getUTMData callers.
     */
    private static ManageInstallReceiver sInstance;

    public static ManageInstallReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new ManageInstallReceiver();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(REFERRER);
        Log.e(TAG, "install referrer " + referrer);
        // Nothing is stored, forwarded or reported without a referrer.
        if (referrer == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // The whole referrer is kept under "referrer" too; a parameter of the same name would
        // overwrite it.
        params.put(REFERRER, referrer);
        // The referrer is a query string such as "utm_source=abcd1234&utm_medium=cpc".
        for (String pair : Uri.decode(referrer).split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs without a key, such as "=x" or a bare word; a repeated key keeps
            // its last value.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (String key : params.keySet()) {
            editor.putString(key, params.get(key));
        }
        // Written asynchronously; values from an earlier referrer stay unless overwritten.
        editor.apply();

        AdGydeManager.getInstance().installTracking(context, intent);
        NAZARASDK.Analytics.TDLogEvent("install_referrer", params);

        InstallTrackListener listener = NAZARASDK.Acquisition.NordedexInstallTacking.getListener();
        if (listener != null) {
            listener.onInstallReceive();
        }
    }

    /**
     * A stored UTM value (or "referrer" for the whole referrer), null when absent.
     */
    public String getUTMData(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
