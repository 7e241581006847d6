/*
 * Shows a full-screen dialog that promotes one configured game not installed on the device, and
 * reports funnel events about it. init reads two semicolon-separated string resources into
 * parallel arrays of image names and package names, then keeps the pairs whose package the package
 * manager cannot find. showInterstitial picks one pair at random, builds the dialog on the UI
 * thread, and wires the image, close button and dismiss listener to report closes and clicks to
 * the callback. All state lives in the singleton sInstance, so init must be called on the
 * getInstance() result before anything is shown. logEvent times each event against the last
 * "requested" event and sends a copy of its map on a new thread.
 */
package com.mopub.houseads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nordedex.mopub.NSDKMoPub;
import com.nordedex.mopub.mediation.InterstitialCallback;
import com.nordedex.mopub.utils.GeneralUtil;
import com.nordedex.mopub.utils.NSDKUtils;

import in.co.cc.nsdk.modules.house_ads.HouseAdsManager;
import in.co.cc.nsdk.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Methods reach fields through sInstance rather than this, so they act on the singleton whichever
 * instance they are called on.
 */
public class NzMoPubHouseAdsManager {

	/**
	 * Set by init; supplies resources, the package manager, the UI thread and the context for
	 * store intents.
	 */
	private Activity mActivity;

	/**
	 * May be null; every use checks it first.
	 */
	private InterstitialCallback interstitialCallback;

	// boolean variable for indicate interstitial enable or not
	private boolean houseAdsEnable = true;

	private boolean showAsVideo = false;

	private HashMap<String, String> hashParams = new HashMap<String, String>();

	/**
	 * Set when the image or close button reports a close, so the dismiss listener does not report
	 * it again; reset by init and by every showInterstitial.
	 */
	private boolean isHouseAdClosed = false;

	// Package names of the promoted games that are not installed, and their image names
	ArrayList<String> not_install_games = new ArrayList<String>();
	/**
	 * Parallel to not_install_games: the same index names the same game.
	 */
	ArrayList<String> games_name = new ArrayList<String>();

	// Game image names (from the house_ads_img_name string resource)
	static String[] houseads_games;

	// Game package names (from the house_ads_package_name string resource)
	static String[] games_packagename;

	/**
	 * It holds current running dialog
	 */
	private Dialog MyDialog;

	/**
	 * singleton instance
	 */
	static NzMoPubHouseAdsManager sInstance;

	/**
	 * Raw resource value, semicolon-separated, split by getStringtoArray.
	 */
	private String house_ads_img_name;

	private String house_ads_package_name;

	long state_action_time = 0;

	/**
	 * Time of the last "requested" event; other events report their action_time relative to it.
	 */
	long request_time = 0;

	private String action_time = null;

	/**
	 * Set on "show_interstitial" so the "closed" event can report how many seconds the ad was
	 * shown.
	 */
	long ad_start_time = 0;

	long ad_time = 0;

	HashMap<String, String> eventParams = new HashMap<String, String>();

	/**
	 * Creates the instance on first call and returns that same instance afterwards.
	 */
	public static NzMoPubHouseAdsManager getInstance() {

		if (sInstance == null)
			sInstance = new NzMoPubHouseAdsManager();

		return sInstance;
	}

