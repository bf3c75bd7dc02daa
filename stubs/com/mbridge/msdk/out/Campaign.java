package com.mbridge.msdk.out;

/**
 * Stand-in for the MBridge ad SDK (an ad SDK we don't have): an ad, with the address its click
 * leads to.
 */
public class Campaign {
    private final String clickURL;

    public Campaign(String clickURL) {
        this.clickURL = clickURL;
    }

    public String getClickURL() {
        return clickURL;
    }
}
