/*
 * Listener contract between an ad provider and its owner; BxAds implements it and logs each
 * report.
 */
package com.galvenor.ads.networks;

import com.galvenor.ads.networks.types.Placements;
import com.galvenor.ads.networks.types.Providers;
import com.galvenor.ads.networks.types.Status;

public interface IAdProvidersCallback {

    /**
     * Told of each placement's status change.
     */
    void onPlacementStatusChanged(Providers provider, Placements placement, Status status);
}
