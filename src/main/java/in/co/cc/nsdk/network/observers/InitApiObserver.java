package in.co.cc.nsdk.network.observers;

/**
 * Told the result of the API init (the gateway's user create call).
 */
public interface InitApiObserver extends BaseObserver {

    /**
     * Called once the user create call ends; errMsg explains a failure.
     */
    void onApiInit(boolean isSuccess, String errMsg);
}
