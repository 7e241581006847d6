package in.co.cc.nsdk.subscription;

/**
 * Told whether the user holds the subscription once billing setup and the server check are done.
 */
public interface InitSubscriptionObserver {
    /**
     * Called when the user holds the subscription.
     */
    void onSuccess();

    /**
     * Called when the user does not hold it.
     */
    void onFailure();
}
