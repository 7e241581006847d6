/*
 * Parses one listing JSON into its SKU and price, and keeps the raw text so toString can show the
 * whole listing.
 */
package in.co.cc.nsdk.subscription.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription's store listing, as the billing service sends it.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String json;

    /**
     * optString gives an empty string for a missing key, so only malformed JSON throws; a listing
     * without productId gets an empty SKU.
     */
    public SkuDetails(String listing) throws JSONException {
        json = listing;
        JSONObject data = new JSONObject(listing);
        sku = data.optString("productId");
        price = data.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "listing " + json;
    }
}
