/* Stand-in for the MoPub SDK's SdkInitializationListener (not served by any registry): told by
 * MoPub.initializeSdk when initialization has finished. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
