/* Stand-in for the MoPub SDK's MoPubErrorCode (not served by any registry): the error codes the code
 * uses. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    INTERNAL_ERROR,
    UNSPECIFIED,
    VIDEO_PLAYBACK_ERROR,
    ADAPTER_CONFIGURATION_ERROR
}
