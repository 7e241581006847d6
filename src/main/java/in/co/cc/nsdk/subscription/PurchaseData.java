/*
 * A plain holder. Its public fields start at the Java defaults (null, 0, false) until whoever
 * builds it sets them directly.
 */
package in.co.cc.nsdk.subscription;

/**
 * One subscription as the subscription server reports it.
 */
public class PurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public long expiryTime;
    public PurchaseState purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;
    public String userEmail;
}
