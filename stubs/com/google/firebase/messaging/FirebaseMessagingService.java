/* Stand-in for Firebase's FirebaseMessagingService (not served by any registry): a plain Service
 * (onBind returns null) whose callbacks a subclass overrides; a run delivers messages as the host would,
 * e.g. onMessageReceived(new RemoteMessage(map)). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
