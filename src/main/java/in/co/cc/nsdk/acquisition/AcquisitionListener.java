package in.co.cc.nsdk.acquisition;

/**
 * The game's listener, told when an install referrer has been received.
 */
public interface AcquisitionListener {

    void installTracking();
}
