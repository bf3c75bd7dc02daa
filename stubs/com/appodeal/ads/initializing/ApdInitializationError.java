/*
 * Appodeal here creates it only for a null or empty app key.
 */
package com.appodeal.ads.initializing;

/**
 * Stand-in for the Appodeal ad SDK (an ad service we don't have): why initialization failed.
 */
public class ApdInitializationError extends Exception {

    public ApdInitializationError(String message) {
        super(message);
    }
}
