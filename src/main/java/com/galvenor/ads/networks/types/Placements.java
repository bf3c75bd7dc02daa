/*
 * Placement kinds; BxAds.isAvailable maps the game's strings to these by exact name.
 */
package com.galvenor.ads.networks.types;

public enum Placements {
    Key,
    Interstitial,
    Rewarded
}
