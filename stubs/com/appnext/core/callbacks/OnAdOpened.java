/* Stand-in for the AppNext SDK's callback interface OnAdOpened (not served by any registry): told when showAd puts the ad on screen. */
package com.appnext.core.callbacks;

public interface OnAdOpened {
    void adOpened();
}
