/*
 * Appodeal here only ever calls the loaded, shown and show-failed events.
 */
package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK (an ad service we don't have): what it reports of interstitials.
 */
public interface InterstitialCallbacks {

    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();
}
