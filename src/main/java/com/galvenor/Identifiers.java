/*
 * Looks up per-game ad ids among the activity's string resources by a composed name.
 */
package com.galvenor;

import android.app.Activity;

import com.galvenor.ads.networks.types.Placements;
import com.galvenor.ads.networks.types.Providers;

/**
 * Ad ids are string resources named game_provider_placement (ZS_Appodeal_Key, say) in the
 * activity's package.
 */
public class Identifiers {
    private final Activity activity;

    public Identifiers(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null when the resource does not exist.
     */
    public String getID(String game, Providers provider, Placements placement) {
        // Enum names are joined as written, so case must match the resource name exactly;
        // getIdentifier returns 0 when nothing matches.
        int id = activity.getResources().getIdentifier(game + "_" + provider + "_" + placement, "string", activity.getPackageName());
        return id == 0 ? null : activity.getString(id);
    }
}
