/*
 * Keeps two maps keyed by SKU. Package code fills them while a query reads the store, and callers
 * read them through the public getters.
 */
package in.co.cc.nsdk.subscription.util;

import java.util.HashMap;
import java.util.Map;

/**
 * An inventory query's findings: the listings and the owned purchases, each under its SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> listings = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return listings.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return owned.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return owned.get(sku);
    }

    /**
     * A second listing or purchase with the same SKU replaces the earlier one. The getters return
     * null for any SKU that was never added.
     */
    void addSkuDetails(SkuDetails listing) {
        listings.put(listing.getSku(), listing);
    }

    void addPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }
}
