/* Stand-in for the MoPub SDK's SdkConfiguration (not served by any registry): its Builder takes the ad
 * unit id (null allowed), which the stand-ins do not need. */
package com.mopub.common;

public class SdkConfiguration {

    private SdkConfiguration() {
    }

    public static class Builder {

        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
