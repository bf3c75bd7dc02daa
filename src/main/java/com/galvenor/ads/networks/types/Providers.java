/*
 * Ad providers; a constant's name becomes the middle part of an ad id resource name.
 */
package com.galvenor.ads.networks.types;

public enum Providers {
    Appodeal
}
