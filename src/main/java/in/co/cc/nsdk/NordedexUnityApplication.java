/*
 * Application start-up for the SDK. It reads per-game settings from string resources looked up by
 * name, starts AdGyde when enabled, and builds a JSON initial config from the analytics values. It
 * initialises Firebase and then NAZARASDK with the app secret and that config. Facebook,
 * Crashlytics and the first-session permission dialog are enabled afterwards. The static fields
 * keep some of these settings for other classes, such as ExceptionHandler's crashlytics check.
 */
package in.co.cc.nsdk;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.nordedex.mopub.NSDKApplication;

import in.co.cc.nsdk.analytics.FlurryAnalyticsManager;
import in.co.cc.nsdk.fcm.payload.AppConstants;
import in.co.cc.nsdk.utils.ViewUtil;

import java.util.HashMap;

public class NordedexUnityApplication extends NSDKApplication {

    String flurry_enable = null;
    String flurry_app_key = null;
    /**
     * These stay null if any lookup in the second try block fails. A null is then concatenated
     * into the config as the text null.
     */
    String td_enable = null, td_key = null, td_db_name = null, td_table_name = null, nsdk_events = null, game_events = null;
    public static Context mContext;

    /**
     * Each is assigned once in onCreate and read by other code through these static fields.
     */
    public static String firebase_name, adgyde_enable, enable_crashlytics, permission_dialog;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        FlurryAnalyticsManager.enableLogBeforeInit(true);


