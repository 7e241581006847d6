/*
 * Receives a broadcast and only logs that it arrived; it keeps no state and starts no other work.
 */
package com.nordedex.mopub.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordedex.mopub.utils.NSDKUtils;

public class DestroyEventReceiver extends BroadcastReceiver {

    public DestroyEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NSDKUtils.log("e", "DestroyEventReceiver onReceive");
    }
}
