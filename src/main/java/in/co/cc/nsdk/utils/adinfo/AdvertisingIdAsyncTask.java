package in.co.cc.nsdk.utils.adinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import in.co.cc.nsdk.constants.NordedexConstants;
import in.co.cc.nsdk.managers.ApiManager;
import in.co.cc.nsdk.managers.DeviceManager;
import in.co.cc.nsdk.network.observers.BaseObserver;
import in.co.cc.nsdk.network.observers.InitApiObserver;
import in.co.cc.nsdk.network.observers.UpdateUserProfileObserver;
import in.co.cc.nsdk.utils.NLog;

/**
 * This class extracts the AdvertisingId of the device on the background thread, stores it through
 * the DeviceManager and then triggers the API call matching the given observer.
 */
public class AdvertisingIdAsyncTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private final BaseObserver externalObserver;

    public AdvertisingIdAsyncTask(Context context, BaseObserver externalObserver) {
        // Keeping the application context rather than the caller's context means an activity
        // passed in is not held for the task's lifetime.
        this.context = context.getApplicationContext();
        this.externalObserver = externalObserver;
    }

    /**
     * Fetches the advertising ID on the background thread; returns null on failure
     */
    @Override
    protected String doInBackground(Void... params) {
        AdvertisingIdClient.Info adInfo = null;
        String advertisingId = null;
        // Any failure, including a null info object, is swallowed here and leaves the result null.
        try {
            // This lookup blocks, which is why it runs off the UI thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return advertisingId;
    }

    /**
     * Stores the fetched advertising ID, if any, and calls the API matching the observer
     */
    @Override
    protected void onPostExecute(String advertisingId) {
        super.onPostExecute(advertisingId);
        // Only a non-empty ID is stored, so a null from a failed fetch never overwrites a
        // previously saved value.
        if (!TextUtils.isEmpty(advertisingId)) {
            onAdvertisingIdFetched(advertisingId);
        }
        // The API call runs whether or not an ID was fetched, so a failed lookup still lets init
        // or profile update proceed, just without the ID being stored.
        if (externalObserver instanceof InitApiObserver) {
            NLog.d(
                    "################### Calling apiCreate from AdvertisingIdAsyncTask with AdvertisingId : "
                            + advertisingId);
            // if the external observer is instance of InitApi call ApiCreate API
            ApiManager.getsInstance(context)
                    .apiCreate(
                            (InitApiObserver) externalObserver,
                            false,
                            NordedexConstants.Priority.NORMAL,
                            false);
        } else if (externalObserver instanceof UpdateUserProfileObserver) {
            NLog.d(
                    "@@@@@@@@@@@@@@@@@@@ Calling updateUserProfile from AdvertisingIdAsyncTask with AdvertisingId : "
                            + advertisingId);
            // if the observer is instance of UpdateUserProfileObserver
            // then call Update Profile
            ApiManager.getsInstance(context)
                    .updateUserProfile(
                            (UpdateUserProfileObserver) externalObserver,
                            false,
                            NordedexConstants.Priority.NORMAL,
                            false);
        }
    }

    /**
     * Saves the advertising ID in the DeviceManager. Called on the UI thread.
     *
     * @param advertisingId the fetched, non-empty advertising ID
     */
    public void onAdvertisingIdFetched(String advertisingId) {
        DeviceManager.getsInstance(context).setAdvertisingId(advertisingId);
    }
}
