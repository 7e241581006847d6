/* Stand-in for the AppNext SDK's callback interface OnAdClicked (not served by any registry): told when the ad is clicked. */
package com.appnext.core.callbacks;

public interface OnAdClicked {
    void adClicked();
}
