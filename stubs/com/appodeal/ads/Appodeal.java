/*
 * Keeps its ad state in static bit masks shared by every call. initialize sets the initialized
 * mask at once but the loaded mask only in the task it posts, so show answers false until that
 * task runs. Callbacks set after that task runs never hear of the load.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Appodeal ad SDK (an ad service we don't have). initialize marks the asked ad
 * types initialized, or none for an empty key, and reports each one loaded on the main looper;
 * show answers false for a type that is not loaded, else answers true and reports the ad shown (a
 * rewarded video also finished and closed), or its show failed when the activity is finishing.
 * No ad is fetched or drawn.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 1;
    public static final int REWARDED_VIDEO = 1 << 1;

    private static int initializedTypes = 0;
    private static int loadedTypes = 0;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    /**
     * Returns fixed text, where the real SDK returns its version string.
     */
    public static String getVersion() {
        return "stand-in";
    }

    public static void initialize(Activity activity, String appKey, final int adTypes, final ApdInitializationCallback callback) {
        final boolean hasKey = appKey != null && !appKey.isEmpty();
        initializedTypes = hasKey ? adTypes : 0;
        loadedTypes = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ApdInitializationError> errors = Collections.emptyList();
                if (!hasKey) {
                    errors = Collections.singletonList(new ApdInitializationError("The app key is empty"));
                } else {
                    loadedTypes = adTypes;
                    if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null)
                        interstitialCallbacks.onInterstitialLoaded(false);
                    if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null)
                        rewardedVideoCallbacks.onRewardedVideoLoaded(false);
                }
                callback.onInitializationFinished(errors);
            }
        });
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static boolean isInitialized(int adType) {
        return (initializedTypes & adType) == adType;
    }

    public static boolean isLoaded(int adType) {
        return (loadedTypes & adType) == adType;
    }

    public static boolean show(Activity activity, int adType) {
        if (!isLoaded(adType))
            return false;
        if (activity.isFinishing()) {
            // The ad's screen can't open over an activity that is closing.
            if (adType == INTERSTITIAL && interstitialCallbacks != null)
                interstitialCallbacks.onInterstitialShowFailed();
            else if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null)
                rewardedVideoCallbacks.onRewardedVideoShowFailed();
        } else if (adType == INTERSTITIAL && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialShown();
        } else if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoShown();
            rewardedVideoCallbacks.onRewardedVideoFinished(1, "reward");
            rewardedVideoCallbacks.onRewardedVideoClosed(true);
        }
        return true;
    }
}
