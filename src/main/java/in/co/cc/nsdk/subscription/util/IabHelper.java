package in.co.cc.nsdk.subscription.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's client of the Play Store billing service (version 3), for subscriptions only.
 * startSetup binds the service; queryInventoryAsync reads the subscriptions the user owns and the
 * listings of the SKUs asked for; launchSubscriptionPurchaseFlow opens the store's purchase screen,
 * whose result the activity hands to handleActivityResult. A purchase counts only when its data is
 * signed (SHA1withRSA) with the game's key, the base64 X.509 RSA key given to the constructor.
 * A query and a purchase flow never run at the same time.
 */
public class IabHelper {

    /** Codes of the billing service. */
    static final int RESULT_OK = 0;
    /**
     * startSetup also reports this code itself when the device has no billing service.
     */
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** The SDK's own codes, for what went wrong on this side. */
    static final int ERROR_REMOTE = -1;
    /**
     * Negative, so these never clash with the service's own codes.
     */
    static final int ERROR_BAD_REPLY = -2;
    static final int ERROR_NOT_SIGNED = -3;
    static final int ERROR_SCREEN_NOT_OPENED = -4;
    static final int ERROR_CANCELLED = -5;
    /**
     * The screen returned a result code other than OK or CANCELED.
     */
    static final int ERROR_SCREEN_RESULT = -6;

    /**
     * Billing API version passed on every service call and to isBillingSupported.
     */
    private static final int BILLING_API = 3;
    /**
     * Item type of every request; one-time items are never asked for.
     */
    private static final String SUBS = "subs";

    // Bundle keys of the billing service's replies and requests
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    private final Context context;
    private final String gameKey;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Set only when isBillingSupported answered OK; begin refuses all work until then, and release
     * clears it.
     */
    private boolean ready;
    /**
     * Once set, a late service connection and a finishing query stay silent.
     */
    private boolean released;
    /**
     * Disposal asked for while an operation runs; end carries it out.
     */
    private boolean releaseWhenIdle;
    /** The query or purchase flow running, null when none. */
    private String running;
    /**
     * handleActivityResult acts on any result whose request code equals this value; it is not
     * cleared when the flow ends.
     */
    private int flowRequestCode;
    private OnIabPurchaseFinishedListener flowListener;
    private boolean verbose;
    private String tag = "IabHelper";

