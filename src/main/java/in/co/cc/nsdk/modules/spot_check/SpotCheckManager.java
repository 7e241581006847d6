/*
 * Holds the ad-spot check settings in one shared instance. Callers set them all together through
 * enable and read each one back through its own getter.
 */
package in.co.cc.nsdk.modules.spot_check;

import android.graphics.Color;

/**
 * Settings of the ad-spot check: whether opp_check events are logged, and whether the on-screen
 * overlay listing the logged spots is shown, with its look.
 */
public class SpotCheckManager {

    /**
     * Created on the first getInstance call; every later call returns that same object.
     */
    private static SpotCheckManager sInstance;

    /**
     * Defaults until enable is called: the check is off, the spot index is logged, and five lines
     * of white size-12 text show on black.
     */
    private boolean enable = false;
    private boolean spotIndexLog = true;
    private int bgColor = Color.BLACK;
    private int textColor = Color.WHITE;
    private float textSize = 12;
    private int lines = 5;

    public static SpotCheckManager getInstance() {
        if (sInstance == null) {
            sInstance = new SpotCheckManager();
        }
        return sInstance;
    }

    /**
     * Replaces all six settings in one call. The values are stored exactly as given, so a caller
     * changing one setting must pass the current values of the other five.
     */
    public void enable(boolean enable, boolean spotIndexLog, int bgColor, int textColor, float textSize, int lines) {
        this.enable = enable;
        this.spotIndexLog = spotIndexLog;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.textSize = textSize;
        this.lines = lines;
    }

    public boolean getEnable() {
        return enable;
    }

    public boolean isSpotIndexLog() {
        return spotIndexLog;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getLines() {
        return lines;
    }
}
