package in.co.cc.nsdk.subscription;

/**
 * Receives the subscription server's message for a check ("Success", "Subscription not Found", ...)
 * or "Failure" when the feature is off; purchaseData is null on "Failure" and on a network error.
 */
public interface CheckSubscriptionCallback {
    /**
     * Compare checkResponse with the server's wording, and check purchaseData for null first.
     */
    void onResponse(String checkResponse, PurchaseData purchaseData);
}
