/* Stand-in for the AppNext SDK's callback interface OnVideoEnded (not served by any registry): told when a rewarded video has played to its end. */
package com.appnext.core.callbacks;

public interface OnVideoEnded {
    void videoEnded();
}
