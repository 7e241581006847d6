/*
 * Wraps the AdGyde SDK behind one lazily created shared instance. It starts the agent with an app
 * key, channel and debug flag, and it passes install broadcasts to the SDK's own receiver.
 */
package in.co.cc.nsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adgyde.android.InstallReceiver;
import com.adgyde.android.PAgent;

public class AdGydeManager {

    private static AdGydeManager sInstance;

    /**
     * The instance is created on the first call and the same object is returned after that, with
     * no lock around the check.
     */
    public static AdGydeManager getInstance() { //Get singleton instance
        if (sInstance == null) {
            sInstance = new AdGydeManager();
        }
        return sInstance;
    }

    /**
     * Only the exact string "true" turns debug on, so "True" or "1" leaves it off, and a null
     * debugOn throws. The agent is flushed right after init.
     */
    public void init(Application application, String appKey, String channel, String debugOn) {
        PAgent.init(application, appKey, channel);
        Log.e("Pepper", "adgyde_appKey " + appKey);
        PAgent.flush();
        PAgent.setDebugEnabled(debugOn.equals("true") ? true : false);
    }

    /**
     * Runs a new InstallReceiver directly on the given intent, so no broadcast is needed to
     * forward install data.
     */
    public void installTracking(Context context, Intent intent) {
        new InstallReceiver().onReceive(context, intent);
    }


}
