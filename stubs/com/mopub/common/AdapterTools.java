/* Stand-in for AdapterTools from Mintegral's MoPub adapter kit (not served by any registry; package
 * com.mopub.common as shipped with the adapter). The stand-ins have no consent dialog and no GDPR
 * region check, so the user counts as outside GDPR, where MoPub allows collecting personal data. */
package com.mopub.common;

public class AdapterTools {

    public static boolean canCollectPersonalInformation() {
        return true;
    }
}
