/* Stand-in for Firebase's FirebaseInstanceIdService (not served by any registry): a plain Service
 * (onBind returns null) whose onTokenRefresh a subclass overrides; a run calls it as the host would. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
