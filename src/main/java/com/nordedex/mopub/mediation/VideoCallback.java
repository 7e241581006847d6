package com.nordedex.mopub.mediation;

/**
 * The game's listener for rewarded videos.
 */
public interface VideoCallback {

    void onVideoLoaded();

    void onVideoFailToLoad();

    void onVideoStarted();

    void onVideoPlaybackError();

    void onVideoClicked();

    void onVideoClosed();

    void onVideoCompleted();
}
