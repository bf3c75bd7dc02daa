/*
 * Appodeal here calls it once per initialize, from the main looper.
 */
package com.appodeal.ads.initializing;

import java.util.List;

/**
 * Stand-in for the Appodeal ad SDK (an ad service we don't have): told when initialization ends.
 */
public interface ApdInitializationCallback {

    void onInitializationFinished(List<ApdInitializationError> errors);
}