    public IabHelper(Context ctx, String base64PublicKey) {
        // Application context, so the service binding is not tied to one activity's lifetime.
        context = ctx.getApplicationContext();
        gameKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        verbose = enable;
        this.tag = tag;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binds the billing service and asks whether it sells subscriptions. Without a billing service
     * on the device the listener hears RESULT_BILLING_UNAVAILABLE at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package means only the Play Store's service can answer the bind.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Checked first because a bind with no matching service would never connect; here the
        // listener hears at once, on the caller's thread.
        if (context.getPackageManager().queryIntentServices(bind, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "no billing service on this device"));
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection arriving after release must not make the helper ready again or call
                // the listener.
                if (released) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Ready only when subscriptions are supported for this package; any other code
                    // goes to the listener unchanged.
                    int code = service.isBillingSupported(BILLING_API, context.getPackageName(), SUBS);
                    ready = code == RESULT_OK;
                    result = new IabResult(code, ready ? "billing ready" : "the store sells no subscriptions here");
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE, "billing service lost during setup");
                }
                log(result.toString());
                // Runs on the main thread, where service connections are delivered, after ready is
                // set.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        context.bindService(bind, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the billing service now, or once the query or purchase flow running has ended.
     */
    public synchronized void disposeWhenFinished() {
        // The running operation still needs the service and its listener, so unbinding waits for
        // end.
        if (running != null) {
            releaseWhenIdle = true;
        } else {
            release();
        }
    }

    private synchronized void release() {
        // connection is null when setup found no billing service or after an earlier release.
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        flowListener = null;
        ready = false;
        // Nothing clears this, so a released helper never becomes ready again, even through
        // another startSetup.
        released = true;
    }

    /**
     * Opens the store's purchase screen for the subscription sku, for a result under requestCode.
     * When the screen can't be opened the listener hears so at once; otherwise the screen's result
     * reaches it through handleActivityResult.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Throws before anything else when setup is incomplete or another operation runs; from
        // here the flow holds running.
        begin("purchase of " + sku);
        IabResult failure;
        try {
            // extraData travels as the purchase's developer payload.
            Bundle reply = service.getBuyIntent(BILLING_API, context.getPackageName(), sku, SUBS, extraData);
            int code = responseCode(reply);
            if (code == RESULT_OK) {
                // Recorded before the screen opens so handleActivityResult can match its result.
                flowRequestCode = requestCode;
                flowListener = listener;
                PendingIntent screen = reply.getParcelable(BUY_INTENT);
                // The flow stays running; only handleActivityResult ends it, so the activity must
                // pass its results on.
                act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(code, "the store has no purchase screen for " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(ERROR_REMOTE, "billing service lost before the purchase of " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(ERROR_SCREEN_NOT_OPENED, "purchase screen for " + sku + " did not open");
        }
        Log.e(tag, failure.toString());
        // Ended before the listener runs, so the listener may start another operation at once.
        end();
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null);
        }
    }

    /**
     * Ends the purchase flow opened under requestCode and tells its listener: a Purchase when the
     * screen returned OK with purchase data signed by the game's key, a failure otherwise.
     * Returns false, doing nothing, for another request's result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under other request codes belong to the host and are left to it.
        if (requestCode != flowRequestCode) {
            return false;
        }
        // Ended first so every outcome frees the helper; if disposal was pending, release clears
        // flowListener and the result goes unreported.
        end();
        Purchase purchase = null;
        IabResult result;
        // Checks run in order: no data, cancelled, other screen result, store code, signature,
        // then parsing; the first that fails decides.
        if (data == null) {
            result = new IabResult(ERROR_BAD_REPLY, "purchase screen returned no data");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(ERROR_CANCELLED, "purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(ERROR_SCREEN_RESULT, "purchase screen ended with result " + resultCode);
        } else if (responseCode(data.getExtras()) != RESULT_OK) {
            result = new IabResult(responseCode(data.getExtras()), "the store refused the purchase");
        } else if (!signedByGame(data.getStringExtra(PURCHASE_DATA), data.getStringExtra(SIGNATURE))) {
            result = new IabResult(ERROR_NOT_SIGNED, "purchase not signed with the game's key");
        } else {
            try {
                purchase = new Purchase(data.getStringExtra(PURCHASE_DATA));
                result = new IabResult(RESULT_OK, "purchased");
            } catch (JSONException e) {
                result = new IabResult(ERROR_BAD_REPLY, "unreadable purchase data");
            }
        }
        log(result.toString());
        if (flowListener != null) {
            flowListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Reads, on a worker thread, the subscriptions the user owns and, when querySkuDetails, the
     * listings of moreSubsSkus; the listener hears the result on the main thread. moreItemSkus is
     * not read: the SDK sells no one-time items.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Checked on the caller's thread, so an unready or busy helper throws here, never inside
        // the listener.
        begin("inventory query");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                // Null skus skips the listing step.
                final IabResult result = readInventory(inventory, querySkuDetails ? moreSubsSkus : null);
                log(result.toString());
                // Ended on the worker before posting, so the listener can start a new operation; a
                // pending disposal releases here and then silences the listener.
                end();
                if (!released && listener != null) {
                    main.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fills the inventory with the owned subscriptions, each of which must be signed by the game's
     * key, then with the listings of skus (none when null).
     */
    private IabResult readInventory(Inventory inventory, List<String> skus) {
        try {
            // A null continuation token asks for the list from the start.
            Bundle owned = service.getPurchases(BILLING_API, context.getPackageName(), SUBS, null);
            int code = responseCode(owned);
            if (code != RESULT_OK) {
                return new IabResult(code, "the store did not list the owned subscriptions");
            }
            ArrayList<String> purchases = owned.getStringArrayList(PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(SIGNATURE_LIST);
            // purchases and signatures are parallel lists: signature i signs purchase i.
            for (int i = 0; i < purchases.size(); i++) {
                // One bad signature fails the whole query, though purchases added before it stay
                // in the inventory the listener receives.
                if (!signedByGame(purchases.get(i), signatures.get(i))) {
                    return new IabResult(ERROR_NOT_SIGNED, "an owned subscription is not signed with the game's key");
                }
                inventory.addPurchase(new Purchase(purchases.get(i)));
            }
            if (skus != null && !skus.isEmpty()) {
                Bundle asked = new Bundle();
                // Copied because the Bundle key only takes an ArrayList.
                asked.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
                Bundle listed = service.getSkuDetails(BILLING_API, context.getPackageName(), SUBS, asked);
                ArrayList<String> details = listed.getStringArrayList(DETAILS_LIST);
                // No list with an OK code still fails, as ERROR_BAD_REPLY.
                if (details == null) {
                    code = responseCode(listed);
                    return new IabResult(code == RESULT_OK ? ERROR_BAD_REPLY : code, "the store sent no listings");
                }
                for (String json : details) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
            return new IabResult(RESULT_OK, "inventory read");
        } catch (RemoteException e) {
            return new IabResult(ERROR_REMOTE, "billing service lost while reading the inventory");
        } catch (JSONException e) {
            return new IabResult(ERROR_BAD_REPLY, "unreadable inventory: " + e.getMessage());
        }
    }

    /**
     * True when signature is the base64 SHA1withRSA signature of data under the game's key.
     */
    private boolean signedByGame(String data, String signature) {
        // An empty data, signature or key fails without attempting verification.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(gameKey)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(gameKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON text exactly as received, so
            // parsing comes only after this.
            check.update(data.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(tag, "signature not checked: " + e);
            return false;
        }
    }

    /** A reply without a response code counts as OK. */
    private static int responseCode(Bundle reply) {
        // Missing data must therefore be caught by the checks that read it.
        return reply == null ? RESULT_OK : reply.getInt(RESPONSE_CODE, RESULT_OK);
    }

    /**
     * Marks operation as running; throws when another one is, or when setup has not succeeded.
     */
    private synchronized void begin(String operation) throws IabAsyncInProgressException {
        // Unchecked, unlike the busy case, so callers catching only IabAsyncInProgressException
        // still see it.
        if (!ready) {
            throw new IllegalStateException("billing not set up, no " + operation);
        }
        if (running != null) {
            throw new IabAsyncInProgressException("no " + operation + " while the " + running + " runs");
        }
        // Set under the lock, so two threads cannot both start an operation.
        running = operation;
        log("started: " + operation);
    }

    private synchronized void end() {
        log("ended: " + running);
        running = null;
        // Deferred disposal happens here, once the running operation ends.
        if (releaseWhenIdle) {
            release();
        }
    }

    private void log(String message) {
        if (verbose) {
            Log.d(tag, message);
        }
    }
}
