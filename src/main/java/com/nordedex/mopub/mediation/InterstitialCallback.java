package com.nordedex.mopub.mediation;

/**
 * The game's listener for interstitial ads (MoPub or the house-ad fallback).
 */
public interface InterstitialCallback {

    void onAdLoaded();

    void onAdFailToLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdDismissed();
}
