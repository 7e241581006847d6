package in.co.cc.nsdk.subscription.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app billing purchase, read from the purchase data JSON the billing service signed. The
 * email is not part of that data: the SDK attaches the subscription server's email before posting
 * the purchase, and it stays "" otherwise.
 */
public class Purchase {
    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private String mToken;
    private boolean mIsAutoRenewing;
    private String mEmailId = "";

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    public String getEmailId() {
        return mEmailId;
    }

    public void setmEmailId(String emailId) {
        mEmailId = emailId;
    }

    /**
     * Without the token, which the SDK keeps out of its logs and events.
     */
    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):{orderId:" + mOrderId + ", packageName:" + mPackageName
                + ", productId:" + mSku + ", purchaseTime:" + mPurchaseTime + ", autoRenewing:" + mIsAutoRenewing + "}";
    }
}
