package in.co.cc.nsdk.fcm;

/**
 * Told each new FCM registration token (set through NAZARASDK.FirebaseNSDK.initFirebasePush).
 */
public interface FCMTokenObserver {

    /**
     * initFirebasePush calls it at once when Firebase already has a token; until then the SDK's
     * default listener only stores the token.
     */
    void onFCMTokenRefreshed(String token);
}
