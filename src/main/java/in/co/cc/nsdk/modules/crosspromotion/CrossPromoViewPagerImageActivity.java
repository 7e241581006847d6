package in.co.cc.nsdk.modules.crosspromotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.cc.nsdk.ExceptionHandler;
import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;
import in.co.cc.nsdk.utils.ViewUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen pager of cross-promotion images for one ad spot. The campaign list is read from
 * default SharedPreferences as JSON. Pages auto-advance on a timer and can be moved by arrows or
 * swiping. Visit, click and close events are reported.
 */
public class CrossPromoViewPagerImageActivity extends Activity {

    private ViewPager crossPromoViewPager;
    String adSpotId=null;
    private ImageView[] dots;
    private int dotscount;
    CrossPromoViewPagerImageActivity mActivity;
    private static final String TAG = "CPViewPagerImgActivity";
    private ImageLoader mImageLoader;
    private Timer crossPromoTimer;
    public interface CrossPromotionEventsObserver {
        void onListenEvents(String eventName, HashMap<String, String> eventParams);
    }


    public static boolean toShowLog;
    public static CrossPromotionEventsObserver eCrossPromoCallBack=null;

    /**
     * Set once before this activity starts. The observer gets the "visit" event and the flag gates
     * every log line in this class. Both are static, so the last call wins for all instances.
     */
    public static void init(CrossPromotionEventsObserver pCrossPromoCallBack, boolean pShowLog) {
        eCrossPromoCallBack = pCrossPromoCallBack;
        toShowLog = pShowLog;
    }

