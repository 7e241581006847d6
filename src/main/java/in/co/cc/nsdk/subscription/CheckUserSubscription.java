/*
 * Decides whether a subscription check should run for this app version or device, posts that check
 * to a configured server, and shows the subscription and congratulations dialogs, logging an
 * analytics event for each user action. Callers configure the shared instance through enable,
 * which turns semicolon-separated version and device lists into two flags, and then call init,
 * which sends a form-encoded Volley POST only when isEnabled is true and passes the reply to a
 * CheckSubscriptionCallback. In showDialog the subscribe button either starts a purchase through
 * SubscriptionBase and records it with AddUserDetailsSubscription, or sends the user to a redirect
 * app. Most state sits on the static sInstance and both dialogs are static, so onDestroy has to
 * run to dismiss them and dispose the billing helper.
 */
package in.co.cc.nsdk.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.subscription.util.Purchase;
import com.nordedex.mopub.utils.GeneralUtil;
import in.co.cc.nsdk.utils.NetworkUtil;
import in.co.cc.nsdk.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method reads or writes its state through the static sInstance rather than through
 * this, so getInstance must have been called before any of them; otherwise they fail on a null
 * sInstance.
 */
public class CheckUserSubscription {

    /**
     * Created lazily by getInstance and never reset.
     */
    private static CheckUserSubscription sInstance;

    /**
     * Static, so each showDialog or showCongratulationsDialog call replaces the previous
     * reference; onDestroy dismisses both dialogs and clears them.
     */
    private static Dialog subscriptionDialog = null;
    private static Dialog congratsDialog = null;

    private CheckSubscriptionCallback mListener;
    private RequestQueue mRequestQueue;
    private Activity mActivity;
    private static String TAG = "CheckUserSubscription";
    private SubscriptionDialogListener subscriptionDialogListener;

    /**
     * Master switch set by enable; isEnabled only honours it together with enableVersion.
     */
    private boolean enable = false;
    private boolean test_enable = false;
    private String versions;
    public String subscriptionID = null;
    /**
     * Endpoint that checkSubscription POSTs to.
     */
    public String subscriptionURL = null;
    private String device_ids;
    /**
     * Package that is launched if it is installed, and otherwise opened in the store, when the
     * subscribe button is in redirect mode or when the congratulations download button is pressed.
     */
    private String redir_app_package = null;
    /**
     * Controls MyLog output only; the Log.e and Log.v calls elsewhere write regardless of this
     * flag.
     */
    public boolean debug = false;
    /**
     * Sent as a request header on every subscription check.
     */
    public String app_secret = null;
    public String license_key = null;
    private int gratify_value;
    /**
     * When true the subscribe button starts a billing purchase; when false it redirects to
     * redir_app_package.
     */
    private boolean is_subscription = false;

    /**
     * Only stored and returned through setUserSubscribe and getUserSubscribe; no other code here
     * reads it.
     */
    private boolean IS_USER_SUBSCRIBE = false;

    /**
     * Derived by setVersionEnable and setDeviceEnable each time enable runs; both start false, so
     * isEnabled is false until enable has been called.
     */
    private boolean enableVersion = false;
    private boolean enableDeviceId = false;

    /**
     * Starts empty; it is sent as email_id in the check request and copied into every PurchaseData
     * passed to the listener.
     */
    private String emailAddress = "";

    /**
     * Lazily builds the single instance on the first call, with no locking.
     */
    public static CheckUserSubscription getInstance() {
        if (sInstance == null) {
            sInstance = new CheckUserSubscription();
        }

        return sInstance;
    }

    /**
     * Position i in this list pairs with image i in subscription_images, so the two lists must
     * keep the same order.
     */
    private ArrayList<String> default_packages = new ArrayList<String>() {{
        add("com.nordedex.tinylabproductions.chhotabheem");
        add("com.nordedex.chotabheemthehero");
        add("com.nordedex.hanumanrun");
        add("com.nordedex.motupatluhillracing");
        add("com.nordedex.tinylabproductions.mpsr");
        add("com.nordedex.mightyraju3dhero");
    }};

