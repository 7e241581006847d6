/*
 * Runs a cross-promotion flow through a shared singleton. enable() stores the key and display
 * settings, and init(activity) then builds a Volley queue and image loader and, when online,
 * requests the campaign list for that key. The response handler fills the static
 * crossPromoMainList, keeping only active images for apps not installed on the device. It also
 * saves the list as JSON in the default SharedPreferences and passes it to onResponseReceived.
 * toShowCP() and isCPReady() report whether the first campaign has images, and showCP() sends a
 * funnel event and starts CrossPromoViewPagerImageActivity.
 */
package in.co.cc.nsdk.modules.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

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
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    Manage a cross promotion
 */

public class CrossPromoManager implements CrossPromoViewPagerImageActivity.CrossPromotionEventsObserver, CrossPromoResponseObserver {

    /**
     * Log tag, also used as the request tag when addToRequestQueue gets an empty tag or none.
     */
    private String TAG = "CrossPromo";
    /**
     * Logged when init() finds no connection and when a request fails with a NetworkError.
     */
    private String strInternetConnectionErrorMsg = "Network Connectivity problem. Check your internet connection and try again.";

    // key to initialize the manager
    public String key = null;
    /**
     * Not part of the request URL; the parsed campaigns are matched against it as a game spot
     * name, and it is sent with the funnel event and the intent.
     */
    private String adSpotId= null;

    /**
     * Sent as "Value" in both the funnel event and the activity intent.
     */
    private String ad_type = null;
    /**
     * Many methods read state through this field rather than through this, so only the object
     * returned by getInstance() sees consistent state.
     */
    private static CrossPromoManager sInstance;

    // debugging enabled ?
    private boolean sdk_debug = false;
    private boolean debug = false;
    private boolean auto_scroll = false;

    /**
     * These defaults of 5 hold until enable() replaces them.
     */
    public int auto_scroll_delay = 5;
    public int auto_scroll_period = 5;

    /**
     * Application context from init(), used for the queue, preferences and install checks without
     * holding on to the activity.
     */
    private Context mContext;
    /**
     * Kept from the last successful init() and used only by showCP() to start the viewer.
     */
    private Activity mActivity;
    private ImageLoader mCrossPromoImageLoader;
    private RequestQueue mCrossPromoRequestQueue;
    /**
     * Static, and replaced by a new empty list when each fetch starts, so it stays empty until a
     * successful response has been parsed.
     */
    private static ArrayList<CrossPromoMainModel> crossPromoMainList;

    private boolean isLoaded = false;


    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static CrossPromoManager getInstance() {
        if (sInstance == null) sInstance = new CrossPromoManager();
        return sInstance;
    }

    /*
    True, if a key has been set
     */
    public boolean isEnabled() {
        // Only the key decides this; adSpotId and ad_type may still be null.
        return key != null;
    }

    /*
    True, if need to show a ad
     */
    public boolean toShowCP() {
        if (!isEnabled()) {
            return false;
        }
        // Null until init() has started a fetch, for example when init() failed or ran offline on
        // first use.
        if (crossPromoMainList == null) {
            MyLog("crossPromoMainList is null 222222");
            return false;
        }

        // Only the first campaign is checked: campaigns [A with 0 images, B with 3] give false.
        if (crossPromoMainList.size() > 0) {
            if (crossPromoMainList.get(0).getImagesItems().size() > 0) {
                return true;
            } else {
                MyLog("No more CrossPromo Images to show 11111");
                return false;
            }
        } else {
            MyLog("No more CrossPromo Images to show 00000");
            return false;
        }
    }

    /**
     * configure campaign
     *
     */
    public void enable(String _key,String _adSpotId, String _ad_type, boolean _debug, boolean _sdk_debug,  boolean _auto_scroll, int _auto_scroll_delay, int _auto_scroll_period) {
        // No validation is done; a null _key leaves isEnabled() false, so init() and showCP() do
        // nothing.
        this.key = _key;
        this.adSpotId = _adSpotId;
        this.ad_type = _ad_type;
        this.sdk_debug = _sdk_debug;
        this.debug = _debug;
        this.auto_scroll = _auto_scroll;
        this.auto_scroll_delay = _auto_scroll_delay;
        this.auto_scroll_period = _auto_scroll_period;
    }

