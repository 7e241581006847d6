package in.co.cc.nsdk.fcm.payload;

/**
 * Constants shared by the SDK.
 */
public class AppConstants {

    // Keys of the INTENT_IDENTIFIER bundle that a push notification's intents carry
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String DEEP_LINK = "DEEP_LINK";
    /**
     * This is the image index that a button or frame asks for, and it may lie one past either end.
     */
    public static final String INDEX = "INDEX";

    public static class NSDK_FEATURES {
        public static final String NSDK_VERSION = "1.0.0";
    }
}
