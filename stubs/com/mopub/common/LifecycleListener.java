/* Stand-in for the MoPub SDK's LifecycleListener (not served by any registry): only used as the return
 * type of CustomEventRewardedVideo.getLifecycleListener(), so it declares no methods. */
package com.mopub.common;

public interface LifecycleListener {
}
