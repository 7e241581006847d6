/*
 * Sends the SDK's three gateway calls through one shared Volley queue held by a process-wide
 * singleton. apiCreate posts the device body and, when the reply parses, stores the user id in
 * DeviceManager. updateUserProfile and enableNotification build their paths from that stored id,
 * so a successful apiCreate has to come first. Every call goes through send, which attaches the
 * secret header, JSON body, priority and retry policy, and every failure passes through
 * errorMessage before reaching the caller.
 */
package in.co.cc.nsdk.managers;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.analytics.FirebaseAnalyticsManager;
import in.co.cc.nsdk.constants.NordedexConstants;
import in.co.cc.nsdk.network.observers.InitApiObserver;
import in.co.cc.nsdk.network.observers.NotificationToggleListener;
import in.co.cc.nsdk.network.observers.UpdateUserProfileObserver;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the SDK gateway under NAZARASDK.URL.getBaseURL() with Volley: the user create of the API
 * init, the notification toggle and the user-profile update. Each call sends the app secret header
 * and a JSON body; a failed call reports the gateway's "message" (or Volley's error).
 */
public class ApiManager {

    private static final String TAG = "ApiManager";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static ApiManager sInstance;
    private final Context mContext;
    private final RequestQueue requestQueue;

    /**
     * Keeps only the application context, so the long-lived queue does not hold on to an Activity
     * that first asked for the manager.
     */
    private ApiManager(Context context) {
        mContext = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(mContext);
    }

    public static synchronized ApiManager getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiManager(context);
        }
        return sInstance;
    }

    /**
     * Registers this install with the gateway. The reply's user id is kept in DeviceManager; its
     * custom token signs in to Firebase, after which the reply goes on to enableNotification.
     */
    public void apiCreate(final InitApiObserver observer, boolean shouldCache,
                          NordedexConstants.Priority priority, boolean retry) {
        send(Request.Method.POST, "/user/create", deviceBody(), shouldCache, priority, retry,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            JSONObject reply = new JSONObject(response);
                            // The id is stored before the token is read, so a reply with user_id
                            // but no token leaves the id saved even though the observer hears
                            // failure.
                            DeviceManager.getsInstance(mContext).setUserId(reply.getString("user_id"));
                            String customToken = reply.getJSONObject("token").getString("custom_token");
                            // Sign-in finishes later, and the raw create reply is then handed to
                            // enableNotification whether or not sign-in succeeded.
                            FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(Task<AuthResult> task) {
                                            Log.e(TAG, "Custom token sign-in successful: " + task.isSuccessful());
                                            FirebaseAnalyticsManager.getInstance().enableNotification(response);
                                        }
                                    });
                            // Reports success as soon as the reply parses, before the sign-in
                            // above has completed.
                            observer.onApiInit(true, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            observer.onApiInit(false, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        observer.onApiInit(false, errorMessage(error));
                    }
                });
    }

    /**
     * Sends this install's current ids to the gateway's profile of the user.
     */
    public void updateUserProfile(final UpdateUserProfileObserver observer, boolean shouldCache,
                                  NordedexConstants.Priority priority, boolean retry) {
        // The path takes the user id stored by apiCreate, read at call time, so this call belongs
        // after a successful apiCreate.
        send(Request.Method.PUT, "/user/" + DeviceManager.getsInstance(mContext).getUserId() + "/profile",
                deviceBody(), shouldCache, priority, retry,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any reply Volley treats as success counts; its body is not read.
                        observer.onUserProfileUpdated(true, "");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        observer.onUserProfileUpdated(false, errorMessage(error));
                    }
                });
    }

    /**
     * Asks the gateway to enable push notifications for the user with the current FCM token.
     */
    public void enableNotification(final NotificationToggleListener listener) {
        // A JSONException from put is only printed, and the body is still sent with whatever keys
        // were set.
        JSONObject body = new JSONObject();
        try {
            body.put("enable", true);
            body.put("fcm_token", NAZARASDK.FirebaseNSDK.getCurrentFirebaseRefreshToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without caching, at NORMAL priority and with no retries, so a timeout reaches the
        // error listener after one attempt.
        send(Request.Method.POST, "/user/" + DeviceManager.getsInstance(mContext).getUserId() + "/notification",
                body, false, NordedexConstants.Priority.NORMAL, false,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The first flag says the call worked and the second is the gateway's
                            // enabled value. A reply without a boolean enabled becomes (false,
                            // false, message).
                            listener.onNotificationToggle(true, new JSONObject(response).getBoolean("enabled"), "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onNotificationToggle(false, false, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onNotificationToggle(false, false, errorMessage(error));
                    }
                });
    }

    /**
     * Builds a fresh body on each call, so the ids current at send time are used. Android's
     * JSONObject.put drops a key whose value is null, so an advertising id or FCM token not yet
     * known is left out.
     */
    private JSONObject deviceBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", NAZARASDK.Util.getUserId());
            body.put("advertising_id", DeviceManager.getsInstance(mContext).getAdvertisingId());
            body.put("fcm_token", NAZARASDK.FirebaseNSDK.getCurrentFirebaseRefreshToken());
            body.put("package", mContext.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Creates a StringRequest whose overrides supply the header, content type, body and priority
     * that Volley asks for when it dispatches. The reply reaches listener as a raw string, and
     * each caller does its own parsing.
     */
    private void send(int method, String path, final JSONObject body, boolean shouldCache,
                      final NordedexConstants.Priority priority, boolean retry,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(method, NAZARASDK.URL.getBaseURL() + path, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-nordedex-app-secret-key", NAZARASDK.getAppSecretKey());
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.toString().getBytes(UTF_8);
            }

            @Override
            public Priority getPriority() {
                // Maps by constant name, so NordedexConstants.Priority must use Volley's
                // Request.Priority names; a name Volley lacks makes valueOf throw
                // IllegalArgumentException.
                return Priority.valueOf(priority.name());
            }
        };
        request.setShouldCache(shouldCache);
        // When retry is false the request gets zero retries; when true it uses Volley's default
        // count, with the default timeout and backoff in both cases.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                retry ? DefaultRetryPolicy.DEFAULT_MAX_RETRIES : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Prefers the gateway's JSON message: a reply body {"message":"bad package"} gives bad
     * package. A reply with no body, a non-JSON body or no message field falls back to the error's
     * toString.
     */
    private static String errorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                return new JSONObject(new String(error.networkResponse.data, UTF_8)).getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return String.valueOf(error);
    }
}
