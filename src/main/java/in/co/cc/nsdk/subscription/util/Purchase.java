package in.co.cc.nsdk.subscription.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription purchase, read from the purchase data that the billing service signs. The email
 * is not in that data: the SDK sets the subscription server's one before posting the purchase, and
 * it is "" until then.
 */
public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final String token;
    private final boolean autoRenewing;
    private String emailId = "";

    /**
     * Missing fields do not throw; they take org.json's opt defaults (0 for the time, false for
     * renewal). Only text that is not a JSON object throws.
     */
    public Purchase(String purchaseData) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        orderId = data.optString("orderId");
        packageName = data.optString("packageName");
        // The store names the SKU productId.
        sku = data.optString("productId");
        purchaseTime = data.optLong("purchaseTime");
        token = data.optString("purchaseToken");
        autoRenewing = data.optBoolean("autoRenewing");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getEmailId() {
        return emailId;
    }

    /**
     * The email is set only through this setter; the constructor never reads it from purchase
     * data.
     */
    public void setmEmailId(String emailId) {
        this.emailId = emailId;
    }

    /**
     * Leaves the token out: the SDK keeps it out of its logs and events.
     */
    @Override
    public String toString() {
        // purchaseTime is printed raw, in the store's milliseconds.
        return "subscription " + sku + " (order " + orderId + ", " + packageName + ", bought at " + purchaseTime
                + (autoRenewing ? ", renews" : ", does not renew") + ")";
    }
}
