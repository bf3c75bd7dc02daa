/*
 * A placement's reported outcome; only Complete counts toward provider initialization.
 */
package com.galvenor.ads.networks.types;

public enum Status {
    Complete,
    Error
}
