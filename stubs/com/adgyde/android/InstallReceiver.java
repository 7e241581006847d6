/* Stand-in for the AdGyde SDK's InstallReceiver (not served by any registry): a BroadcastReceiver that
 * keeps the "referrer" extra of every intent it receives (intents without one are ignored). */
package com.adgyde.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstallReceiver extends BroadcastReceiver {

    /** The referrers received, in order. */
    public static final List<String> REFERRERS = new CopyOnWriteArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) REFERRERS.add(referrer);
    }
}
