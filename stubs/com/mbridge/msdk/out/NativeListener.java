package com.mbridge.msdk.out;

/**
 * Stand-in for the MBridge ad SDK (an ad SDK we don't have): the listener of a click-through's
 * redirection.
 */
public class NativeListener {

    public interface NativeTrackingListener {

        void onStartRedirection(Campaign campaign, String url);

        void onRedirectionFailed(Campaign campaign, String url);

        void onFinishRedirection(Campaign campaign, String url);
    }
}
