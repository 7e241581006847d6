/* Stand-in for AdapterCommonUtil from Mintegral's MoPub adapter kit (not served by any registry;
 * package com.mopub.common as shipped with the adapter). addChannel does nothing here;
 * parseLocalExtras hands "authority_*" entries with an Integer value on to
 * MIntegralSDK.setUserPrivateInfoType. */
package com.mopub.common;

import com.mintegral.msdk.MIntegralSDK;

import java.util.Map;

public class AdapterCommonUtil {

    public static void addChannel() {
    }

    public static void parseLocalExtras(Map<String, Object> localExtras, MIntegralSDK sdk) {
        if (localExtras == null || sdk == null) return;
        for (Map.Entry<String, Object> e : localExtras.entrySet()) {
            if (e.getKey() != null && e.getKey().startsWith("authority_") && e.getValue() instanceof Integer) {
                sdk.setUserPrivateInfoType(null, e.getKey(), (Integer) e.getValue());
            }
        }
    }
}
