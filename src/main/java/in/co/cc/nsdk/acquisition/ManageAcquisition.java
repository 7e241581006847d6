/*
 * Lazily creates one shared instance that registers an install-tracking callback with the SDK's
 * acquisition module and forwards each install notification to the caller's listener.
 */
package in.co.cc.nsdk.acquisition;

import android.util.Log;

import in.co.cc.nsdk.NAZARASDK;

public class ManageAcquisition {

    private static ManageAcquisition sInstance;

    public static ManageAcquisition getInstance() {
        if (sInstance == null) {
            sInstance = new ManageAcquisition();
        }
        return sInstance;
    }

    public void init(final AcquisitionListener listener) {
        NAZARASDK.Acquisition.NordedexInstallTacking.init(new InstallTrackListener() {
            @Override
            public void onInstallReceive() {
                // A null listener is accepted; the install notification is then dropped.
                if (null != listener) {
                    listener.installTracking();
                }
            }
        });

    }


    private void MyLog(String text) {
        Log.e("MediationManager", text);
    }


}
