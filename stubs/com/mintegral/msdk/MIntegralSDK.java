/* Stand-in for the Mintegral SDK's MIntegralSDK interface (not served by any registry); the working
 * implementation comes from MIntegralSDKFactory.getMIntegralSDK(). */
package com.mintegral.msdk;

import android.content.Context;

import java.util.Map;

public interface MIntegralSDK {
    void setUserPrivateInfoType(Context context, String key, int value);

    Map<String, String> getMTGConfigurationMap(String appId, String appKey);

    void init(Map<String, String> configuration, Context context);
}