	public void init(Activity activity, InterstitialCallback mMoPubInterstitialCallback) {
		mActivity = activity;
		interstitialCallback = mMoPubInterstitialCallback;
		this.isHouseAdClosed = false;
		try {
			// Starts disabled, so the ads are enabled only if at least one of the two resources is
			// non-empty.
			houseAdsEnable = false;
			house_ads_img_name = mActivity.getResources().getString(GeneralUtil.getResId(mActivity, "house_ads_img_name", "string"));
			house_ads_package_name = mActivity.getResources().getString(GeneralUtil.getResId(mActivity, "house_ads_package_name", "string"));

			if (house_ads_img_name != null && !house_ads_img_name.isEmpty()) {
				houseAdsEnable = true;
				houseads_games = getStringtoArray(house_ads_img_name);
			}

			if (house_ads_package_name != null && !house_ads_package_name.isEmpty()) {
				houseAdsEnable = true;
				games_packagename = getStringtoArray(house_ads_package_name);
			}
		} catch (Exception e) {
			houseAdsEnable = false;
			e.printStackTrace();
		}

		try {
			// If scanning throws, the "requested" event below is not logged and request_time keeps
			// its previous value.
			sInstance.getUninstallGames();
			logEvent("requested", null);
			NSDKUtils.log("e", "init Successfully");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Splits on ';', keeping empty pieces: "a;;b" gives ["a","","b"], "a;b;" gives ["a","b"], and
	 * null or "" gives an empty array.
	 */
	private String[] getStringtoArray(String list) {
		List<String> entries = new ArrayList<String>();
		int i = 0;

		while (list != null && !list.isEmpty()) {
			if (list.indexOf(';') == -1) {
				NSDKUtils.log("e", "DfpCustomInterstitial :: strings = " + list);
				entries.add(list);
				break;
			} else {
				entries.add(list.substring(0, list.indexOf(';')));
				NSDKUtils.log("e", "DfpCustomInterstitial :: appPackages == " + entries.get(i));
				list = list.substring(list.indexOf(';') + 1);
				i++;
			}
		}

		// Converts the Object[] from toArray into the String[] the fields need.
		return Arrays.copyOf(entries.toArray(), entries.toArray().length, String[].class);
	}

	/**
	 * get HouseAds Interstitial is enable or not
	 * 
	 * @return enable
	 */
	public boolean isInterstitialEnable() {

		return houseAdsEnable;
	}

	/**
	 * check HouseAds interstitial is ready or not
	 * 
	 * @return isInterstitialReady
	 */
	public boolean isInterstitialReady() {

		// Both this class's flag and the shared house-ads flag must be on, and at least one game
		// must still be uninstalled.
		if (houseAdsEnable && HouseAdsManager.getInstance().getEnable()) {
			if (sInstance.not_install_games != null && sInstance.not_install_games.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * show HouseAds Interstitial
	 */
	public void showInterstitial(final String eventMsg) {
		isHouseAdClosed = false;
		Random rand = new Random();
		int games_rand = 0;
		if (sInstance.not_install_games.size() <= 0)
			return;

		// nextInt(size) returns a value from 0 to size-1; with three games it is 0, 1 or 2, used
		// as the index into both lists.
		games_rand = rand.nextInt(sInstance.not_install_games.size());

		final String game_name = sInstance.games_name.get(games_rand);
		final String packagename = sInstance.not_install_games.get(games_rand);
		NSDKUtils.log("e", "show Intestitial");
		// A dialog already on screen is left as it is, and no new one is built.
		if (sInstance.MyDialog != null && sInstance.MyDialog.isShowing())
			return;

		// The dialog and its views are built on the UI thread, so showInterstitial may be called
		// from any thread.
		sInstance.mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// custom dialog
				sInstance.MyDialog = new Dialog(sInstance.mActivity);

				// Window features must be requested before setContentView is called.
				sInstance.MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				sInstance.MyDialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

				sInstance.MyDialog.setContentView(ViewUtil.getResId(sInstance.mActivity, "dfp_custom_template_ad", "layout"));

				sInstance.MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

				sInstance.MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				// dialog fills the screen

				int width = sInstance.mActivity.getResources().getDisplayMetrics().widthPixels;

				int height = sInstance.mActivity.getResources().getDisplayMetrics().heightPixels;

				// Sizes the window to the display's pixel width and height.
				sInstance.MyDialog.getWindow().setLayout(width, height);

				ImageView image = (ImageView) sInstance.MyDialog
						.findViewById(ViewUtil.getResId(sInstance.mActivity, "mainImage", "id"));

				NSDKUtils.log("e", getClass().getSimpleName() + " " + game_name.trim());
				// Setting image
				image.setImageDrawable(sInstance.mActivity.getResources().getDrawable(
						ViewUtil.getResId(sInstance.mActivity, game_name.trim(), "drawable")));
				// On clicking image
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						NSDKUtils.log("e", "Clicked");
						sInstance.MyDialog.cancel();

						sInstance.MyDialog.dismiss();

						String app_name = sInstance.mActivity.getResources().getString(
								ViewUtil.getResId(sInstance.mActivity, "app_name", "string"));

						if (app_name != null) {

							// An app name such as "My Game" becomes "my_game", so the store id
							// gets the suffix "&referrer=utm_source%3Dhouse_ads_my_game".
							app_name = app_name.trim().toLowerCase().replaceAll(" ", "_");
							NSDKUtils.log("e", "HouseAds package " + app_name);

							openGameInPlayStore(sInstance.mActivity, packagename + "&referrer=utm_source%3Dhouse_ads_" + app_name);
						}

						// The click closes the ad, so the close is reported here, as the close
						// button does. The flag is set so the dismiss listener, which runs after
						// this handler, does not log a second close.
						logEvent("closed", packagename);
						if (sInstance.interstitialCallback != null)
							sInstance.interstitialCallback.onAdDismissed();
						isHouseAdClosed = true;

						// A click therefore logs "closed" before "clicked", and onAdDismissed is
						// called before onAdClicked.
						logEvent("clicked", packagename);
						if (sInstance.interstitialCallback != null)
							sInstance.interstitialCallback.onAdClicked();
					}
				});

				// Setting close button
				ImageView image_close = (ImageView) sInstance.MyDialog.findViewById(ViewUtil.getResId(sInstance.mActivity,
						"button_close", "id"));

				image_close.setOnClickListener(new View.OnClickListener() {

					@Override

					public void onClick(View arg0) {

						sInstance.MyDialog.cancel();

						sInstance.MyDialog.dismiss();
						NSDKUtils.log("e", "Closed Button");

						// Set before the dismiss listener runs, so that listener does not report a
						// second close.
						isHouseAdClosed = true;
						logEvent("closed", packagename);
						if (sInstance.interstitialCallback != null)
							sInstance.interstitialCallback.onAdDismissed();
					}

				});

				// Touching outside does not close the dialog; the back key still cancels it, and
				// that close is reported by the dismiss listener.
				sInstance.MyDialog.setCanceledOnTouchOutside(false);

				sInstance.MyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						sInstance.MyDialog.cancel();

						sInstance.MyDialog.dismiss();
						NSDKUtils.log("e", "Closed outside");

						// Reports the close only for a dismissal that neither button has already
						// reported.
						if (!isHouseAdClosed) {

							logEvent("closed", packagename);
							if (sInstance.interstitialCallback != null)
								sInstance.interstitialCallback.onAdDismissed();
						}

						isHouseAdClosed = true;
					}
				});

