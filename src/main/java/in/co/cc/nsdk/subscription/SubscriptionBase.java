/*
 * Holds one process-wide in-app billing helper for a single subscription id and drives the
 * subscription flow around it. initGoogleSubscription must follow getInstance: it builds the
 * IabHelper, and setup starts it. Setup then asks GoogleSubscription.init whether the user is
 * subscribed and, if not, queries the Play inventory. A purchase found there is posted to the
 * server through AddUserDetailsSubscription, whose reply decides between the observer's onSuccess
 * and onFailure. subscribe launches the purchase flow for the current id, and getSkuPrice reuses
 * the same inventory query to report the price.
 */
package in.co.cc.nsdk.subscription;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.subscription.util.IabHelper;
import in.co.cc.nsdk.subscription.util.IabResult;
import in.co.cc.nsdk.subscription.util.Inventory;
import in.co.cc.nsdk.subscription.util.Purchase;
import in.co.cc.nsdk.subscription.util.SkuDetails;

import java.util.ArrayList;

public class SubscriptionBase {
    
    /**
     * Request code handed to launchSubscriptionPurchaseFlow for every purchase started here.
     */
    public static final int REQUEST_CODE_DEVICE_ID = 5485;
    public static final int REQUEST_CODE_EMAIL_ID = 3444;
    /**
     * GOOGLE SUBSCRIPTION API methods ...
     */
    private static SubscriptionBase sInstance;
    /**
     * Static, and set only by the first getInstance call, so it stays the first activity passed
     * in.
     */
    private static Activity mContext;
    private static String TAG = "SubscriptionBase";
    private IabHelper iabHelper;
    /**
     * Default key, replaced by the key given to initGoogleSubscription; getIabHelper uses
     * whichever key is current when it recreates the helper.
     */
    private static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp+XSkg6GDie+a6RLxpZ29Ky8dqFnMLcEnrVGv+01NWW1NIiLsTNJEkU7/4so789GM38Mx1diQdoGBsa9cWiIOxOGL/9GfszDvd0cfliOizDahHJ8tSLSDNMmOxVqv5jL04nxapbwUBMA1Dcc/BwvjmuPCo0GgO3vXwLEUTFqGpusAquGydOz17FfiqVqxSWG8TE3tXahl3p4j6Bwyy3s3rCv4x/eMGp6n8SHNRg9gvv1ZROHhAGraXymR6xwhuC7f02YGI659OuzFsDCS/3jMFBjpHJAd5+VkgiuAeU7LsA94EE4jhOFtiS7wL+hVr4IPA1Pe+t7WiDb0q50laJSLwIDAQAB";
    /**
     * Public and static; initGoogleSubscription overwrites it, and setup, subscribe and
     * getSkuPrice read it at call time.
     */
    public static String SUBSCRIPTION_ID = "demo_infinite_weekly";
    /**
     * Keeps its value between getSkuPrice calls: it is empty until a query finds details, then
     * holds the last price found.
     */
    private String price = "";

    private SubscriptionBase(Activity context) {
        mContext = context;
    }

    /**
     * Singleton method to create Object
     *
     * @param context mandatory
     *
     */
    public static synchronized SubscriptionBase getInstance(Activity context) {
        // Only the first call creates the instance and stores its activity; later calls return
        // that instance and ignore their argument, even a different activity.
        if (sInstance == null) {
            mContext = context;
            sInstance = new SubscriptionBase(context);
        }

        return sInstance;
    }

    /**
     * To initialise the SubscriptionItems
     * @param subsItem test/release  subscription_id
     * @param key public key
     * @param b enables debug logging
     * @param initSubscriptionObserver call back from app OnSuccess OnFailure
     */
    public void initGoogleSubscription(String subsItem, String key, boolean b, InitSubscriptionObserver initSubscriptionObserver) {
        // If the id, the key or the stored activity is null, nothing happens and the observer is
        // never called.
        if (subsItem != null && key != null && mContext != null) {
            SUBSCRIPTION_ID = subsItem;
            base64EncodedPublicKey = key;

            // A new helper replaces any earlier one without disposing it.
            iabHelper = new IabHelper(mContext, key);
            iabHelper.enableDebugLogging(b, "SUBSCRIPTION_BILLING");

            setup(initSubscriptionObserver);
        }
    }


