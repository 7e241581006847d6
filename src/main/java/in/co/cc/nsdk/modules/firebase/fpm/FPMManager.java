/*
 * Keeps one shared on/off flag for performance monitoring; enable sets it, and init only logs a
 * message when the flag is off, with no other setup.
 */
package in.co.cc.nsdk.modules.firebase.fpm;

import android.content.Context;
import android.util.Log;

public class FPMManager {
    private static FPMManager sFPMInstance;
    private boolean enable = false;
    private boolean debug = false;


    private static final String TAG = "FPMManager";

    /**
     * Creates the shared instance on first call; every later call returns that same object.
     */
    public static FPMManager getInstance() {
        if (sFPMInstance == null) {
            sFPMInstance = new FPMManager();
        }
        return sFPMInstance;
    }

    public void enable(boolean enable) {
        this.enable = enable;
        Log.e(TAG, "enable " + enable);

    }

    /**
     * Reads the flag from the shared instance rather than from this object, so getInstance must
     * have run first or this throws a NullPointerException.
     */
    public boolean isEnabled() {
        return sFPMInstance.enable;
    }

    public void init(Context context) {
        if (!isEnabled()) {
            Log.e(TAG, "FPM not initialised");
        }
    }

    // Performance monitoring is always reported as disabled, whatever the argument.
    public void enableFPM(boolean isInternalBuild) {
        Log.e(TAG, "FPM is disabled");
    }
}
