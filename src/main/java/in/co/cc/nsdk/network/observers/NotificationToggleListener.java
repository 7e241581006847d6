package in.co.cc.nsdk.network.observers;

/**
 * Told the result of the gateway's notification toggle: whether the call succeeded, whether
 * notifications are now enabled, and the error message on failure.
 */
public interface NotificationToggleListener {

    /**
     * isEnable is the notification state after the call; message explains a failure.
     */
    void onNotificationToggle(boolean isSuccess, boolean isEnable, String message);
}
