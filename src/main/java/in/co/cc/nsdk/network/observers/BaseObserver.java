package in.co.cc.nsdk.network.observers;

/**
 * Common type of the observers handed to AdvertisingIdAsyncTask; the task picks the API call by the
 * observer's sub-type.
 */
public interface BaseObserver {
}