    private ArrayList<CrossPromoImagesModel> imageDataList;

    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;
    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        // Replaces the process-wide handler for uncaught exceptions on every thread, not only this
        // activity's.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // "Value" is the creative format; only "Image" adds pages. "AdSpotId" picks which
        // campaigns apply. getExtras() is dereferenced directly, so both extras are expected.
        String crossPromoTypeFormat = getIntent().getExtras().getString("Value");
        adSpotId = getIntent().getExtras().getString("AdSpotId");

        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("action", "visit");
        eventParams.put("spot_id_promotion",adSpotId);
        try {
            if(eCrossPromoCallBack!=null){
                eCrossPromoCallBack.onListenEvents("CBhero_Cross_Promotion",eventParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(ViewUtil.getResId(mActivity, "cross_promo_view_pager_image_activity", "layout"));

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // The default "" makes Gson return null instead of a list. The size() call in the loop
        // below then throws inside the try, no adapter is set and the activity finishes.
        String json = mPrefs.getString("CROSS_PROMO_MAIN_LIST", "");
        Type listType = new TypeToken<ArrayList<CrossPromoMainModel>>() {}.getType();
        ArrayList<CrossPromoMainModel> crossPromoListItemsArrayList = gson.fromJson(json, listType);

        if(toShowLog && crossPromoListItemsArrayList!=null ) {
            Log.e(TAG, "Campaign List size :: " + crossPromoListItemsArrayList.size());
            for(int i=0; i<crossPromoListItemsArrayList.size(); i++) {
                Log.e(TAG, "Campaign Name :: " + crossPromoListItemsArrayList.get(i).getCampaignName());
                Log.e(TAG, "Campaign Format :: " + crossPromoListItemsArrayList.get(i).getCampaignFormat());
            }
        }

        crossPromoViewPager = (ViewPager) findViewById(ViewUtil.getResId(mActivity, "cross_promo_viewPager", "id"));
        // Toggle navigation arrows on page change
        crossPromoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                handleVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        LinearLayout sliderDotspanel = (LinearLayout) findViewById(ViewUtil.getResId(mActivity, "cross_promo_sliderDots", "id"));
        leftArrowImageView = (ImageView) findViewById(ViewUtil.getResId(mActivity, "cross_promo_left_nav", "id"));
        rightArrowImageView = (ImageView) findViewById(ViewUtil.getResId(mActivity, "cross_promo_right_nav", "id"));

        //Download Image on imageView
        if (mImageLoader == null) {
            mImageLoader = CrossPromoManager.getInstance().getImageLoader();
        }

        imageDataList = new ArrayList<>();

        // Builds imageDataList from every campaign that has a spot matching adSpotId. Only images
        // whose app is not installed, whose format is "Image" and whose status is "Active" are
        // kept. Comparisons ignore case.
        try {
            for (int i = 0; i < crossPromoListItemsArrayList.size(); i++) {
                ArrayList<CrossPromoSpotModel> spotData = crossPromoListItemsArrayList.get(i).getSpotItems();

                for(int j = 0; j < spotData.size(); j++) {
                    // Spot entries for other ad spots are passed over; the activity finishes below
                    // only when no campaign gives an image.
                    if (spotData.get(j).getGameSpotName().equalsIgnoreCase(adSpotId)) {

                        ArrayList<CrossPromoImagesModel> imageData = crossPromoListItemsArrayList.get(i).getImagesItems();

                        String autoShuffle = crossPromoListItemsArrayList.get(i).getAutoShuffle();

                        for (int k = 0; k < imageData.size(); k++) {
                            // With auto-shuffle "Yes", every image passes regardless of its
                            // priority.
                            if (autoShuffle.equalsIgnoreCase("Yes")) {
                                String packageName = imageData.get(k).getPackageName();

                                // Games already on the device are never promoted.
                                if (!CrossPromoUtils.isAppInstalled(mActivity, packageName)) {
                                    if (crossPromoTypeFormat.equalsIgnoreCase("Image")) {
                                        String imagePath = imageData.get(k).getAdImagePath();
                                        if (imageData.get(k).getAdStatus().equalsIgnoreCase("Active")) {
                                            CrossPromoImagesModel crossPromoDataObj = new CrossPromoImagesModel();
                                            crossPromoDataObj.setAdImagePath(imagePath);
                                            crossPromoDataObj.setAdUrl(imageData.get(k).getAdUrl());
                                            crossPromoDataObj.setPackageName(packageName);
                                            imageDataList.add(crossPromoDataObj);
                                        }
                                    } else if (toShowLog) {
                                        Log.e(TAG, "crossPromoTypeFormat is Video 11");
                                    }
                                } else {
                                    if(toShowLog)Log.i(TAG, "********************* GAME ALREADY INSTALLED 1111 *****************************");
                                }

                            } else {
                                String priority = imageData.get(k).getPriority();

                                // Without auto-shuffle, an image is kept only if its priority
                                // string equals its 1-based position. For example, the item at k=0
                                // needs priority "1" and the item at k=2 needs "3". An item with
                                // priority "1" at k=1 is dropped.
                                if (priority.equalsIgnoreCase(k + 1 + "")) {
                                    String packageName = imageData.get(k).getPackageName();

                                    if (!CrossPromoUtils.isAppInstalled(mActivity, packageName)) {
                                        if (crossPromoTypeFormat.equalsIgnoreCase("Image")) {
                                            String imagePath = imageData.get(k).getAdImagePath();
                                            if (imageData.get(k).getAdStatus().equalsIgnoreCase("Active")) {
                                                CrossPromoImagesModel crossPromoDataObj = new CrossPromoImagesModel();
                                                crossPromoDataObj.setAdImagePath(imagePath);
                                                crossPromoDataObj.setAdUrl(imageData.get(k).getAdUrl());
                                                crossPromoDataObj.setPackageName(packageName);
                                                imageDataList.add(crossPromoDataObj);
                                            }
                                        } else if (crossPromoTypeFormat.equalsIgnoreCase("Video")) {
                                            if(toShowLog) Log.e(TAG, "crossPromoTypeFormat is Video 22");
                                        }
                                    } else {
                                        if(toShowLog)Log.i(TAG, "********************* GAME ALREADY INSTALLED 222 *****************************");
                                    }
                                }
                            }
                        }
                        if(toShowLog)Log.e(TAG, "imageDataList.size() " + imageDataList.size());
                    }
                }
            }

            ViewPagerAdapter adapter = new ViewPagerAdapter(CrossPromoViewPagerImageActivity.this, imageDataList);
            crossPromoViewPager.setAdapter(adapter);

            // One dot per page, so the dot indicator and the adapter share the same count.
            dotscount = adapter.getCount();
            dots = new ImageView[dotscount];

            final Runnable advancePage = new Runnable() {
                @Override
                public void run() {
                    // Wraps from the last page back to the first. With 3 images, item 2 goes to
                    // (2+1)%3 = 0.
                    crossPromoViewPager.setCurrentItem((crossPromoViewPager.getCurrentItem() + 1) % imageDataList.size());
                }
            };

            TimerTask swipeTask = new TimerTask() {

                @Override
                public void run() {

                    // TimerTask runs on the Timer's background thread. Posting to the pager moves
                    // the page change onto the UI thread, where views must be touched.
                    crossPromoViewPager.post(advancePage);
                }
            };

            crossPromoTimer = new Timer();

            if (toShowLog)Log.e(TAG,"Auto Scroll delay "+CrossPromoManager.getInstance().auto_scroll_delay+" "+ "Auto Scroll Period "+CrossPromoManager.getInstance().auto_scroll_period);

            // Manager values are in seconds and Timer wants milliseconds. For example, delay 3 and
            // period 5 give the first advance at 3000 ms and one every 5000 ms after that.
            crossPromoTimer.schedule(swipeTask, CrossPromoManager.getInstance().auto_scroll_delay * 1000, CrossPromoManager.getInstance().auto_scroll_period * 1000);

            // An empty image list gives zero dots, and the activity closes instead of showing a
            // blank pager.
            if (dots != null && dots.length > 0) {
                for (int i = 0; i < dotscount; i++) {
                    dots[i] = new ImageView(this);
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), ViewUtil.getResId(mActivity, "cross_promo_non_active_dot", "drawable")));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Margins are raw pixels, not dp.
                    params.setMargins(8, 0, 8, 0);

                    sliderDotspanel.addView(dots[i], params);
                }

                // The pager starts on item 0, so the first dot starts active.
                dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), ViewUtil.getResId(mActivity, "cross_promo_active_dot", "drawable")));

                crossPromoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {}

                    @Override
                    public void onPageSelected(int pos) {

                        // Resets every dot and then highlights the selected one, so exactly one
                        // dot is active after each page change.
                        for (int j = 0; j < dotscount; j++) {
                            dots[j].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), ViewUtil.getResId(mActivity, "cross_promo_non_active_dot", "drawable")));
                        }
                        dots[pos].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), ViewUtil.getResId(mActivity, "cross_promo_active_dot", "drawable")));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });
            } else {
                finish();
                return;
            }

            leftArrowImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Moves one page, the same as a swipe, without wrapping at the ends.
                    crossPromoViewPager.arrowScroll(View.FOCUS_LEFT);
                }
            });

            rightArrowImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    crossPromoViewPager.arrowScroll(View.FOCUS_RIGHT);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Nothing to page through, e.g. no stored campaign list: close rather than stay blank.
            finish();
        }
    }


    /**
     * Hides the left arrow on the first page and the right arrow on the last. Runs only on page
     * selection, so the arrows keep their layout state until the first page change.
     */
    private void handleVisibility() {
        if (isFirstPage()) {
            leftArrowImageView.setVisibility(View.INVISIBLE);
        } else {
            leftArrowImageView.setVisibility(View.VISIBLE);
        }

        if (isLastPage()) {
            rightArrowImageView.setVisibility(View.INVISIBLE);
        } else {
            rightArrowImageView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isLastPage() {
        // Needs an adapter to be set. With a single page, both first and last are true and both
        // arrows hide.
        return crossPromoViewPager.getCurrentItem() == crossPromoViewPager.getAdapter().getCount() - 1;
    }

    private boolean isFirstPage() {

        return crossPromoViewPager.getCurrentItem() == 0;
    }

    class ViewPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        ArrayList<CrossPromoImagesModel> crossPromoImageDataList;

        ViewPagerAdapter(Context context, ArrayList<CrossPromoImagesModel> crossPromoList) {
            this.context = context;
            this.crossPromoImageDataList = crossPromoList;
        }

        @Override
        public int getCount() {

            if (crossPromoImageDataList != null) {
                return crossPromoImageDataList.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated root view itself as the page key, so an
            // identity check is enough. The cast expects the layout root to be a LinearLayout.
            return view == ((LinearLayout) object);
        }

        @SuppressLint("LongLogTag")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated with attachToRoot false so the view can be added to the pager explicitly
            // below.
            layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(ViewUtil.getResId(mActivity, "cross_promo_custom_image_layout", "layout"), container, false);

            NetworkImageView imageIV = (NetworkImageView) view.findViewById(ViewUtil.getResId(mActivity, "cross_promo_custom_imageView", "id"));

            // Fetches the loader lazily in case onCreate ran before the manager had one.
            if (mImageLoader == null)
                mImageLoader = CrossPromoManager.getInstance().getImageLoader();

            // NetworkImageView loads the image asynchronously through Volley and drops the request
            // if the view is recycled.
            imageIV.setImageUrl(crossPromoImageDataList.get(position).getAdImagePath(), mImageLoader);

            imageIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads position from the closure, so each page reports its own entry.
                    String adUrl = crossPromoImageDataList.get(position).getAdUrl();
                    String gameId = CrossPromoManager.getInstance().key;
                    String gameClicked = crossPromoImageDataList.get(position).getPackageName();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("Action", "Clicked");
                    params.put("gameId", gameId);
                    params.put("AdSpotId", adSpotId);
                    params.put("Value", "Image");
                    params.put("game_clicked", gameClicked);

                    // The funnel event is sent before navigation, so a click is counted even if no
                    // app can open the URL.
                    AdsFunnel.getInstance().crossPromoEvent(params);

                    if(toShowLog)Log.e(TAG, "gameID " + gameId + " adspotId " + adSpotId +" gameClicked "+gameClicked);

                    try {

                        // An empty or null URL records the click but opens nothing.
                        if (adUrl != null && adUrl.length() > 0) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    if(toShowLog)Log.e(TAG, "image Clicked gameURL "+adUrl);
                }
            });

            container.addView(view, 0);

            // The view doubles as the page object that destroyItem later removes.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onDestroy() {
        if(toShowLog)Log.e(TAG, "onDestroy");

        // Close event mirrors the click event keys but has no game_clicked value.
        HashMap<String, String> params = new HashMap<>();
        params.put("Action", "Closed");
        params.put("gameId", CrossPromoManager.getInstance().key);
        params.put("AdSpotId", adSpotId);
        params.put("Value", "Image");

        AdsFunnel.getInstance().crossPromoEvent(params);

        // Cancelling stops further posts to a pager whose activity is gone. The timer is null if
        // onCreate returned before scheduling it.
        if (crossPromoTimer != null) {
            crossPromoTimer.cancel();
        }
        super.onDestroy();
    }
}