        // AdGyde is set up in its own try block, so a missing adgyde_* resource only skips AdGyde.
        // AdGyde starts only when adgyde_enable is exactly "true".
        try {
            adgyde_enable = getResources().getString(ViewUtil.getResId(mContext, "adgyde_enable", "string"));
            String adgyde_appKey = getResources().getString(ViewUtil.getResId(mContext, "adgyde_appKey", "string"));
            String adgyde_channel = getResources().getString(ViewUtil.getResId(mContext, "adgyde_channel", "string"));
            String adgyde_debug = getResources().getString(ViewUtil.getResId(mContext, "adgyde_debug", "string"));

            if (adgyde_enable.equals("true")) {
                AdGydeManager.getInstance().init(NordedexUnityApplication.this, adgyde_appKey, adgyde_channel, adgyde_debug);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // One try covers all lookups, so the first missing resource leaves every later value in
        // this block null.
        try {
            firebase_name = getResources().getString(ViewUtil.getResId(mContext, "firebase_name", "string"));
            flurry_enable = getResources().getString(ViewUtil.getResId(mContext, "flurry_enable", "string"));
            flurry_app_key = getResources().getString(ViewUtil.getResId(mContext, "flurry_app_key", "string"));

            td_enable = getResources().getString(ViewUtil.getResId(mContext, "td_enable", "string"));
            td_key = getResources().getString(ViewUtil.getResId(mContext, "td_key", "string"));
            td_db_name = getResources().getString(ViewUtil.getResId(mContext, "td_db_name", "string"));
            td_table_name = getResources().getString(ViewUtil.getResId(mContext, "td_table_name", "string"));
            nsdk_events = getResources().getString(ViewUtil.getResId(mContext, "nsdk_events", "string"));
            game_events = getResources().getString(ViewUtil.getResId(mContext, "game_events", "string"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // flurry_enable, td_enable, nsdk_events and game_events are inserted unquoted, so their
        // resources must hold JSON literals such as true or false. Keys and names are wrapped in
        // quotes. The Firebase entry is always enabled with both event kinds on. Ads, push, game
        // and leaderboard get fixed defaults.
        String INITIAL_CONFIG = "{" +
                "\"packetzoom\":{" +
                "\"enable\":" + false + "," +
                "\"key\":\"xyz\"," +
                "\"key2\":\"xyza\"" +
                "}," +
                "\"google\":{" +
                "\"enable\":" + true + "," +
                "\"client_id\":\"client_id\"," +
                "\"client_secret\":\"client_secret\"," +
                "\"redirect_uri\":\"https://developers.google.com\"," +
                "\"scope\":\"https://www.googleapis.com\"" +
                "}," +
                "\"analytics\":[" +
                "{" +
                "\"name\":\"FLURRY\"," +
                "\"enable\":" + flurry_enable + "," +
                "\"key\":\"" + flurry_app_key + "\"" +
                "}," +
                "{\"name\":\"TREASUREDATA\"," +
                "\"enable\":" + td_enable + "," +
                "\"databaseName\":\"" + td_db_name + "\"," +
                "\"tableName\":\"" + td_table_name + "\"," +
                "\"key\":\"" + td_key + "\"," +
                "\"nsdk_events\":" + nsdk_events + "," +
                "\"game_events\":" + game_events +
                "}," +
                "{" +
                "\"name\": \"FIREBASE\"," +
                "\"enable\": true," +   // by default enable
                "\"key\": \"" + firebase_name + "\", " +
                "\"nsdk_events\": true, " +   // by default enable
                "\"game_events\": true" +   // by default enable
                "}]," +
                "\"ad\":{" +
                "\"incentive\":[" +
                "{\"name\":\"sequential\"," +
                "\"sequential\":true," +
                "\"enable\":true," +
                "\"cache_top_priority\":true," +
                "\"retry_video\":4," +
                "\"retry_interstitial\":4" +
                "}]" +
                "}," +
                "\"push\":[{" +
                "\"name\":\"gcm\"," +
                "\"enable\":true," +
                "\"sender_id\":\"YOUR_SENDER_ID\"," +
                "\"server_key\":\"YOUR_SERVER_KEY\"}" +
                "]," +
                "\"game\":{" +

                "}," +
                "\"leaderboard\":[" +
                "]}";

        NAZARASDK.Logger.setLogLevel(Log.INFO);

        HashMap<String, String> map = new HashMap<String, String>();
        // This lookup sits outside any try, so a missing app_secret resource aborts onCreate
        // before NAZARASDK.init.
        String x_nordedex_app_secret = getResources().getString(ViewUtil.getResId(mContext, "app_secret", "string"));
        Log.e("NSDK", "====== Application NSDK version " + AppConstants.NSDK_FEATURES.NSDK_VERSION);
        map.put("x-nordedex-app-secret-key", x_nordedex_app_secret);
        map.put("AppConfig_INITIAL_CONFIG", INITIAL_CONFIG);


        try {
            // Firebase is initialised before NAZARASDK.init, and a failure here is caught so SDK
            // init still runs.
            FirebaseApp.initializeApp(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        NAZARASDK.init(this, map);


        // The client version string is fixed here, not read from the package.
        NAZARASDK.App.updateVersion("1.00");// Give client version code

        NAZARASDK.URL.changeBaseURL("https://gateway.example/api/v1");

        // Facebook is turned off when facebook_app_id equals the game package name or contains
        // 12345. Otherwise it is on. init is called only when enabled, so the false flag never
        // reaches FB_NSDK.
        try {
            boolean fb_enable = true;
            String facebook_app_id = getResources().getString(ViewUtil.getResId(mContext, "facebook_app_id", "string"));
            if (facebook_app_id.equals(NAZARASDK.Util.getGamePackage()))
                fb_enable = false;
            else if (facebook_app_id.contains("12345"))
                fb_enable = false;
            else
                fb_enable = true;

            if (fb_enable)
                FB_NSDK.init(NordedexUnityApplication.this, fb_enable);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only the exact string "true" enables Crashlytics. The value is kept for
        // ExceptionHandler.
        try {
            enable_crashlytics = getResources().getString(ViewUtil.getResId(mContext, "enable_crashlytics", "string"));
            if (enable_crashlytics.equals("true")) {
                NAZARASDK.Crashlytics.enable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            permission_dialog = getResources().getString(ViewUtil.getResId(mContext, "permission_dialog", "string"));
            // The dialog is requested only when the lifetime session number is 0, and only if
            // permission_dialog is "true". Missing resources are caught and leave it off.
            if (NAZARASDK.Util.getLifeTimeSessionNumber() == 0) {
                if (permission_dialog != null && !permission_dialog.isEmpty() && permission_dialog.equals("true")) {
                    NAZARASDK.Util.setPermissionDialog(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded while the SDK
        // starts.
        MultiDex.install(this);
    }
}
