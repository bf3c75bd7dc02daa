/*
 * Holds the ad settings object that each BxAds instance creates, exposing the Appodeal network
 * list through a getter.
 */
package com.galvenor;

import com.galvenor.ads.networks.appodeal.AppodealNetworkAvailability;

import java.util.List;

/**
 * Settings that the providers read. Nothing sets the network list yet, so it stays null.
 */
public class AdsData {
    private List<AppodealNetworkAvailability> appodealNetworksAvailability;

    public List<AppodealNetworkAvailability> getAppodealNetworksAvailability() {
        return appodealNetworksAvailability;
    }
}
