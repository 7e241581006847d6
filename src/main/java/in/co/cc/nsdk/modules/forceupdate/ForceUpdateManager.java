/*
 * Decides at startup whether the running app must be told to update, and if so shows a dialog that
 * cannot be cancelled and that opens the game's store page. The caller first passes the remote
 * settings to enable(), then calls init(activity). init() compares the installed version with the
 * store version part by part, checks the ';' separated lists of excluded versions, skip-excluded
 * versions and device ids, and shows the dialog when isForceUpdate() agrees. All state lives on
 * the single instance from getInstance(), and the show and each button press are reported to
 * AdsFunnel.
 */
package in.co.cc.nsdk.modules.forceupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;

import java.util.HashMap;

public class ForceUpdateManager {
	private Activity mActivity;
	private String TAG = "ForceUpdate";
	
	/**
	 * Master switch set by enable(): init() returns at once while it is false, and isForceUpdate()
	 * needs it unless the device is listed.
	 */
	private boolean enable = false;
	private boolean debug = false;
	/**
	 * True when the installed version is on the excluded list; it blocks the version-based update
	 * but not a listed device. A later init() that finds no match leaves the earlier value in
	 * place.
	 */
	private boolean excludedVersion = false;
	/**
	 * True when the installed version is on the skip-excluded list; it turns the negative button
	 * from Skip into Exit, which also finishes the activity.
	 */
	private boolean skipExcludedVersion = false;
	/**
	 * True when the user id appears in device_ids; it forces the dialog even for an excluded
	 * version, but only once init() has found the app older than the store.
	 */
	private boolean enableDeviceId = false;

	private String play_store_version = null;
	private String excluded_versions = null;
	private String skip_excluded_version = null;
	private String device_ids = null;
	private String title = null;
	private String message = null;

	private int iPlayStoreVersion = -1;
	private int iGameVersion = -1;
	
	private String gameVersion=null;
	
	private AlertDialog.Builder builder = null;
	/**
	 * Kept so the Skip and Exit handlers and onDestroy() can dismiss the dialog that was shown.
	 */
	private AlertDialog dialog = null;

	private static ForceUpdateManager sInstance = null;

	/**
	 * Created on the first call; the other methods read and write fields through sInstance, so
	 * they act on the instance this returns.
	 */
	public static ForceUpdateManager getInstance(){
		if (sInstance == null)
			sInstance = new ForceUpdateManager();
		return sInstance;
	}

	/**
	 * 
	 * @param enable Enable or Disable
	 * @param debug debug or not debug 
	 */
	public void enable(boolean enable, boolean debug, String play_store_version,
			String excluded_versions,String skip_excluded_version, String device_ids, 
			String title, String message){
		// Only stores the settings, and nothing is checked until init(), so this must come first.
		// Each list is a ';' separated string such as "1.0;1.1".
		this.enable = enable;
		this.debug = debug;
		this.play_store_version = play_store_version;
		this.excluded_versions  = excluded_versions;
		this.skip_excluded_version  = skip_excluded_version;
		this.device_ids = device_ids;
		this.title =  title;
		this.message = message;
		
		MyLog("enable "+enable+" "+debug+" "+play_store_version+" "+excluded_versions+" "+device_ids);
	}


