/* Stand-in for Google Play's in-app billing service (API 3), which the Play Store app serves for the
 * intent action com.android.vending.billing.InAppBillingService.BIND in package com.android.vending.
 * It answers unpaid: billing and subscriptions supported, no purchases owned, SKU details only for
 * the SKUs given to setSkuPrices (none by default), and a buy flow that ends without a purchase
 * (RESULT_CANCELED, BILLING_RESPONSE_RESULT_USER_CANCELED). Only a test's own givePurchase call puts
 * a subscription purchase in place: it is then owned, and the buy flow for its SKU ends with it
 * (RESULT_OK, its data and signature).
 * A run binds it the way the host would: it creates this service, takes onBind's binder and
 * registers it for the BIND intent with the host (under Robolectric: a resolve entry for the intent
 * in the package manager and the binder with ShadowApplication). The buy flow's intent is what the
 * Play purchase screen returns: a run delivers it as the result data of the request, with
 * resultCode(flow) as the result code. */
package com.nordedex.stubs.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    /** SKU -> {purchase data JSON, base64 signature}. */
    private static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();
    private static final Map<String, String> skuPrices = new HashMap<String, String>();

    /** The store now holds this subscription purchase for sku, signed as given. */
    public static synchronized void givePurchase(String sku, String purchaseJson, String signature) {
        purchases.put(sku, new String[]{purchaseJson, signature});
    }

    /** The SKUs the store lists, with their display prices (e.g. "99.00"). */
    public static synchronized void setSkuPrices(Map<String, String> prices) {
        skuPrices.clear();
        skuPrices.putAll(prices);
    }

    public static synchronized void reset() {
        purchases.clear();
        skuPrices.clear();
    }

    /** The result code the purchase screen ends with for this buy flow intent. */
    public static int resultCode(Intent flow) {
        return flow.hasExtra("INAPP_PURCHASE_DATA") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            // apiVersion and type are ignored here, so every version gets OK. The Play service
            // answers BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE for a version it does not
            // support.
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return OK;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                synchronized (BillingServiceStandIn.class) {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        if (skuPrices.containsKey(sku)) {
                            Map<String, String> d = new HashMap<String, String>();
                            d.put("productId", sku);
                            d.put("type", type);
                            d.put("price", skuPrices.get(sku));
                            details.add(new JSONObject(d).toString());
                        }
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", OK);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent flow = new Intent().setPackage("com.android.vending");
                synchronized (BillingServiceStandIn.class) {
                    // A subscription already owned still gets a buy flow that ends with its
                    // purchase. The Play service instead answers
                    // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED and gives no BUY_INTENT.
                    String[] p = "subs".equals(type) ? purchases.get(sku) : null;
                    if (p != null) {
                        flow.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", p[0]).putExtra("INAPP_DATA_SIGNATURE", p[1]);
                    } else {
                        flow.putExtra("RESPONSE_CODE", USER_CANCELED);
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", OK);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, flow, PendingIntent.FLAG_UPDATE_CURRENT));
                return b;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (BillingServiceStandIn.class) {
                    if ("subs".equals(type)) {
                        for (Map.Entry<String, String[]> e : purchases.entrySet()) {
                            skus.add(e.getKey());
                            data.add(e.getValue()[0]);
                            signatures.add(e.getValue()[1]);
                        }
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", OK);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }
        };
    }
}
