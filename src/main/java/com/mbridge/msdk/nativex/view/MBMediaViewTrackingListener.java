/*
 * Listens to native-ad tracking events for an MBMediaView. The download and loading callbacks are
 * empty, and onInterceptDefaultLoadingDialog always returns true. Each redirection event calls
 * three MBMediaView helpers in order and passes campaign and url to the last one. An Exception
 * from any helper is caught and its message handed to y.d, so the event never throws to its
 * caller.
 */
package com.mbridge.msdk.nativex.view;

import com.mbridge.msdk.foundation.tools.y;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.NativeListener;

final class MBMediaViewTrackingListener implements NativeListener.NativeTrackingListener {
    final MBMediaView mediaView;

    MBMediaViewTrackingListener(MBMediaView mediaView) {
        this.mediaView = mediaView;
    }
    public final void onDismissLoading(Campaign campaign) {
    }

    public final void onDownloadFinish(Campaign campaign) {
    }

    public final void onDownloadProgress(int progress) {
    }

    public final void onDownloadStart(Campaign campaign) {
    }

    public final boolean onInterceptDefaultLoadingDialog() {
        return true;
    }

    public final void onShowLoading(Campaign campaign) {
    }

    /**
     * Starting a redirection uses access$32600 and access$32700 as its first two helpers. Failure
     * and finish share a different pair instead.
     */
    public final void onStartRedirection(Campaign campaign, String url) {
        try {
            MBMediaView.access$32600(this.mediaView);
            MBMediaView.access$32700(this.mediaView);
            MBMediaView.access$32800(this.mediaView, campaign, url);
        } catch (Exception e) {
            y.d("MBMediaView", e.getMessage());
        }
    }

    /**
     * Failure and finish run the same first two helpers and differ only in the third: access$33100
     * here, access$33200 on finish.
     */
    public final void onRedirectionFailed(Campaign campaign, String url) {
        try {
            MBMediaView.access$32900(this.mediaView);
            MBMediaView.access$33000(this.mediaView);
            MBMediaView.access$33100(this.mediaView, campaign, url);
        } catch (Exception e) {
            y.d("MBMediaView", e.getMessage());
        }
    }

    public final void onFinishRedirection(Campaign campaign, String url) {
        try {
            MBMediaView.access$32900(this.mediaView);
            MBMediaView.access$33000(this.mediaView);
            MBMediaView.access$33200(this.mediaView, campaign, url);
        } catch (Exception e) {
            y.d("MBMediaView", e.getMessage());
        }
    }
}
