/*
 * Appodeal here only ever calls loaded, shown, show failed, finished and closed.
 */
package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK (an ad service we don't have): what it reports of rewarded
 * videos.
 */
public interface RewardedVideoCallbacks {

    void onRewardedVideoLoaded(boolean isPrecache);

    void onRewardedVideoFailedToLoad();

    void onRewardedVideoShown();

    void onRewardedVideoShowFailed();

    void onRewardedVideoFinished(double amount, String name);

    void onRewardedVideoClosed(boolean finished);

    void onRewardedVideoExpired();

    void onRewardedVideoClicked();
}
