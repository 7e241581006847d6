/*
 * Keeps a single in-memory on/off flag for house ads; it starts false and is not saved, so it
 * resets to false in each new process.
 */
package in.co.cc.nsdk.modules.house_ads;

/**
 * Whether the game has switched house ads on.
 */
public class HouseAdsManager {

    private static HouseAdsManager sInstance;

    private boolean enable = false;

    public static HouseAdsManager getInstance() {
        if (sInstance == null) {
            sInstance = new HouseAdsManager();
        }
        return sInstance;
    }

    public void enable(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }
}
