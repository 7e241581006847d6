/* Stand-in for the AppNext SDK's Interstitial (not served by any registry): keeps its settings and
 * loads / shows through the shared Ad base (see com.appnext.core.Ad). */
package com.appnext.ads.interstitial;

import android.content.Context;
import android.graphics.Color;

import com.appnext.core.Ad;

public class Interstitial extends Ad {

    private boolean autoPlay;
    private boolean mute;
    private String creativeType;
    private String orientation;

    public Interstitial(Context context, String placementId) {
        super(context, placementId, false, Color.rgb(0x00, 0x89, 0x7b));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean getMute() {
        return mute;
    }

    public void setCreativeType(String creativeType) {
        this.creativeType = creativeType;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }
}
