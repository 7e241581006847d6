package com.nordedex.mopub.observers;

/**
 * The game's listener for a runtime permission request.
 */
public interface AskPermissionObserver {

    /**
     * granted is false when the permission was not given.
     */
    void onAskPermission(boolean granted);
}
