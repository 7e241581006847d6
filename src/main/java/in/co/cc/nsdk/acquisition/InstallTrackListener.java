package in.co.cc.nsdk.acquisition;

/**
 * Told by the SDK's install tracker when an install referrer arrives.
 */
public interface InstallTrackListener {

    /**
     * NAZARASDK.Acquisition.NordedexInstallTacking.init keeps this listener, and a later init
     * replaces it.
     */
    void onInstallReceive();
}
