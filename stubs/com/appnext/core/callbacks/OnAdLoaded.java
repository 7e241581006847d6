/* Stand-in for the AppNext SDK's callback interface OnAdLoaded (not served by any registry): told when loadAd has an ad for the placement. */
package com.appnext.core.callbacks;

public interface OnAdLoaded {
    void adLoaded(String bannerId);
}