    /**
     * Setup IABHelper
     *
     */
    private void setup(final InitSubscriptionObserver initSubscriptionObserver) {

        if (iabHelper != null) {

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isFailure()) {

                        Log.e(TAG, "Setting up In-app Billing ::  SUCCESS");
                        final ArrayList<String> skuRequestList = new ArrayList<String>();
                        skuRequestList.add(SUBSCRIPTION_ID);

                        NAZARASDK.GoogleSubscription.init(mContext, new CheckSubscriptionCallback() {
                            @Override
                            public void onResponse(final String checkResponse, final PurchaseData purchaseData) {
                                if (checkResponse != null) {
                                    try {
                                        // The check's reply string picks the path, ignoring case:
                                        // "Success" reports success at once, "Subscription not
                                        // Found" falls back to the inventory query, "Failure"
                                        // reports failure, and any other string or null leaves the
                                        // observer uncalled.
                                        if (checkResponse.equalsIgnoreCase("Success")) {
                                            initSubscriptionObserver.onSuccess();
                                        } else if (checkResponse.equalsIgnoreCase("Subscription not Found")) {
                                            Log.e(TAG, "..........User still not subscribed.....");

                                            getSkuDetailsList(skuRequestList, new SubscriptionInventoryListener() {
                                                @Override
                                                public void onQueryInventoryFinished(ArrayList<SkuDetails> skuDetails, ArrayList<Purchase> purchases) {
                                                    for (int i = 0; i < skuDetails.size(); i++) {
                                                        Log.e(TAG, "onQueryInventoryFinished :: SkuDetails :: " + skuDetails.get(i).toString());
                                                    }

                                                    // A purchase that the inventory holds while the
                                                    // server reports none is registered with the server
                                                    // using the email from purchaseData; with no
                                                    // purchases or no purchaseData, the observer gets
                                                    // onFailure.
                                                    if (purchases.size() > 0 && purchaseData != null) {

                                                        String emailId = purchaseData.userEmail;
                                                        // Only the first purchase gets the email, and
                                                        // addSubscriptionDetails posts only that purchase.
                                                        purchases.get(0).setmEmailId(emailId);

                                                        Log.e(TAG, "onQueryInventoryFinished: purchaseList.size() :: " + purchases.size() + "  &&  Email id:: " + emailId);

                                                        for (int i = 0; i < purchases.size(); i++) {
                                                            addSubscriptionDetails(initSubscriptionObserver, purchases);
                                                        }

                                                    } else {
                                                        initSubscriptionObserver.onFailure();
                                                        Log.e(TAG, "onQueryInventoryFinished: ******** NO Purchases available :: FIRST TIME subscription **********");
                                                    }
                                                }
                                            });
                                        } else if (checkResponse.equalsIgnoreCase("Failure")) {
                                            initSubscriptionObserver.onFailure();
                                        }
                                    } catch (Error error) {
                                        error.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // A failed setup reports failure and disposes the helper, so subscribe and
                        // getSkuPrice then do nothing until a helper is created again.
                        Log.e(TAG, "Problem setting up In-app Billing: " + result);
                        initSubscriptionObserver.onFailure();
                        dispose();
                    }
                }
            });
        }
    }


    /**
     * To subscribe the particular product(subscription purpose)
     */
    public void subscribe(final SubscriptionFinishedListener subscriptionFinishedListener) {
        // The purchase is launched with empty extras.
        String subscriptionIdToSubscribe = SUBSCRIPTION_ID;   //subscription_id, predefined...
        subscribeWithExtras(subscriptionIdToSubscribe, subscriptionFinishedListener, "");
    }

    /**
     * To subscribe the particular product(subscription purpose)
     *
     * @param subscriptionType               SKUnames need to be specified
     * @param subscriptionFinishedListener
     * @param extras
     */
    private void subscribeWithExtras(final String subscriptionType, final SubscriptionFinishedListener subscriptionFinishedListener, String extras) {
        // With no helper, or when IabAsyncInProgressException signals another async operation is
        // running, nothing is launched and the listener is never called.
        if (iabHelper != null) {
            try {
                iabHelper.launchSubscriptionPurchaseFlow(
                        mContext, subscriptionType, REQUEST_CODE_DEVICE_ID,
                        new IabHelper.OnIabPurchaseFinishedListener() {

                            public void onIabPurchaseFinished(IabResult result, Purchase info) {

                                Log.e(TAG, "$$$$$$$$$$$$$ Entering onIabPurchaseFinished $$$$$$$$$$$$$$$");

                                // A failed purchase is only logged; the
                                // SubscriptionFinishedListener is not told about it.
                                if (result.isFailure()) {
                                    Log.e(TAG, "Error purchasing: " + result);
                                    Log.e(TAG, "Error Message: " + result.getMessage());
                                    Log.e(TAG, "Error response: " + result.getResponse());

                                } else {
                                    Log.e(TAG, "info.getSku(): " + info.getSku() + "  &&  subscriptionType: " + subscriptionType);

                                    // A purchase for a different sku is only logged, so the caller
                                    // receives onSuccess solely for the sku it asked for.
                                    if (info.getSku().equals(subscriptionType)) {
                                        if (subscriptionFinishedListener != null)
                                            subscriptionFinishedListener.onSuccess(info);

                                        Log.e(TAG, "Thank you for upgrading to premium!");
                                    }
                                    else {
                                        Log.e(TAG, "******* Sku's dont match ********");
                                    }
                                }
                            }
                        },
                        extras);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * To get SKUdetails list
     *
     * @param skuRequestList
     */
    private void getSkuDetailsList(final ArrayList<String> skuRequestList, final SubscriptionInventoryListener subscriptionInventoryListener) {
        if (iabHelper != null) {
            try {
                iabHelper.queryInventoryAsync(true, null,
                        skuRequestList, new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                // A failed query disposes the helper and never calls the listener,
                                // so setup and getSkuPrice get no answer in that case.
                                if (result.isFailure()) {
                                    Log.d(TAG, "Problem querying inventory: " + result);
                                    dispose();
                                } else {
                                    ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
                                    ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();

                                    // Each requested id adds at most one purchase and one
                                    // SkuDetails, and only when the sku matches it (ignoring case
                                    // for purchases, exactly for details). Missing entries are
                                    // skipped, so both lists may be empty but are never null.
                                    for (String sku : skuRequestList) {
                                        SkuDetails details = inventory.getSkuDetails(sku);

                                        if (inventory.hasPurchase(sku)) {
                                            Purchase info = inventory.getPurchase(sku);

                                            Log.w(TAG, "OrderId: " + info.getOrderId());
                                            Log.w(TAG, "PurchaseToken: " + (info.getToken() != null ? "[hidden]" : "null"));

                                            if (info.getSku().equalsIgnoreCase(sku)) {
                                                purchaseList.add(info);
                                            }
                                        } else {
                                            Log.e(TAG, " ############ No subscriptions available #############");
                                        }
                                        if (details != null && details.getSku().equals(sku)) {
                                            skuDetailsList.add(details);
                                            details.getPrice();
                                       }
                                    }
                                    if (subscriptionInventoryListener != null) {
                                        subscriptionInventoryListener.onQueryInventoryFinished(skuDetailsList, purchaseList);
                                    }
                                }
                            }
                        });
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Only logged; the listener is not called.
                Log.e(TAG, "EXCEPTION:" + e.getMessage());
            }
        }

    }

    /**
     * To Dispose the IabHelper
     */
    public void dispose() {
        // The field is cleared even when disposeWhenFinished throws, so no released helper stays
        // referenced here.
        if (iabHelper != null) {
            try {
                iabHelper.disposeWhenFinished();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            iabHelper = null;
        }
    }

    /**
     * @return IabHelper
     */
    public IabHelper getIabHelper() {

        // A helper built here uses the current key but is not started or given debug logging,
        // unlike the one initGoogleSubscription creates.
        if (iabHelper == null) {
            iabHelper = new IabHelper(mContext, base64EncodedPublicKey);
        }
        return iabHelper;
    }

    /**
     * Interface Subscriptioninventory Callback
     */

    public interface SubscriptionInventoryListener {

        /**
         * Receives the matching details and purchases for the requested ids; either list may be
         * empty.
         */
        void onQueryInventoryFinished(ArrayList<SkuDetails> skuDetailsList, ArrayList<Purchase> purchaseList);
    }

    /**
     * Interface  SubscriptionFinished Callback
     */

    public interface SubscriptionFinishedListener {
        /**
         * Called only for a successful purchase whose sku matches the one requested.
         */
        void onSuccess(Purchase purchase);
    }

    /**
     * Returns the device's ANDROID_ID, or an empty string on failure
     *
     * @param context
     * @return string
     */
    public static String getDeviceId(Activity context) {
        try {
            // A null context throws and is caught, giving the empty string; getString itself
            // returns null when the setting is absent.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }


    private void addSubscriptionDetails(final InitSubscriptionObserver initSubscriptionObserver, final ArrayList<Purchase> purchases) {
        // Only the first purchase is posted. The server's message picks the outcome, ignoring
        // case: "Added Successfully!" and "Duplicate Subscription" count as success, and anything
        // else counts as failure, including the "Error" sent on network failure.
        Purchase purchase = purchases.get(0);

        new AddUserDetailsSubscription(mContext, purchase, new AddUserDetailsSubscription.UserDetailsSubscriptionCallback() {
            @Override
            public void onResponse(String checkResult) {
                if (checkResult.equalsIgnoreCase("Added Successfully!")) {
                    Log.e(TAG, "..........Subscription details added.....");
                    initSubscriptionObserver.onSuccess();
                } else if (checkResult.equalsIgnoreCase("Duplicate Subscription")) {

                    Log.e(TAG, "..........Duplicate subscription details added..... ");
                    initSubscriptionObserver.onSuccess();
                } else {
                    Log.e(TAG, "..........Error in adding subscription details.....");
                    initSubscriptionObserver.onFailure();
                }
            }
        });
    }

    /**
     * To get subscription Price
     *
     * @param listener
     */
    public void getSkuPrice(final IABPriceListener listener) {

        // With a single id, the loop below sees at most one SkuDetails.
        final ArrayList<String> skuIds = new ArrayList<String>();
        skuIds.add(SUBSCRIPTION_ID);

        getSkuDetailsList(skuIds, new SubscriptionInventoryListener() {
            @Override
            public void onQueryInventoryFinished(ArrayList<SkuDetails> skuDetailsList, ArrayList<Purchase> purchases) {
                for (int i = 0; i < skuDetailsList.size(); i++) {
                    Log.e(TAG, "@@@@@@@@@@@ onQueryInventoryFinished :: SkuDetails :: Price :: " + skuDetailsList.get(i).getPrice());
                    price = skuDetailsList.get(i).getPrice();
                }
                // When no details come back, the listener receives the price kept from an earlier
                // call, or the empty string. A failed or blocked query never reaches this line, so
                // the listener is not called then.
                listener.onResponse(price);
            }
        });
    }

    public interface IABPriceListener {
        /**
         * Receives the price text from SkuDetails.getPrice, or an empty string when none was ever
         * found.
         */
        void onResponse(String price);
    }
}
