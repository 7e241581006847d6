package in.co.cc.nsdk.network.observers;

/**
 * Told the result of the gateway's user-profile update.
 */
public interface UpdateUserProfileObserver extends BaseObserver {

    /**
     * Called when the profile update ends; errMsg explains a failure.
     */
    void onUserProfileUpdated(boolean isSuccess, String errMsg);
}
