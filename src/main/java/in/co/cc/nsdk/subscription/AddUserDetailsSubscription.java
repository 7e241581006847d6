/*
 * Posts one completed subscription purchase to a remote subscription endpoint and reports the
 * server's reply through a single-method callback. The constructor sends the request at once.
 * getParams builds the form body from the Purchase plus an install utm_source split into two
 * fields, and getHeaders attaches the app secret read from the CheckUserSubscription singleton.
 * Volley runs the request on a queue this instance creates lazily. It then calls either the
 * response listener, which hands the JSON message field to the callback, or the error listener,
 * which hands it the fixed string "Error".
 */
package in.co.cc.nsdk.subscription;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.subscription.util.Purchase;
import in.co.cc.nsdk.utils.ManageInstallReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Add user details to the subscription server
 */

public class AddUserDetailsSubscription {

    /**
     * Also used as the request tag when addToRequestQueue receives an empty tag.
     */
    private static String TAG = "AddUserDSubs";

    private Activity mActivity;
    private RequestQueue mRequestQueue;
    private UserDetailsSubscriptionCallback mListener;
    /**
     * Source of every body field except device_id, utm_source and nz_id; it is read only when
     * Volley calls getParams, after construction.
     */
    private Purchase transactionDetails;

    public AddUserDetailsSubscription(Activity activity, Purchase transactionDetails, UserDetailsSubscriptionCallback callBack) {
        mActivity = activity;
        mListener = callBack;
        this.transactionDetails = transactionDetails;

        // Any throwable raised while building or queueing the request is printed and swallowed
        // here, so in that case the callback is never invoked and the caller gets no answer.
        try {
            addDetailsSubscription();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addDetailsSubscription() {

        String url = "https://rewards.example/api/v1/subscription";

        Log.v(TAG, url);

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.e(TAG, "ADD_DETAILS_SUBSCRIPTION" + result);

                try {
                    // A body that isn't JSON, or lacks a status or message string, throws into the
                    // catch below, and then the listener is never called.
                    JSONObject response = new JSONObject(result);
                    String status = response.getString("status");
                    String message = response.getString("message");
                    // The listener receives the message field whatever the status is, so callers
                    // tell outcomes apart by the message text alone; SubscriptionBase looks for
                    // "Added Successfully!" or "Duplicate Subscription".
                    if (status.equalsIgnoreCase("200")) {
                        mListener.onResponse(message);
                    } else{
                        mListener.onResponse(message);
                    }

                } catch (Exception e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Log.e(TAG, "Network timeout. Try again");
                } else if (error instanceof AuthFailureError) {
                    Log.e(TAG, "AuthFailureError. Try again");
                } else if (error instanceof ServerError) {
                    Log.e(TAG, "ServerError. Try again");
                } else if (!(error instanceof NetworkError) && error instanceof ParseError) {
                    Log.e(TAG, "ParseError. Try again");
                }
                // Every error type ends here with the literal "Error", which matches neither
                // string SubscriptionBase accepts, so it is reported there as a failure.
                mListener.onResponse("Error");

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // The secret is read from the CheckUserSubscription singleton when Volley asks for
                // headers at send time, not when this object is constructed.
                headers.put("x-nordedex-app-secret-key", CheckUserSubscription.getInstance().app_secret); //APP_SECRET

                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                // Volley calls getParams when it encodes the POST body, so these values come from
                // the Purchase at send time; the boolean and long fields are turned into text,
                // e.g. true becomes "true".
                String purchaseToken = transactionDetails.getToken();
                String subscribedPackage = transactionDetails.getSku();
                String autoRenewingStatus = "" + transactionDetails.isAutoRenewing();
                String purchaseTime = "" + transactionDetails.getPurchaseTime();
                String orderId = transactionDetails.getOrderId();
                String receivedPackageName = transactionDetails.getPackageName();
                String emailid = transactionDetails.getEmailId();

                Log.e(TAG, "token : " + (purchaseToken != null ? "[hidden]" : "null"));
                Log.e(TAG, "subscriptionId : " + subscribedPackage);
                Log.e(TAG, "autoRenewing : " + autoRenewingStatus);
                Log.e(TAG, "purchaseTime : " + purchaseTime);
                Log.e(TAG, "orderId : " + orderId);
                Log.e(TAG, "packageName : " + receivedPackageName);
                Log.e(TAG, "emailId : " + emailid);

                /**
                 *  Read the install utm_source; if present, UtmSource = substring(0,4) and NzId = the rest,
                 *  if absent both are sent as "null".
                 *  On any failure UtmSource = "google_play_null" and NzId = "" + System.currentTimeMillis();
                 */
                String nzId;
                String utmSource;

                try {

                    // The first four characters become utm_source and the rest become nz_id, so a
                    // tracking id of "abcd1234" sends "abcd" and "1234". An id shorter than four
                    // characters makes substring throw, and the catch block's fallback values are
                    // sent instead.
                    String trackingId = ManageInstallReceiver.getInstance().getUTMData(mActivity, "utm_source");
                    if (trackingId != null) {
                        utmSource = trackingId.substring(0, 4);
                        nzId = trackingId.substring(4, trackingId.length());
                        Log.e(TAG, "==== UTM SOURCE " + utmSource);
                        Log.e(TAG, "==== UTM NZ_ID " + nzId);
                    } else {
                        Log.e(TAG, "==== trackingId is null ");
                        // With no tracking id, both fields carry the four-letter text "null"
                        // rather than being left out.
                        utmSource = "null";
                        nzId = "null";
                    }

                    params.put("token", purchaseToken);
                    params.put("device_id", NAZARASDK.Util.getUserId());
                    params.put("package_name", receivedPackageName);
                    params.put("subscription_id", subscribedPackage);
                    params.put("start_time_millis", purchaseTime);
                    params.put("auto_renewing", autoRenewingStatus);
                    params.put("order_id", orderId);
                    params.put("email_id", emailid);
                    params.put("utm_source", utmSource + "");
                    params.put("nz_id", nzId + "");

                } catch (Throwable t) {

                    // The catch puts every key again, replacing anything the try block stored
                    // before it failed; utm_source gets a fixed fallback and nz_id the current
                    // epoch milliseconds as text.
                    String utmSrc = "google_play_null";
                    String nzId_1 = System.currentTimeMillis() + "";
                    Log.e(TAG, "==== Inside Add User details exception :: passing nzid null ====== : utmsrc :: " + utmSrc);
                    t.printStackTrace();

                    params.put("token", purchaseToken);
                    params.put("device_id", NAZARASDK.Util.getUserId());
                    params.put("package_name", receivedPackageName);
                    params.put("subscription_id", subscribedPackage);
                    params.put("start_time_millis", purchaseTime);
                    params.put("auto_renewing", autoRenewingStatus);
                    params.put("order_id", orderId);
                    params.put("email_id", emailid);
                    params.put("utm_source", utmSrc + "");
                    params.put("nz_id", nzId_1 + "");

                }

                return params;
            }
        };

        // DefaultRetryPolicy starts at 15 s and allows 3 retries; with the default backoff
        // multiplier of 1, each retry doubles the timeout, so the POST can be sent up to four
        // times with timeouts of 15, 30, 60 and 120 seconds.
        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        addToRequestQueue(jsonObjReq, "json_obj_req_add_details_subscription");
    }


    /**
     * Each instance owns its queue, created on first use from the activity, so every
     * AddUserDetailsSubscription starts its own Volley queue.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mActivity);
        }

        return mRequestQueue;
    }

    private <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Receives either the server's message text or "Error".
     */
    public interface UserDetailsSubscriptionCallback {
        void onResponse(String result);
    }

}
