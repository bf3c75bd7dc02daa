/*
 * Read-only pair of an ad network name and its allowed flag, with getters and no setters.
 */
package com.galvenor.ads.networks.appodeal;

/**
 * Whether one Appodeal ad network may serve ads.
 */
public class AppodealNetworkAvailability {
    private String name;
    private boolean availability;

    public String getName() {
        return name;
    }

    public boolean getAvailability() {
        return availability;
    }
}
