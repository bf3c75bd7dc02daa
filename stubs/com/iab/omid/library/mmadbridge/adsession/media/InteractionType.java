/*
 * Only CLICK is defined, where OMID's enum also has INVITATION_ACCEPTED.
 */
package com.iab.omid.library.mmadbridge.adsession.media;

/**
 * Stand-in for the OMID measurement library bundled with the MBridge ad SDK (not here): the kinds
 * of user interaction with a media ad.
 */
public enum InteractionType {
    CLICK
}
