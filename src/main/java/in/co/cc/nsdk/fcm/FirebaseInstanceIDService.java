/*
 * Reacts to FCM registration token refreshes: a non-null token is stored in the SDK, passed to the
 * registered token listener and followed by a subscription to the "everyone-android" topic.
 */
package in.co.cc.nsdk.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import in.co.cc.nsdk.NAZARASDK;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.v(TAG, "Refreshed token: " + refreshedToken);
        Log.e(TAG, "******************************** Entering onTokenRefresh() *********************************");

        // All three steps share one try, so if storing the token or the listener call throws, the
        // topic subscription is skipped and the exception is only printed.
        if(refreshedToken != null){
            try {
                NAZARASDK.FirebaseNSDK.setFCMTokenId(refreshedToken);

                NAZARASDK.FirebaseNSDK.getFCMTokenListener().onFCMTokenRefreshed(refreshedToken);

                Log.e(TAG, "************* Successfully subscribed to Topic *********************");

                FirebaseMessaging.getInstance().subscribeToTopic("everyone-android");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void sendRegistrationToServer(String token) {
        Log.e(TAG, "^^^^^^^^^^^^^^^^^^ Entering sendRegistrationToServer() ^^^^^^^^^^^^^^^^^^^^^^^");

        if (token == null || token.length() <= 0) {
            Log.e(TAG, "--------- FCM token null --------------- ");
        }
    }
}
