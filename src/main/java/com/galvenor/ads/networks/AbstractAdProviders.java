/*
 * Base for ad providers: subclasses declare required placements, then report each placement's
 * status, and the provider counts as initialized once all required ones are Complete. Each report
 * also reaches the callback when one is set.
 */
package com.galvenor.ads.networks;

import com.galvenor.UnityMessages;
import com.galvenor.ads.networks.types.Placements;
import com.galvenor.ads.networks.types.Providers;
import com.galvenor.ads.networks.types.Status;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A provider is initialized once every required placement has reported Complete.
 */
public abstract class AbstractAdProviders {
    protected IAdProvidersCallback callback;
    protected boolean initialized = false;

    private final List<Placements> requiredPlacements = new ArrayList<>();
    private final Map<Placements, Status> placementStatus = new EnumMap<>(Placements.class);

    protected void addRequiredPlacement(Placements placement, Providers provider) {
        // Duplicates are ignored, so each placement is checked once.
        if (!requiredPlacements.contains(placement))
            requiredPlacements.add(placement);
    }

    protected void updatePlacementInitializationStatus(Providers provider, Placements placement, Status status) {
        placementStatus.put(placement, status);

        boolean complete = true;
        // A placement with no report yet maps to null and keeps complete false; with no required
        // placements the first report sets initialized. Example: with Interstitial and Rewarded
        // required, Interstitial Complete alone gives false, and Rewarded Complete then gives
        // true.
        for (Placements required : requiredPlacements)
            complete &= placementStatus.get(required) == Status.Complete;
        // This method never clears the flag, so a later Error does not undo initialization.
        if (complete)
            initialized = true;

        if (callback != null)
            callback.onPlacementStatusChanged(provider, placement, status);
    }

    public abstract void showBanner();

    public abstract void hideBanner();

    public abstract void showInterstitial(UnityMessages message);

    public abstract void showRewarded(UnityMessages message);

    public abstract void showRewardedInterstitial(UnityMessages message);

    public abstract boolean available(Placements type);
}
