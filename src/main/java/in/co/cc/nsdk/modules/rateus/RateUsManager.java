/*
 * Decides when to ask the player to rate the game and shows a custom dialog with Rate and Later
 * buttons. The caller passes remote settings to enable(), calls init(activity) to check the device
 * list and excluded versions, and later calls showRateUs(), which shows the dialog when isRateUs()
 * agrees. Whether a session qualifies depends on the lifetime session number and on two values
 * kept through SPManager. One is the app version recorded when Rate was pressed; the other is the
 * session number recorded when Later was pressed. The show and both presses are reported to
 * AdsFunnel.
 */
package in.co.cc.nsdk.modules.rateus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;
import in.co.cc.nsdk.managers.SPManager;
import in.co.cc.nsdk.utils.ViewUtil;

import java.util.HashMap;

public class RateUsManager {
	private Activity mActivity;
	private String TAG = "RateUs";

	private boolean enable = false;
	private boolean debug = false;
	/**
	 * True when the app version is on the excluded list; it keeps an earlier value when a later
	 * init() finds no match.
	 */
	private boolean excludedVersion = false;
	/**
	 * True when the user id is listed; it shows the dialog whatever the switch, version or session
	 * rules say.
	 */
	private boolean enableDeviceId = false;

	private String excluded_versions = null;
	private String device_ids = null;
	private String title = null;
	private String message = null;
	private String icon_name = null;
	private String bg_img = null;


	private String gameVersion=null;

	private AlertDialog dialog = null;

	private static RateUsManager sInstance = null;

	/**
	 * Lowest lifetime session number at which the dialog may appear while no Later press is
	 * stored; for example, 3 allows sessions 3, 4, 5 and on.
	 */
	private int first_launch_session = -1;
	/**
	 * Interval in sessions between shows after Later was pressed.
	 */
	private int later_session = -1;
	private int no_thanks_session = -1;

	/**
	 * Created on the first call; all methods use fields through sInstance, so they act on this
	 * instance.
	 */
	public static RateUsManager getInstance(){
		if (sInstance == null)
			sInstance = new RateUsManager();
		return sInstance;
	}

	public void enable(boolean enable, boolean debug, String excluded_versions, String device_ids, 
			String title, String message, String icon_name, String bg_img, int first_launch_session , int later_session ,
			int no_thanks_session ){

		// Only stores settings; init() and showRateUs() apply them later.
		this.enable = enable;
		this.debug = debug;
		this.excluded_versions  = excluded_versions;
		this.device_ids = device_ids;
		this.title =  title;
		this.message = message;
		this.icon_name= icon_name; 
		this.bg_img = bg_img;

		this.first_launch_session = first_launch_session;
		this.later_session = later_session;
		this.no_thanks_session = no_thanks_session;
		
		MyLog("enable "+enable+" "+debug+" "+excluded_versions+" "+device_ids);
	}


	/**
	 * Must run before showRateUs(), since the dialog and SPManager use the activity set here.
	 */
	public void init(Activity activity){
		mActivity = activity;
		// A listed device sees the dialog even while the feature is disabled (see isRateUs).
		sInstance.setDeviceEnable(sInstance.device_ids);

		if(!isEnabled()){
			MyLog("RateUs not initialised");
			return;
		}

		sInstance.gameVersion = NAZARASDK.Util.getAppVersion();

		// A non-null match always equals gameVersion, since both come from the app version, so
		// this sets the flag to true.
		String matchedExcludedVersion = checkVersion(sInstance.excluded_versions);
		if(matchedExcludedVersion != null){
			sInstance.excludedVersion = matchedExcludedVersion.equals(sInstance.gameVersion);
		}


	}


	/**
	 * Checks the rules on every call and shows nothing when they fail.
	 */
	public void showRateUs(){
		if(isRateUs()){
			sInstance.showConfirmation();
		}
		else{
			MyLog("RateUs not initialised ----222222222");
		}
	}