    /**
     * One entry longer than default_packages: the last entry is the fallback image that
     * getGameIndex returns for an unknown or null package.
     */
    private ArrayList<String> subscription_images = new ArrayList<String>() {{
        add("bheem_subscribe_cbsr");
        add("bheem_subscribe_cb_hero");
        add("bheem_subscribe_hr");
        add("bheem_subscribe_mp_kohr");
        add("bheem_subscribe_mpsr");
        add("bheem_subscribe_mr3dh");
        add("bheem_subscribe_default");
    }};

    /**
     * Replaces only the activity used for the request queue and the dialogs; the listener and the
     * flags are left as they are.
     */
    public void setContext(Activity activity) {
        mActivity = activity;
    }

    /**
     * Needs enable to have run first; if the flags do not allow the check, the listener gets
     * "Failure" with null data right away and no request is sent.
     */
    public void init(final Activity activity, CheckSubscriptionCallback listener) {
        //if is enable == false
        // 1st condition which check enable flag and & and to check version
        // 2nd condition it only check the device id one enabled
        if(!isEnabled()) {
            MyLog( "Subscription not initialised");
            listener.onResponse("Failure",null);
            return;
        }

        // The activity and the listener are stored before the request is built, because the
        // request queue is created from mActivity and the response callbacks report to mListener.
        mActivity = activity;

        mListener = listener;

        // If building or queuing the request throws, the error is only printed, and the listener
        // is never called for this init.
        try {
            sInstance.checkSubscription();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stores every setting and then recomputes enableVersion and enableDeviceId from the new
     * lists, so calling it again fully replaces the earlier result.
     */
    public void enable(boolean enabled, String versions, String device_ids, boolean is_test_enable, String subscriptionID, String subscriptionURL, String redir_app_package, boolean is_debug, String secret, String license,boolean is_subscription,int gratify_value) {
        Log.e(TAG, "enable "+enabled+" "+subscriptionID+" debug "+is_debug+" "+subscriptionURL);
        this.enable = enabled;
        this.versions = versions;
        this.device_ids = device_ids;
        this.test_enable = is_test_enable;
        this.subscriptionID = subscriptionID;
        this.subscriptionURL = subscriptionURL;
        this.redir_app_package = redir_app_package;
        this.app_secret = secret;
        this.debug = is_debug;
        this.license_key = license;
        this.gratify_value = gratify_value;
        this.is_subscription = is_subscription;
        // Now versions is like 1.0.4;1.0.3  or 1.0.3;  or 1.0.3  or  1.0;1.1 so on
        setVersionEnable(this.versions);
        setDeviceEnable(this.device_ids);
    }

    /**
     * Compares each semicolon-separated token with the app version, as exact strings with no
     * trimming. For example, with app version 1.0.3 and the list "1.0.4;1.0.3": the token 1.0.4
     * fails, the remainder becomes "1.0.3", which has no semicolon and matches, so the flag
     * becomes true. With "1.0.4; 1.0.3" the leading space stops the second token from matching.
     */
    private void setVersionEnable(String versions) {
        // Reset first so a result from an earlier enable call cannot carry over.
        sInstance.enableVersion = false;
        String localVersions = versions;
        while (true) {
            // Covers a null or empty list, and also the empty remainder left by a trailing
            // semicolon such as "1.0.4;".
            if (localVersions == null || localVersions.isEmpty() || localVersions.equals("")) {
                sInstance.enableVersion = false;
                break;
            }

            // With no semicolon left, the whole remainder is the last token to compare.
            if (localVersions.indexOf(';') == -1) {
                if (localVersions.equals(NAZARASDK.Util.getAppVersion())) {
                    sInstance.enableVersion = true;
                    break;
                }

            } else {
                String version = localVersions.substring(0, localVersions.indexOf(';'));
                if (NAZARASDK.Util.getAppVersion().equals(version)) {
                    sInstance.enableVersion = true;
                    break;
                }
            }

            // The last token has been checked without a match, so the loop ends false.
            if (localVersions.indexOf(';') == -1) {
                sInstance.enableVersion = false;
                break;
            }

            // Drops the token just compared together with its semicolon, so the next pass looks at
            // the following token.
            localVersions = localVersions.substring(localVersions.indexOf(';') + 1);
        }

        MyLog(  "===== setVersionEnable localVersions " + localVersions + " enableVersion " + sInstance.enableVersion);
    }

    /**
     * Works like setVersionEnable, but matches tokens against the user id. For example, the list
     * "abc;def" with user id def fails on abc, moves on to "def" and sets the flag true.
     */
    private void setDeviceEnable(String device_ids) {
        sInstance.enableDeviceId = false;
        String localVersions = device_ids;
        while (true) {
            if (localVersions == null || localVersions.isEmpty() || localVersions.equals("")) {
                sInstance.enableDeviceId = false;
                break;
            }

            if (localVersions.indexOf(';') == -1) {
                if (NAZARASDK.Util.getUserId().equals(localVersions)) {
                    sInstance.enableDeviceId = true;
                    break;
                }

            } else {
                String versionNumber = localVersions.substring(0, localVersions.indexOf(';'));
                if (NAZARASDK.Util.getUserId().equals(versionNumber)) {
                    sInstance.enableDeviceId = true;
                    break;
                }
            }

            if (localVersions.indexOf(';') == -1) {
                sInstance.enableDeviceId = false;
                break;
            }

            localVersions = localVersions.substring(localVersions.indexOf(';') + 1);
        }
        MyLog(  "===== setDeviceEnable localVersions " + localVersions + " enableDeviceId " + sInstance.enableDeviceId);
    }

    /**
     * Because && binds tighter than ||, this is (enable && enableVersion) || enableDeviceId. A
     * listed device id turns the check on even when enable is false, while a version match counts
     * only when enable is true.
     */
    public boolean isEnabled() {

        Log.e("NSDK_SUBS","===== Mediation init enable " + sInstance.enable + " enableVersion " + sInstance.enableVersion + " enableDeviceId " + sInstance.enableDeviceId);

        return sInstance.enable && sInstance.enableVersion ||sInstance.enableDeviceId;
    }

    /**
     * Does nothing when sInstance is null or when debug is false.
     */
    public void MyLog(String msg) {
        if(sInstance != null && sInstance.debug) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Only stores the value; the subscription check does not set it.
     */
    public void setUserSubscribe(boolean userSubscribe) {
        sInstance.IS_USER_SUBSCRIBE = userSubscribe;
    }

    public boolean getUserSubscribe() {
        return sInstance.IS_USER_SUBSCRIBE;
    }

    public int getGratify_value() {
        return sInstance.gratify_value;
    }

    /**
     * The request body comes from getParams and the headers from getHeaders. Volley delivers the
     * reply on the main thread to one of the two listeners below, and both pass their result to
     * mListener, which init must have set.
     */
    private void checkSubscription() {

        String url = sInstance.subscriptionURL;
        Log.v(TAG, url);

        StringRequest jsonArrReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                try {
                    // status and message are required keys; if either is missing, getString
                    // throws, the catch below only prints the error, and the listener is not
                    // called.
                    JSONObject reader = new JSONObject(response);
                    String status = reader.getString("status");
                    String msg = reader.getString("message");

                    // Each entry is parsed into a PurchaseData that lives only inside this loop. A
                    // missing token key throws from getString and ends the whole response handling
                    // before the listener is reached.
                    if (!reader.isNull("data")) {
                        JSONArray jsonArray = reader.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            PurchaseData data = new PurchaseData();
                            data.orderId = object.optString("order_id");
                            data.packageName = object.optString("package_name");
                            data.productId = object.optString("subscription_id");
                            data.purchaseTime = object.optLong("start_time_millis", 0);
                            data.expiryTime = object.optLong("expiry_time_millis", 0);
                            // payment_state is used as an index into the PurchaseState constants
                            // and defaults to 1 when absent; a value outside the enum's range
                            // throws and is caught below.
                            data.purchaseState = PurchaseState.values()[object.optInt("payment_state", 1)];
                            data.developerPayload = object.optString("developer_payload");
                            data.purchaseToken = object.getString("token");
                            data.autoRenewing = object.optBoolean("auto_renewing");
                            data.userEmail = emailAddress;
                        }
                    }

                    // Every status, 200, 201 or any other, sends the message and a new
                    // PurchaseData that holds only the email address.
                    if (status.equalsIgnoreCase("200")) {
                        PurchaseData data = new PurchaseData();
                        data.userEmail = emailAddress;
                        mListener.onResponse(msg, data);
                    } else if (status.equalsIgnoreCase("201")) {
                        PurchaseData data = new PurchaseData();
                        data.userEmail = emailAddress;
                        mListener.onResponse(msg, data);
                    } else {
                        PurchaseData data = new PurchaseData();
                        data.userEmail = emailAddress;
                        mListener.onResponse(msg, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener is told first, with the error message (which may be null) and null
                // data; the checks below only choose a log line.
                Log.e(TAG, "Error: " + error.getMessage());

                mListener.onResponse(error.getMessage(), null);

                // NoConnectionError is a subclass of NetworkError in Volley, so it is caught here
                // before the NetworkError branch is reached.
                if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    Log.e(TAG, "Network timeout. Try again");
                } else if (error instanceof AuthFailureError) {
                    Log.e(TAG, "AuthFailureError. Try again");
                } else if (error instanceof ServerError) {
                    Log.e(TAG, "ServerError. Try again");
                } else if (error instanceof NetworkError) {
                    Log.e(TAG, "Network Connectivity problem. Check you internet connection and try again.");
                } else if (error instanceof ParseError) {
                    Log.e(TAG, "ParseError. Try again");
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // The secret is read from the singleton each time the request builds its headers.
                headers.put("x-nordedex-app-secret-key", sInstance.app_secret);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                String deviceId = NAZARASDK.Util.getUserId();
                String subscriptionId = sInstance.subscriptionID;

                Map<String, String> params = new HashMap<>();
                Log.d(TAG, "deviceId :: " + deviceId + "  &&  email id  :: " + emailAddress + "  &&  subscriptionId :: " + subscriptionId + " is passing blank");
                params.put("device_id", deviceId);
                params.put("email_id", emailAddress);
                params.put("subscription_id", "");
                return params;
            }
        };
        // 15 second first timeout, 3 retries, backoff multiplier 1. Volley grows the timeout by
        // itself times the multiplier on each retry, so the four attempts wait 15, 30, 60 and 120
        // seconds.
        jsonArrReq.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1f));
        // Adding request to request queue
        addToRequestQueue(jsonArrReq, "json_obj_req_check_subscription");
    }

    /**
     * Maps the game package to an image index. For example, the third entry of default_packages
     * gives index 2 and so the third image; a null or unlisted package gives index 6, the default
     * image.
     */
    private int getGameIndex(String packageName) {
        if (packageName == null) {
            return subscription_images.size()-1;
        }

        int index = default_packages.indexOf(packageName);

        if (index == -1) {
            return subscription_images.size()-1;
        } else {
            return index;
        }
    }

    /**
     * Created on first use from mActivity, so init or setContext must have stored an activity
     * before the first request.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mActivity);
        }

        return mRequestQueue;
    }

    /**
     * Tags the request with the given tag, or with TAG when the tag is empty, and queues it.
     */
    private <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    /**
     * Builds the dialog from resources looked up by name, wires the subscribe and close controls,
     * and fills in the price. The show itself is posted to the UI thread, while the analytics
     * event for it is logged at once. Each call replaces the stored activity and the listener.
     */
    public void showDialog(Activity activity, final String skuPrice, SubscriptionDialogListener listener) {

        if (sInstance == null) {
            return;
        }

        sInstance.mActivity = activity;
        sInstance.subscriptionDialogListener = listener;

        subscriptionDialog = new Dialog(sInstance.mActivity);
        // A transparent window background lets the layout's own background shape show.
        subscriptionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        subscriptionDialog.setContentView(
            ViewUtil.getResId(
                sInstance.mActivity,
                "activity_subscription_screen",
                "layout"
            )
        );
        // Outside touches are ignored, but the back key still cancels the dialog, which reaches
        // the cancel listener below.
        subscriptionDialog.setCanceledOnTouchOutside(false);
        subscriptionDialog.setCancelable(true);
        subscriptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Back is reported to the listener as the same "Close button press" error as the
                // close icon; only the analytics action differs.
                if(subscriptionDialog.isShowing()) {
                    subscriptionDialog.dismiss();
                }
                sInstance.subscriptionDialogListener.onError("Close button press");

                HashMap<String, String> map = new HashMap<>();
                map.put("action", "BACK_BUTTON_PRESSED");
                sInstance.TDLogEvent(map);

            }
        });

        ImageView imgView = (ImageView) subscriptionDialog.findViewById(
            ViewUtil.getResId(
                sInstance.mActivity,
                "subscribe_ip_imageView",
                "id"
            )
        );

        // Portrait uses the base drawable name and any other orientation adds "_land". For
        // example, an unknown game in landscape loads bheem_subscribe_default_land.
        final int orientation = sInstance.mActivity.getResources().getConfiguration().orientation;
        int gameIndex = getGameIndex(NAZARASDK.Util.getGamePackage());

        if (orientation == Configuration.ORIENTATION_PORTRAIT) { // PORTRAIT
            imgView.setImageResource(ViewUtil.getResId(sInstance.mActivity, subscription_images.get(gameIndex), "drawable"));
        } else { // LANDSCAPE
            imgView.setImageResource(ViewUtil.getResId(sInstance.mActivity, subscription_images.get(gameIndex)+"_land", "drawable"));
        }

        Button subscribeButton = (Button) subscriptionDialog.findViewById(
            ViewUtil.getResId(
                sInstance.mActivity,
                "subscribe_button",
                "id"
            )
        );
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(TAG, "..........User still not subscribed.....");

                // In purchase mode the dialog stays open while billing runs. It is dismissed only
                // when the server replies "Added Successfully!" or "Duplicate Subscription"; any
                // other reply reports an error and leaves the dialog open.
                if (sInstance.is_subscription) {
                    SubscriptionBase.getInstance(sInstance.mActivity).subscribe(new SubscriptionBase.SubscriptionFinishedListener() {

                        @Override
                        public void onSuccess(final Purchase info) {
                            Log.e(TAG, "^^^^^^^^^ onProductPurchased() called with: productId = [" + info.getSku() + "], details = [" + info.toString() + "]");

                            HashMap<String, String> map1 = new HashMap<>();
                            map1.put("action", "SUBSCRIPTION_SUCCESS");
                            map1.put("product_id", info.getSku());
                            map1.put("trans_details", info.toString());
                            sInstance.TDLogEvent(map1);

                            // Records the finished purchase on the server; the reply text is
                            // compared with fixed messages, ignoring case.
                            new AddUserDetailsSubscription(sInstance.mActivity, info, new AddUserDetailsSubscription.UserDetailsSubscriptionCallback() {
                                @Override
                                public void onResponse(String response) {
                                    HashMap<String, String> map = new HashMap<>();

                                    // A new subscription and a duplicate one are both reported to
                                    // the listener as success, with different analytics actions.
                                    if (response.equalsIgnoreCase("Added Successfully!")) {
                                        Log.e(TAG, "..........Subscription details added..... ");

                                        sInstance.subscriptionDialogListener.onSuccess("Subscription details added");

                                        map.put("product_id", info.getSku());
                                        map.put("trans_details", info.toString());
                                        map.put("action", "SUBSCRIPTION_ADDED_SUCCESS");
                                        sInstance.TDLogEvent(map);

                                        if (subscriptionDialog.isShowing()) {
                                            subscriptionDialog.dismiss();
                                        }
                                    } else if (response.equalsIgnoreCase("Duplicate Subscription")) {
                                        Log.e(TAG, "..........Duplicate subscription details added..... ");

                                        sInstance.subscriptionDialogListener.onSuccess("Duplicate subscription details added");

                                        map.put("product_id", info.getSku());
                                        map.put("trans_details", info.toString());
                                        map.put("action", "DUPLICATE_SUBSCRIPTION_ADDED");
                                        sInstance.TDLogEvent(map);

                                        if (subscriptionDialog.isShowing()) {
                                            subscriptionDialog.dismiss();
                                        }
                                    } else {
                                        Log.e(TAG, "..........Error in adding subscription details.....");

                                        sInstance.subscriptionDialogListener.onError("Error in adding subscription details");

                                        map.put("product_id", info.getSku());
                                        map.put("trans_details", info.toString());
                                        map.put("action", "ERROR_ADDING_SUBSCRIPTION");
                                        sInstance.TDLogEvent(map);

                                    }
                                }
                            });
                        }
                    });
                } else {
                    // In redirect mode the dialog closes first. The user is then sent to the store
                    // listing if the redirect app is not installed, and otherwise into that app
                    // through its launch intent.
                    if (subscriptionDialog.isShowing()) {
                        subscriptionDialog.dismiss();
                    }

                    if (!GeneralUtil.isAppInstalled(sInstance.mActivity, sInstance.redir_app_package)) {
                        GeneralUtil.openGameInPlayStore(sInstance.mActivity, sInstance.redir_app_package);
                    } else {
                        Intent intent = sInstance.mActivity.getPackageManager().getLaunchIntentForPackage(sInstance.redir_app_package);
                        sInstance.mActivity.startActivity(intent);
                    }
                }
            }

        });

        ImageView imgCloseBtn = (ImageView) subscriptionDialog.findViewById(
            ViewUtil.getResId(
                sInstance.mActivity,
                "subscribe_close_imageView",
                "id"
            )
        );
        imgCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (subscriptionDialog.isShowing()) {
                    subscriptionDialog.dismiss();
                }

                sInstance.subscriptionDialogListener.onError("Close button press");

                HashMap<String, String> map = new HashMap<>();
                map.put("action", "CLOSE_BUTTON_PRESSED");
                sInstance.TDLogEvent(map);
            }

        });

        TextView textView = (TextView) subscriptionDialog.findViewById(
            ViewUtil.getResId(
                sInstance.mActivity,
                "subscribe_price_value_textView",
                "id"
            )
        );
        // Drops everything from the first dot, so "99.00" is shown as "99"; a price with no dot is
        // shown as it is, and a null or empty price leaves the layout's text unchanged.
        if (skuPrice != null && skuPrice.length() > 0) {
            Log.e(TAG, "------------ Before skuPrice: " + skuPrice);
            String price = skuPrice;
            if (skuPrice.contains(".")) {
                Log.e(TAG, "------------ In If skuPrice: " + skuPrice);
                price = skuPrice.substring(0, skuPrice.indexOf("."));
            }

            Log.e(TAG, "------------ After skuPrice: " + price);

            textView.setText(price);
        } else {
            Log.e(TAG, "------------ price is null --------- ");
        }

        // The dialog is shown only if the activity is not finishing, because showing a dialog on a
        // finishing activity's window can throw.
        sInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (!sInstance.mActivity.isFinishing()) {
                    subscriptionDialog.show();
                }
            }
        });

        // Logged straight after posting the show, so the event is recorded even when the show is
        // later skipped.
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "SUBSCRIPTION_DIALOG_SHOWN_SUCCESS");
        sInstance.TDLogEvent(map);
    }

    /**
     * Builds the congratulations dialog in the same way as showDialog, but with no listener. Its
     * download button redirects to redir_app_package, and each action only logs analytics.
     */
    public void showCongratulationsDialog(Activity activity) {
        if (sInstance == null) {
            return;
        }

        sInstance.mActivity = activity;

        congratsDialog = new Dialog(sInstance.mActivity);
        congratsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        congratsDialog.setContentView(
            ViewUtil.getResId(
                sInstance.mActivity,
                "bheem_activity_congratulations_screen",
                "layout"
            )
        );
        congratsDialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog and reaches the cancel listener, while outside touches are
        // ignored.
        congratsDialog.setCancelable(true);
        congratsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(congratsDialog.isShowing()) {
                    congratsDialog.dismiss();
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "CONGRATS_BACK_BUTTON_PRESSED");
                sInstance.TDLogEvent(map);
            }
        });

        Button btnDownload = (Button) congratsDialog.findViewById(
            ViewUtil.getResId(
                sInstance.mActivity,
                "bheem_congratulations_download_button",
                "id"
            )
        );
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(TAG, "..........Download button clicked :: Redirecting to App.....");

                // Dismisses and logs the event before the redirect, which leaves this app's
                // screen.
                if (congratsDialog.isShowing()) {
                    congratsDialog.dismiss();
                }

                HashMap<String, String> map = new HashMap<>();
                map.put("action", "CONGRATS_DOWNLOAD_BUTTON_PRESSED");
                sInstance.TDLogEvent(map);

                if (!GeneralUtil.isAppInstalled(sInstance.mActivity, sInstance.redir_app_package)) {
                    GeneralUtil.openGameInPlayStore(sInstance.mActivity, sInstance.redir_app_package);
                } else {
                    Intent intent = sInstance.mActivity.getPackageManager().getLaunchIntentForPackage(sInstance.redir_app_package);
                    sInstance.mActivity.startActivity(intent);
                }
            }

        });

        ImageView imgCloseBtn = (ImageView) congratsDialog.findViewById(
            ViewUtil.getResId(
                sInstance.mActivity,
                "bheem_congratulations_close_imageView",
                "id"
            )
        );
        imgCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (congratsDialog.isShowing()) {
                    congratsDialog.dismiss();
                }

                HashMap<String, String> map = new HashMap<>();
                map.put("action", "CONGRATS_CLOSE_BUTTON_PRESSED");
                sInstance.TDLogEvent(map);
            }
        });

        // The show is posted to the UI thread so this method can be called from any thread.
        sInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                congratsDialog.show();
            }
        });

        HashMap<String, String> map = new HashMap<>();
        map.put("action", "CONGRATULATIONS_DIALOG_SHOWN_SUCCESS");
        sInstance.TDLogEvent(map);
    }

    /**
     * Dismisses and clears both static dialogs so the static fields no longer hold them, or the
     * activity they were built from, and then disposes the billing helper for the current
     * activity.
     */
    public void onDestroy() {

        if(sInstance == null) {
            return;
        }

        if (subscriptionDialog != null) {
            if (subscriptionDialog.isShowing()) {
                subscriptionDialog.dismiss();
            }
            subscriptionDialog = null;
        }

        if (congratsDialog != null) {
            if (congratsDialog.isShowing()) {
                congratsDialog.dismiss();
            }
            congratsDialog = null;
        }

        if(sInstance != null
            && sInstance.mActivity != null
            && SubscriptionBase.getInstance(sInstance.mActivity) != null) {
            SubscriptionBase.getInstance(sInstance.mActivity).dispose();
        }
    }

    /**
     * Adds user_id and an online or offline flag to the caller's map, changing that map, then
     * sends it under one fixed event name; a null map is ignored.
     */
    public void TDLogEvent(HashMap<String, String> data) {

        if(data == null) {
            return;
        }

        data.put("user_id", NAZARASDK.Util.getUserId());

        if (NAZARASDK.mActivity != null && NetworkUtil.isConnected(NAZARASDK.mActivity)) {
            data.put("connection", "online");
        } else {
            data.put("connection", "offline");
        }

        NAZARASDK.Analytics.TDLogEvent("nordedex_google_subscription", data);
    }

    /**
     * A result with request code 3444 and RESULT_OK is left alone. Results with request code 5485
     * go to the billing helper whatever their result code, using mActivity to find it. Any other
     * combination is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "000000000000000 onActivityResult: requestCode :: " + requestCode);

        if ((requestCode != 3444) || (resultCode != Activity.RESULT_OK)) {
            if (requestCode == 5485) {
                Log.e(TAG, "33333333333333 onActivityResult 3333333333333333333 ");
                boolean handled = SubscriptionBase.getInstance(mActivity).getIabHelper().handleActivityResult(requestCode, resultCode, data);

                if (!handled) {
                    Log.e(TAG, " ********** Entered onActivityResult ************ sb.handleActivityResult :: 0000000000000");
                } else {
                    Log.e(TAG, "44444444444444 onActivityResult 44444444444444444444 ");
                }

            } else {
                Log.e(TAG, "22222222222222 onActivityResult: User cancelled the pop up....");
            }
        }
    }

}