    /*
    Initialization
     */
    public boolean init(Activity activity) {
        // There is no point initializing the manager when no key is provided.
        if (activity==null || !isEnabled()) {
            // Returns before touching the queue, so an earlier queue and its results are kept.
            MyLog("CrossPromo Init failed");
            return false;
        }

        mActivity = activity;
        mContext = mActivity.getApplication();
        // Writes through sInstance, so init() must run on the object from getInstance(); otherwise
        // sInstance may still be null here.
        sInstance.isLoaded = false;

        // Each init() creates a new queue and stops the previous one, so its threads end.
        if (mCrossPromoRequestQueue != null) {
            mCrossPromoRequestQueue.stop();
        }
        // Volley.newRequestQueue starts the queue right away, and getRequestQueue() then reuses it
        // instead of building its own disk-cached queue.
        mCrossPromoRequestQueue = Volley.newRequestQueue(sInstance.mContext);
        mCrossPromoImageLoader = new ImageLoader(mCrossPromoRequestQueue, new ImageLoader.ImageCache() {

            // No sizeOf override, so the limit of 50 counts bitmaps, not bytes, and the least
            // recently used entry is evicted first.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(50);

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });

        // When offline, no fetch runs, the list stays as it was and init() still returns true.
        if (CrossPromoUtils.isConnectingToInternet(sInstance.mContext))
            fetchCrossPromoData(sInstance.key,sInstance.adSpotId);
        else
            MyLog(strInternetConnectionErrorMsg);

        return true;
    }