	/**
	 * Returns str with every occurrence of key deleted; a null str, or a null or empty key, comes
	 * back unchanged.
	 */
	private String remove(String str,String key) {
		if(str == null) return str;
		if(key == null || key.isEmpty()) return str;

		while (str.indexOf(key) != -1) {
			str = str.replace(key, "");
		}
		return str;
	}

	/**
	 * Sets enableDeviceId when any ';' separated entry equals the SDK user id exactly. For "a;b"
	 * and user "b", "a" fails and the tail "b" matches; a null or empty list gives false.
	 */
	private void setDeviceEnable(String deviceIds) {
		sInstance.enableDeviceId = false;
		String userId = NAZARASDK.Util.getUserId();

		String remainingIds = deviceIds;
		while (true) {
			if(remainingIds == null || remainingIds.isEmpty() || remainingIds.equals("")){
				sInstance.enableDeviceId = false;
				break;
			}

			if(remainingIds.indexOf(';') == -1){
				if(userId.equals(remainingIds)){
					sInstance.enableDeviceId = true;
					break;
				}
			}

			else if(remainingIds.indexOf(';') != -1){
				String deviceId = remainingIds.substring(0, remainingIds.indexOf(';'));
				if(userId.equals(deviceId)){
					sInstance.enableDeviceId = true;
					break;
				}
			}

			if(remainingIds.indexOf(';') == -1){
				sInstance.enableDeviceId = false;
				break;
			}

			remainingIds = remainingIds.substring(remainingIds.indexOf(';') + 1);
		}

		MyLog("===== setDeviceEnable localVersions "+remainingIds+" enableDeviceId "+sInstance.enableDeviceId);
	}


	/**
	 * Returns the first ';' separated entry whose text equals the current app version, or null
	 * when none does or the list is null or empty.
	 */
	private String checkVersion(String versions){
		String remainingVersions = versions;
		while (true) {
			if(remainingVersions == null || remainingVersions.isEmpty()) return null;

			MyLog("getVersionKey semiColon index "+remainingVersions.indexOf(';')+" localKey "+remainingVersions);

			//last entry of the ';' separated list
			if(remainingVersions.indexOf(';') == -1){
				if(NAZARASDK.Util.getAppVersion().equals(remainingVersions)){
					return remainingVersions;
				}
				return null;
			}

			//entry before the next ';'
			String entry = remainingVersions.substring(0, remainingVersions.indexOf(';'));
			MyLog("getVersionKey key_version "+entry+" version "+entry+" Version "+NAZARASDK.Util.getAppVersion());

			if(NAZARASDK.Util.getAppVersion().equals(entry)){
				return entry;
			}

			//continue with the remaining entries
			remainingVersions =  remainingVersions.substring(remainingVersions.indexOf(';') + 1) ;
		}
	}


	public boolean isEnabled(){
		return sInstance.enable;
	}

	/**
	 * Example: enabled, not excluded, with session 4 and first_launch_session 3, gives true; a
	 * listed device gives true in any case.
	 */
	public boolean isRateUs(){
		return  (sInstance.enable && !sInstance.excludedVersion && getSessionEnabled()) || sInstance.enableDeviceId;
	}

