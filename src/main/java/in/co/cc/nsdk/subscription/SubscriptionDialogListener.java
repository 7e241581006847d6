package in.co.cc.nsdk.subscription;

/**
 * Told how the subscribe dialog ended.
 */
public interface SubscriptionDialogListener {
    /**
     * Both callbacks carry a message describing how the dialog ended.
     */
    void onSuccess(String message);

    void onError(String message);
}
