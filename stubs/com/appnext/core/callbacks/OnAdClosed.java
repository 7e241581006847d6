/* Stand-in for the AppNext SDK's callback interface OnAdClosed (not served by any registry): told when the ad is closed. */
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
