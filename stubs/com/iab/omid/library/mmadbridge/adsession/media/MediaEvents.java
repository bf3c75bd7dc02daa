/*
 * Has a public constructor and only adUserInteraction, where OMID's class is made by
 * createMediaEvents and also reports playback events.
 */
package com.iab.omid.library.mmadbridge.adsession.media;

import android.util.Log;

/**
 * Stand-in for the OMID measurement library bundled with the MBridge ad SDK (not here): the media
 * events of an ad session, logged instead of reported to a verification service.
 */
public class MediaEvents {

    public void adUserInteraction(InteractionType type) {
        Log.i("OMID", "adUserInteraction " + type);
    }
}
