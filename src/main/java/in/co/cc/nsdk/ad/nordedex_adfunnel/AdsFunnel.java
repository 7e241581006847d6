/*
 * Builds analytics parameter maps for ad, exit-ad, cross-promotion, update, rating and crash
 * events and hands them to the SDK's analytics facade under fixed event names. adShownOnPriority
 * fills the shared param map and routes it through TDLogEvent, which adds user, session and
 * connectivity fields. The other senders add only the lifetime session number to the caller's own
 * map. adShownOnPriority reads sInstance directly, so getInstance must have run before it is
 * called.
 */
package in.co.cc.nsdk.ad.nordedex_adfunnel;

import android.util.Log;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.utils.NetworkUtil;

import java.util.HashMap;

public class AdsFunnel {

    public AdsFunnel() {

    }

    private static AdsFunnel sInstance;

    public static AdsFunnel getInstance() {
        if (sInstance == null) {
            sInstance = new AdsFunnel();
        }
        return sInstance;
    }

    /**
     * Type codes accepted by adShownOnPriority; any other value leaves the Ad type entry out of
     * the event.
     */
    public final int TYPE_INTERSTITIAL = 0;
    public final int TYPE_VIDEO = 1;


    public void adShownOnPriority(String adNetwork, String priorities, int type) {
        // The map is reused across calls, so clearing it removes the previous event's keys,
        // including the user and connection fields TDLogEvent added last time.
        param.clear();
        param.put("Ad Network", adNetwork);
        param.put("Action", "exit_ads");
        param.put("Priorities", priorities);
        param.put("Available", "true");
        if (sInstance.TYPE_INTERSTITIAL == type)
            param.put("Ad type", "Interstitial");
        else if (getInstance().TYPE_VIDEO == type)
            param.put("Ad type", "Video");

        getInstance().TDLogEvent(param);
    }

    private HashMap<String, String> param = new HashMap();

    private void MyLog(String text) {
        Log.e("AdsFunnel", text);
    }

    /**
     * Adds user_id, lifetime_session and connection to the caller's map in place; connection is
     * offline when no activity is set or the network is down, and a null map sends nothing.
     */
    public void TDLogEvent(HashMap<String, String> param) {
        if (param == null)
            return;
        param.put("user_id", NAZARASDK.Util.getUserId());
        param.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());
        if (NAZARASDK.mActivity != null && NetworkUtil.isConnected(NAZARASDK.mActivity))
            param.put("connection", "online");
        else
            param.put("connection", "offline");

        NAZARASDK.Analytics.TDLogEvent("nordedex_ads_funnel", param);
    }

    /**
     * Unlike TDLogEvent, this and the senders below add only lifetime_session before logging; a
     * null map is ignored.
     */
    public void exitAdsLogEvent(HashMap<String, String> param) {
        if (param == null)
            return;
        param.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());
        NAZARASDK.Analytics.TDLogEvent("exit_ads", param);
    }

    public void crossPromoEvent(HashMap<String, String> param) {
        if (param == null)
            return;
        param.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());
        NAZARASDK.Analytics.TDLogEvent("nz_crosspromo", param);
    }

    public void forceUpdateEvent(HashMap<String, String> param) {
        if (param == null)
            return;
        param.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());
        NAZARASDK.Analytics.TDLogEvent("force_update", param);
    }

    public void rateusEvent(HashMap<String, String> param) {
        if (param == null)
            return;
        param.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());
        NAZARASDK.Analytics.TDLogEvent("rate_app", param);
    }

    public void crashReport(HashMap<String, String> param) {
        if (param == null)
            return;
        param.put("lifetime_session", "" + NAZARASDK.Util.getLifeTimeSessionNumber());
        NAZARASDK.Analytics.TDLogEvent("crash_report", param);
    }

}