	/**
	 * Rules in order: a Rate press recorded for this app version blocks the dialog, then a stored
	 * Later press decides by interval, and otherwise the first-launch threshold applies. After an
	 * app update the stored version no longer matches, so the other rules apply again.
	 */
	private boolean getSessionEnabled(){
		int sessionNumber =  NAZARASDK.Util.getLifeTimeSessionNumber();
		String noThanksVersion = SPManager.getInstance(sInstance.mActivity).getRateNoThanks();
		
		if(noThanksVersion != null && !noThanksVersion.isEmpty()){
			
			if(noThanksVersion.equals(NAZARASDK.Util.getAppVersion())){
				return false;
			}
		}
		
		String rateLater = SPManager.getInstance(sInstance.mActivity).getRateLater();

		// After Later is pressed, the dialog returns every later_session sessions counted from the
		// stored session. For example, stored 5 with later_session 3 shows at 8, 11 and so on, not
		// again in session 5. This rule replaces the first-launch threshold.
		if(rateLater != null && !rateLater.isEmpty()){

			// An unparsable or non-positive stored value leaves this at -1 or below, which falls
			// through to the first-launch rule.
			int laterSessionNumber = -1;
			try{
				laterSessionNumber = Integer.parseInt(rateLater);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if( laterSessionNumber > 0){
				return sessionNumber > laterSessionNumber && (sessionNumber - laterSessionNumber) % sInstance.later_session == 0;
			}
		}

		if(sessionNumber >= sInstance.first_launch_session){
			return true;
		}
		return false;
	}


	public void MyLog(String str){
		if(sInstance != null && sInstance.debug)
			Log.e(TAG, str);
	}


	private void showConfirmation(){
		// One dialog at a time: a second call while it shows keeps the first.
		if (sInstance.dialog != null && sInstance.dialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(sInstance.mActivity);


		LayoutInflater inflater = LayoutInflater.from(sInstance.mActivity);
		// The layout and the button ids are looked up by name at run time through ViewUtil.
		final View view = inflater.inflate(ViewUtil.getResId(sInstance.mActivity, "rate_us_custom_dialog", "layout"), null);
		builder.setView(view);

		sInstance.dialog = builder.create();

		final int width = 300;
		final int height = 300;

		// Width and height in pixels, set on the window before the dialog is shown.
		sInstance.dialog.getWindow().setLayout(width, height);

		sInstance.dialog.setCanceledOnTouchOutside(false);
		sInstance.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {



				// Buttons are found in the inflated view once the dialog is showing.
				ImageButton rateBtn = (ImageButton) view.findViewById(ViewUtil.getResId(sInstance.mActivity, "rate_us_btn", "id"));
				rateBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(sInstance.dialog != null && sInstance.dialog.isShowing()){
							sInstance.dialog.dismiss();
						}
						Uri uri = Uri.parse("market://details?id=" + NAZARASDK.Util.getGamePackage()+"&referrer=utm_source%3Drateus");
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						// The store opens as a separate document task and is kept out of the
						// history stack.
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						// When nothing handles market: links, the web store page is opened
						// instead.
						try {
							sInstance.mActivity.startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							sInstance.mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+NAZARASDK.Util.getGamePackage()+"&referrer=utm_source%3Drateus")));
						}
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("Action", "rate_now");
						AdsFunnel.getInstance().rateusEvent(data);
						// Recording this version makes getSessionEnabled() return false for the
						// rest of this app version.
						SPManager.getInstance(sInstance.mActivity).setRateNoThanks("" +NAZARASDK.Util.getAppVersion()) ;
					}
				});

				ImageButton remindlaterBtn = (ImageButton) view.findViewById(ViewUtil.getResId(sInstance.mActivity, "remind_me_later_btn", "id"));
				remindlaterBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(sInstance.dialog != null && sInstance.dialog.isShowing()){

							sInstance.dialog.dismiss();
						}
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("Action", "rateus_Later");
						AdsFunnel.getInstance().rateusEvent(data);
						
						// Recording the current session restarts the later_session count from
						// here, and also blocks a second show in this session.
						SPManager.getInstance(sInstance.mActivity).setRateLater("" +NAZARASDK.Util.getLifeTimeSessionNumber()) ;
					}
				});

			}
		});

		// Shown only while the activity is not finishing and the dialog is not already up; "show"
		// is logged only then.
		if (!sInstance.mActivity.isFinishing() && !sInstance.dialog.isShowing()) {
			sInstance.dialog.show();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("Action", "show");
			AdsFunnel.getInstance().rateusEvent(data);
		}

	}


	/**
	 * Dismisses the last dialog built by showConfirmation(); onPause() does nothing.
	 */
	public void onDestroy() {
		if(sInstance.dialog != null){
			sInstance.dialog.dismiss();
		}
	}

	public void onPause() {
	}




}
