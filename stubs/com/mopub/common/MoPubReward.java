/* Stand-in for the MoPub SDK's MoPubReward (not served by any registry): a successful reward with a
 * label and an amount. */
package com.mopub.common;

public class MoPubReward {

    private final boolean success;
    private final String label;
    private final int amount;

    private MoPubReward(boolean success, String label, int amount) {
        this.success = success;
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }

    @Override
    public String toString() {
        return "MoPubReward{success=" + success + ", label=" + label + ", amount=" + amount + "}";
    }
}
