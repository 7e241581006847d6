/* Stand-in for the AppNext SDK's Interstitial (not served by any registry): accepts its settings (they
 * change nothing here) and loads / shows through the shared Ad base (see com.appnext.core.Ad). */
package com.appnext.ads.interstitial;

import android.content.Context;
import android.graphics.Color;

import com.appnext.core.Ad;

public class Interstitial extends Ad {

    public Interstitial(Context context, String placementId) {
        super(context, placementId, false, Color.rgb(0x00, 0x89, 0x7b));
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public void setMute(boolean mute) {
    }

    public void setCreativeType(String creativeType) {
    }

    public void setOrientation(String orientation) {
    }
}