    /*
    True, if the campaign is enabled and has images to show
     */
    public boolean isCPReady() {
        if (!isEnabled()) {
            return false;
        }

        // The result equals toShowCP(), which repeats the key check.
        if (!toShowCP()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs a prior successful init(), since mContext and mActivity come from it, and does not
     * check isCPReady(), so callers check it first.
     */
    public void showCP() {
        if (!isEnabled()) {
            return;
        }

        HashMap<String, String> eventArgs = new HashMap<String, String>();
        eventArgs.put("Action", "Open");
        eventArgs.put("gameId", sInstance.key);
        eventArgs.put("AdSpotId", sInstance.adSpotId);
        eventArgs.put("Value", sInstance.ad_type);

        AdsFunnel.getInstance().crossPromoEvent(eventArgs);

        // init and listen to cross promo events
        CrossPromoViewPagerImageActivity.init(this, sdk_debug);
        // Built with the application context but started from the stored activity; extras "Value"
        // and "AdSpotId" tell the viewer the ad type and spot.
        Intent myIntent = new Intent(sInstance.mContext, CrossPromoViewPagerImageActivity.class);
        myIntent.putExtra("Value",sInstance.ad_type);
        myIntent.putExtra("AdSpotId",sInstance.adSpotId);

        sInstance.mActivity.startActivity(myIntent);
    }

    // just a log wrapper
    private void MyLog(String string) {
        // Writes at error level, and only when sdk_debug is on.
        if (sdk_debug)
            Log.e(TAG, string);
    }

    // fetch campaign data from the server
    private void fetchCrossPromoData(String key,String adSpotId) {
        // Only the key goes into the URL: key "abc" requests ".../getcrosscampaign/abc".
        String fetchCrossPromoURL = "https://api.crosspromo.example/api/v1/playon/crosscampaign/getcrosscampaign/" + key;
        if(sInstance.sdk_debug)
            Log.v(TAG, fetchCrossPromoURL);
        // Old results are dropped before the request is sent, so toShowCP() is false during the
        // fetch.
        crossPromoMainList = new ArrayList<CrossPromoMainModel>();
        // Tag used to cancel the request
        String tag_json_obj = "json_obj_req_get_cross_promo_resources";

        // The request waits 30000 ms at first and is retried up to 3 times with Volley's default
        // backoff multiplier.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, fetchCrossPromoURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if(sInstance.sdk_debug)
                    Log.e(TAG + "_CROSS_PROMO_DATA", response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    // Only a "Success" value of "true" in any case is parsed; any other value
                    // leaves the list empty and makes no callback.
                    if (jobj.getString("Success").equalsIgnoreCase("true")) {

                        JSONArray jarray = jobj.getJSONArray("Data");

                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobjdata = jarray.getJSONObject(i);
                            // getString throws when a key is missing; the catch then abandons the
                            // remaining campaigns, keeps those already added, and skips the save
                            // and the callback.
                            String campaignname = jobjdata.getString("campaignname");
                            String campaigndesc = jobjdata.getString("description");
                            String campaignstatus = jobjdata.getString("status");
                            String campaignlayout = jobjdata.getString("layout");
                            String campaignfrequency = jobjdata.getString("frequency");
                            String campaignformat = jobjdata.getString("format");
                            String autoshuffle = jobjdata.getString("autoshuffle");

                            CrossPromoMainModel cpmodel = new CrossPromoMainModel();

                            cpmodel.setCampaignName(campaignname);
                            cpmodel.setCampaignDesription(campaigndesc);
                            cpmodel.setCampaignStatus(campaignstatus);
                            cpmodel.setCampaignLayout(campaignlayout);
                            cpmodel.setCampaignFrequency(campaignfrequency);
                            cpmodel.setCampaignFormat(campaignformat);
                            cpmodel.setAutoShuffle(autoshuffle);

                            // loop spot
                            ArrayList<CrossPromoSpotModel> spotItems = new ArrayList<CrossPromoSpotModel>();
                            JSONArray jarray_spot = jobjdata.getJSONArray("spot");
                            for (int j = 0; j < jarray_spot.length(); j++) {
                                JSONObject jobjspot = jarray_spot.getJSONObject(j);
                                String spotid = jobjspot.getString("spotid");
                                String spotname = jobjspot.getString("spotname");
                                String gamespotname = jobjspot.getString("game_spot_name");

                                CrossPromoSpotModel cpspotModel = new CrossPromoSpotModel();
                                cpspotModel.setSpotId(spotid);
                                cpspotModel.setSpotName(spotname);
                                cpspotModel.setGameSpotName(gamespotname);
                                spotItems.add(cpspotModel);
                            }

                            //loop images
                            ArrayList<CrossPromoImagesModel> imagesItems = new ArrayList<CrossPromoImagesModel>();
                            JSONArray jarray_images = jobjdata.getJSONArray("images");
                            for (int k = 0; k < jarray_images.length(); k++) {
                                JSONObject jobjimages = jarray_images.getJSONObject(k);

                                //for images
                                String addid;
                                String addname;
                                String packagename;
                                String filepath;
                                String addurl;
                                String priority;
                                String addstatus;

                                //for Video
                                String videourl;

                                addid = jobjimages.getString("addid");
                                addname = jobjimages.getString("addname");
                                packagename = jobjimages.getString("packagename");
                                filepath = jobjimages.getString("filepath");

                                addurl = jobjimages.getString("addurl");
                                // "videourl" is required as well, even for image campaigns.
                                videourl = jobjimages.getString("videourl");

                                priority = jobjimages.getString("priority");
                                addstatus = jobjimages.getString("status");

                                CrossPromoImagesModel cpimagesModel = new CrossPromoImagesModel();
                                cpimagesModel.setAdId(addid);
                                cpimagesModel.setAdName(addname);
                                cpimagesModel.setPackageName(packagename);
                                cpimagesModel.setAdImagePath(filepath);
                                cpimagesModel.setAdUrl(addurl);
                                cpimagesModel.setAdVideoUrl(videourl);
                                cpimagesModel.setPriority(priority);
                                cpimagesModel.setAdStatus(addstatus);

                                // An image is kept only if its status is "Active" in any case and
                                // its package is not installed: an "active" entry for an absent
                                // app stays, while an "Inactive" one or an installed app is
                                // dropped.
                                if(addstatus.equalsIgnoreCase("Active") && !CrossPromoUtils.isAppInstalled(sInstance.mContext, packagename)) {
                                    imagesItems.add(cpimagesModel);
                                }
                            }

                            cpmodel.setSpotItems(spotItems);
                            cpmodel.setImagesItems(imagesItems);
                            crossPromoMainList.add(cpmodel);

                        }

                        // commit() writes synchronously, so the save finishes before
                        // onResponseReceived runs.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sInstance.mContext);
                        SharedPreferences.Editor editor = sp.edit();
                        Gson gson = new Gson();
                        String json = gson.toJson(crossPromoMainList);
                        editor.putString("CROSS_PROMO_MAIN_LIST", json);
                        editor.commit();
                        // adSpotId is the method's parameter, used as the game spot name to match.
                        onResponseReceived(crossPromoMainList, adSpotId);
                    }

                } catch (Exception ex) {
                    // Any parse failure is only printed; no retry is scheduled.
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, and only with sdk_debug on, so the list stays empty.
                if(sInstance.sdk_debug)
                    Log.e(TAG, "Error: populateAllGameData:: " + error.getMessage());
                // NoConnectionError is a subclass of NetworkError in Volley, so it is caught by
                // this first branch before the NetworkError branch.
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
                    if(sInstance.sdk_debug)
                        Log.e(TAG, "Network timeout. Try again");
                } else if (error instanceof AuthFailureError) {
                    if(sInstance.sdk_debug)
                        Log.e(TAG, "AuthFailureError. Try again");

                } else if (error instanceof ServerError) {
                    if(sInstance.sdk_debug)
                        Log.e(TAG, "ServerError. Try again");
                } else if (error instanceof NetworkError) {
                    // MyLog() checks sdk_debug again, so the outer check changes nothing.
                    if(sInstance.sdk_debug)
                        MyLog(strInternetConnectionErrorMsg);
                } else if (error instanceof ParseError) {
                    if(sInstance.sdk_debug)
                        Log.e(TAG, "ParseError. Try again");
                }
            }
        });
        // Set the retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        addToRequestQueue(stringRequest, tag_json_obj);

    }

    // events reported by the cross promo activity

    @Override
    public void onListenEvents(String method, HashMap<String, String> eventArgs) {

        // Logs at verbose level whatever sdk_debug says; eventArgs are not read.
        Log.v(TAG, "Event :: " + method);
    }

    // logs the image selected for the given game spot
    @Override
    public void onResponseReceived(ArrayList<CrossPromoMainModel> campaignList, String gameSpotName) {

        // For each campaign with a spot whose game_spot_name matches gameSpotName in any case,
        // picks an image path; the result is only logged, never stored or returned.
        for (int i = 0; i < campaignList.size(); i++) {
            ArrayList<CrossPromoSpotModel> spotList = campaignList.get(i).getSpotItems();

            for (int j = 0; j < spotList.size(); j++) {
                if (spotList.get(j).getGameSpotName().equalsIgnoreCase(gameSpotName)) {
                    ArrayList<CrossPromoImagesModel> imageList = campaignList.get(i).getImagesItems();
                    String format = campaignList.get(i).getCampaignFormat();
                    String autoShuffle = campaignList.get(i).getAutoShuffle();

                    //select game to show
                    String imageUrl = "";
                    for (int k = 0; k < imageList.size(); k++) {
                        // With auto shuffle there is no break, so the last image whose app is not
                        // installed wins: for images [A, B, C] with none installed, imageUrl ends
                        // as C's path.
                        if(autoShuffle.equalsIgnoreCase("Yes")) {
                            // The install state is checked again at selection time, apart from the
                            // filter used while parsing.
                            if(!CrossPromoUtils.isAppInstalled(sInstance.mContext, imageList.get(k).getPackageName())) {
                                imageUrl = imageList.get(k).getAdImagePath();
                                if (format.equalsIgnoreCase("Image")) {
                                    if(CrossPromoManager.sInstance.sdk_debug)
                                        Log.e(TAG, "00000000000 imageUrl :: " +imageUrl);
                                }
                            } else {
                                if(CrossPromoManager.sInstance.sdk_debug)
                                    Log.i(TAG, "********************* GAME ALREADY INSTALLED 1111 *****************************");
                            }
                        } else {
                            // An image matches only when its priority string equals its position
                            // plus one: priorities ["1","2"] match at k = 0 and 1, while ["2","1"]
                            // match none.
                            if (imageList.get(k).getPriority().equalsIgnoreCase(""+(k+1))) {
                                if (!CrossPromoUtils.isAppInstalled(sInstance.mContext, imageList.get(k).getPackageName())) {
                                    imageUrl = imageList.get(k).getAdImagePath();
                                    if (format.equalsIgnoreCase("Image")) {
                                        if(CrossPromoManager.sInstance.sdk_debug)
                                            Log.i(TAG, "imageUrl :: " + imageUrl);
                                        // The break ends the scan only for format "Image";
                                        // otherwise later matches overwrite imageUrl.
                                        break;
                                    }
                                }
                                if(CrossPromoManager.sInstance.sdk_debug)
                                    Log.i(TAG, "********************* GAME ALREADY INSTALLED 222 *****************************");

                            }
                        }
                    }//images loop ends

                }

            }
        }
    }

    /*
    Volley Request Management
    */
    public RequestQueue getRequestQueue() {

        // Builds a queue only when none exists, for example before init(); a failure such as a
        // missing context is printed and null is returned.
        try {
            if (mCrossPromoRequestQueue == null) {
                // Disk cache of 10 * 1024 * 1024 = 10485760 bytes in the app's cache directory.
                DiskBasedCache cache = new DiskBasedCache(sInstance.mContext.getCacheDir(), 10 * 1024 * 1024);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                mCrossPromoRequestQueue = new RequestQueue(cache, network);
                mCrossPromoRequestQueue.start();
            }
            return mCrossPromoRequestQueue;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * After init() the loader built there is returned; before that, a loader with
     * CrossPromoLruBitmapCache is made on whatever queue getRequestQueue() produced, which may be
     * null.
     */
    public ImageLoader getImageLoader() {

        try {
            // Makes sure the queue field is set before the loader is created, since the loader
            // reads that field.
            getRequestQueue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mCrossPromoImageLoader == null) {
            mCrossPromoImageLoader = new ImageLoader(this.mCrossPromoRequestQueue,
                    new CrossPromoLruBitmapCache());
        }
        return this.mCrossPromoImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        try {
            // If getRequestQueue() returned null, the resulting exception is caught and the
            // request is silently dropped.
            getRequestQueue().add(req);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        try {
            getRequestQueue().add(req);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels requests whose tag equals the given one; "json_obj_req_get_cross_promo_resources"
     * cancels the campaign fetch. Nothing happens before a queue exists.
     */
    public void cancelPendingRequests(Object tag) {
        if (mCrossPromoRequestQueue != null) {
            mCrossPromoRequestQueue.cancelAll(tag);
        }
    }

}