				// When the activity is finishing, the dialog is built but never shown, and no
				// event or callback fires.
				if (!sInstance.mActivity.isFinishing()) {
					NSDKUtils.log("e", "showInterstitial isFinishing");
					// Logged before show() and before onAdShown; this also sets ad_start_time for
					// the later "closed" event.
					logEvent("show_interstitial", packagename);
					logEvent("started", eventMsg);

					if (sInstance.interstitialCallback != null)
						sInstance.interstitialCallback.onAdShown();

					sInstance.MyDialog.show();
				}
			}
		});

	}

	/**
	 * collect the configured games that are not installed on the device
	 */
	private boolean getUninstallGames() {
		// Clears both lists so that calling init again does not add games twice.
		if (not_install_games != null)
			not_install_games.clear();

		if (games_name != null)
			games_name.clear();

		for (int i = 0; i < games_packagename.length; i++) {
			// Index i pairs games_packagename[i] with houseads_games[i], keeping the two lists in
			// step.
			if (!isAppInstalled(sInstance.mActivity, games_packagename[i])) {
				not_install_games.add(games_packagename[i]);
				games_name.add(houseads_games[i]);
			}
		}

		return not_install_games.size() > 0;
	}

	/**
	 * Opens the store's web details page for the given id; the id may carry a query suffix such as
	 * the referrer that the click handler appends.
	 */
	private static void openGameInPlayStore(final Activity activity, final String packageName) {
		try {
			NSDKUtils.log("e", "HouseAds package " + packageName.trim());
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName.trim())));
		} catch (ActivityNotFoundException exception) {
			// no activity could handle the web link; try the store app's market link once, and
			// open nothing when no activity handles that either
			exception.printStackTrace();
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + packageName.trim())));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get any installed app on android phone or not
	 * 
	 * @param context
	 * @param pkgName
	 * @return isInstall
	 */
	private static boolean isAppInstalled(Context context, String pkgName) {
		try {
			// Flag 0 requests no extra info; the call throws NameNotFoundException when the
			// package is not installed.
			context.getPackageManager().getApplicationInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// Any error return false
			return false;
		}
	}

	/**
	 * Builds one funnel event from the action and an optional message, then updates the timing
	 * fields for later events.
	 */
	private void logEvent(String action, String eMsg) {

		// eventParams is one shared map that is cleared and refilled on every call; each call
		// hands a copy of it to a new thread.
		if (eventParams.size() > 0)
			eventParams.clear();

		eventParams.put("ad_network", "house_ads");
		eventParams.put("ad_type", "interstitial");
		eventParams.put("action", action);

		action_time = null;

		// For "requested", action_time is measured from the mediation init time; for other actions
		// it is measured from request_time. Integer division truncates, so with request_time 10000
		// and now 25500 the value is "15".
		if (action.equalsIgnoreCase("requested")) {
			request_time = System.currentTimeMillis();
			action_time = "" + (request_time - NSDKMoPub.MoPubMediation.mopub_init_time) / 1000;
		} else {
			state_action_time = System.currentTimeMillis() - request_time;
			action_time = "" + (state_action_time / 1000);
		}

		if (action_time != null && !action_time.isEmpty())
			eventParams.put("action_time", action_time);

		if (action.equalsIgnoreCase("show_interstitial")) {
			ad_start_time = System.currentTimeMillis();
		}

		if (action.equalsIgnoreCase("closed")) {
			// For example, closing 7800 ms after the show gives ad_time 7.
			ad_time = (System.currentTimeMillis() - ad_start_time) / 1000;
			eventParams.put("ad_time", "" + ad_time);
		}

		if (eMsg != null && !eMsg.isEmpty())
			eventParams.put("error_msg", eMsg);

		eventParams.put("mopub_priority", NSDKMoPub.MoPubMediation.moPub_calling_priority_interstitial + ";" + NSDKMoPub.MoPubMediation.request_cycle_count_interstitial);

		// Events before the ad is shown report spot_index as it is, and later events report it
		// minus one; with an index of 4, "requested" sends 4 and "closed" sends 3.
		if (!action.equalsIgnoreCase("initialize") && !action.equalsIgnoreCase("fail to initialize")
				&& !action.equalsIgnoreCase("requested") && !action.equalsIgnoreCase("loaded")
				&& !action.equalsIgnoreCase("fail to load")) {
			eventParams.put("spot_index", "" + (NSDKMoPub.MoPubMediation.spot_index_interstitial - 1));
			NSDKUtils.log("e", "house_ads ad_type: interstitial action: " + action + " aTime: " + action_time + " eMsg: " + eMsg
					+ " sIndex: " + (NSDKMoPub.MoPubMediation.spot_index_interstitial - 1) + " adTime: " + ad_time);
		} else {
			eventParams.put("spot_index", "" + NSDKMoPub.MoPubMediation.spot_index_interstitial);
			NSDKUtils.log("e", "house_ads ad_type: interstitial action: " + action + " aTime: " + action_time + " eMsg: " + eMsg
					+ " sIndex: " + NSDKMoPub.MoPubMediation.spot_index_interstitial + " adTime: " + ad_time);
		}

		// The thread gets its own copy, so the next call can clear and refill eventParams while
		// this event is still being sent.
		final HashMap<String, String> params = new HashMap<String, String>(eventParams);
		new Thread() {
			@Override
			public void run() {
				NSDKMoPub.logFunnelEvent(params);
			}
		}.start();

		// Reset after every event, so only "closed" events log a nonzero ad time.
		ad_time = 0;
	}

}