	public void init(Activity activity){
		if(!isEnabled()){
			MyLog("ForceUpdate not initialised");
			return;
		}

		mActivity = activity;
		// The installed version string from the SDK; both the part comparison and the exact list
		// matches below use it.
		sInstance.gameVersion = NAZARASDK.Util.getAppVersion();

		// Versions become integers by dropping every dot, so "1.2.3" gives 123 and "1.10" gives
		// 110. If parsing fails, the exception is swallowed and the value stays at -1 or its
		// previous value. The check below does not use them: it compares part by part.
		try {
			if (sInstance.play_store_version != null){
				String versionDigits = remove(sInstance.play_store_version, ".");
				MyLog("Play Store Version "+sInstance.play_store_version+" = "+versionDigits);
				sInstance.iPlayStoreVersion = Integer.parseInt(versionDigits.trim());
			}
			if (sInstance.gameVersion != null){
				String versionDigits = remove(sInstance.gameVersion, ".");
				MyLog("game Version "+sInstance.gameVersion+" = "+versionDigits);
				sInstance.iGameVersion = Integer.parseInt(versionDigits.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An installed version at or above the store version ends here, compared part by part, so
		// "1.2" is above "1.1.5". A version that is missing or does not parse ends here too, so
		// unparsable versions never show the dialog.
		if (compareVersions(sInstance.gameVersion, sInstance.play_store_version) >= 0){
			return;
		}
		
		// checkVersion() only returns an entry equal to the app version, so a non-null result sets
		// the flag to true.
		String matchedExcludedVersion = checkVersion(sInstance.excluded_versions);
		if(matchedExcludedVersion != null){
			sInstance.excludedVersion = matchedExcludedVersion.equals(sInstance.gameVersion);
		}

		// Resets enableDeviceId before matching, so each init() reflects the current list and user
		// id.
		sInstance.setDeviceEnable(sInstance.device_ids);
		
		String matchedSkipExcludedVersion = checkVersion(sInstance.skip_excluded_version);
		if(matchedSkipExcludedVersion != null){
			sInstance.skipExcludedVersion = matchedSkipExcludedVersion.equals(sInstance.gameVersion);
		}
		
		// Example: installed "1.1" and store "1.2" with neither list matching gives true, because
		// the texts differ and the version is not excluded.
		if(isForceUpdate()){
				sInstance.showConfirmation();
		}
	}


	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0: negative
	 * when the installed version is older, 0 when equal or when a part compared does not parse.
	 */
	private int compareVersions(String installed, String store) {
		try {
			String[] game = installed.trim().split("\\.");
			String[] playStore = store.trim().split("\\.");
			// Example: "1.2" against "1.1.5" gives 0 for the first part and 2-1=1 for the second,
			// so 1 is returned. "1.1" against "1.1.0" gives 0, because the missing third part
			// counts as 0.
			for (int i = 0; i < Math.max(game.length, playStore.length); i++) {
				int diff = (i < game.length ? Integer.parseInt(game[i].trim()) : 0)
						- (i < playStore.length ? Integer.parseInt(playStore[i].trim()) : 0);
				if (diff != 0) return diff;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns str with every occurrence of key deleted, so "1.2.3" with "." gives "123". A null
	 * str, or a null or empty key, comes back unchanged.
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
	 * Walks the ';' separated id list entry by entry and sets enableDeviceId when an entry equals
	 * the SDK user id exactly. For "a;b;c" and user "b", "a" fails, the rest becomes "b;c", and
	 * "b" matches.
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

			// No ';' left means the last entry has just failed to match, so the search ends with
			// false.
			if(remainingIds.indexOf(';') == -1){
				sInstance.enableDeviceId = false;
				break;
			}
			
			remainingIds = remainingIds.substring(remainingIds.indexOf(';') + 1);
		}

		MyLog("===== setDeviceEnable localVersions "+remainingIds+" enableDeviceId "+sInstance.enableDeviceId);
	}
	
	
	/**
	 * Returns the first ';' separated entry whose text equals the current app version. Returns
	 * null when none does or the list is null or empty. "1.2" does not match "1.2.0".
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
	 * Any textual difference between the two versions counts here, since init() has already
	 * returned when the installed one is not older. A listed device yields true regardless of the
	 * other flags.
	 */
	public boolean isForceUpdate(){
		return  (sInstance.enable && !sInstance.gameVersion.equals(sInstance.play_store_version) && !sInstance.excludedVersion) || sInstance.enableDeviceId;
	}


	/**
	 * Writes at error level, and only when debug was passed as true to enable().
	 */
	public void MyLog(String str){
		if(sInstance != null && sInstance.debug)
			Log.e(TAG, str);
	}

	
	private void showConfirmation(){
		
		// Buttons get null listeners here and real ones in onShow. A listener set on the shown
		// button replaces the dialog's own handler, so clicks do not dismiss it automatically.
		builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false);
		builder.setPositiveButton("Update Now", null);
		
		if(!sInstance.skipExcludedVersion){
			builder.setNegativeButton("Skip", null);
		}
		else{
			builder.setNegativeButton("Exit", null);
		}

		builder.setTitle(sInstance.title);
		builder.setMessage(sInstance.message);

		 dialog = builder.create();
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// Update Now opens the store and logs UpdateClick but leaves the dialog up, so it
				// is still there when the user comes back.
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+NAZARASDK.Util.getGamePackage()+"&referrer=utm_source%3Dforceupdate")));
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("Action", "UpdateClick");
						AdsFunnel.getInstance().forceUpdateEvent(data);
					}
				});
				
				// Skip only dismisses and logs; Exit, used for skip-excluded versions, also
				// finishes the activity.
				if(!sInstance.skipExcludedVersion){
				 button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				 button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(sInstance.dialog != null && sInstance.dialog.isShowing()){

							sInstance.dialog.dismiss();
						}
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("Action", "Skip");
						AdsFunnel.getInstance().forceUpdateEvent(data);
					}
				});
				}
				else
				{
					 button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
					 button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(sInstance.dialog != null && sInstance.dialog.isShowing()){

								sInstance.dialog.dismiss();
							}
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("Action", "Exit");
							AdsFunnel.getInstance().forceUpdateEvent(data);
							sInstance.mActivity.finish();
						}
					});						
				}
			}
		});


		// Shown only while the activity is not finishing and the dialog is not already up, and
		// Show is logged only when it actually opens.
		if (!sInstance.mActivity.isFinishing() && !dialog.isShowing()) {
			dialog.show();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("Action", "Show");
			AdsFunnel.getInstance().forceUpdateEvent(data);
			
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
