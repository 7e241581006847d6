/* Stand-in for the Mintegral SDK's MIntegralSDKFactory (not served by any registry): hands out one
 * working MIntegralSDK per process (SdkImpl), which records its configuration so a run can read it. */
package com.mintegral.msdk.out;

import android.content.Context;

import com.mintegral.msdk.MIntegralSDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MIntegralSDKFactory {

    private static final SdkImpl SDK = new SdkImpl();

    public static MIntegralSDK getMIntegralSDK() {
        return SDK;
    }

    /** The MIntegralSDK of the stand-ins. */
    public static final class SdkImpl implements MIntegralSDK {
        private volatile Map<String, String> configuration;

        private SdkImpl() {
        }

        @Override
        public void setUserPrivateInfoType(Context context, String key, int value) {
        }

        @Override
        public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("appId", appId);
            map.put("appKey", appKey);
            return map;
        }

        @Override
        public void init(Map<String, String> configuration, Context context) {
            this.configuration = configuration == null ? null
                    : Collections.unmodifiableMap(new HashMap<String, String>(configuration));
        }

        /** The map given to init (null before init). */
        public Map<String, String> getConfiguration() {
            return configuration;
        }
    }
}
