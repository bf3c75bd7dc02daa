/*
 * Keeps the fields its handlers read package-private, so tests in this package set them directly.
 * access$28800 tells the tracking listener the redirection started, then starts the VIEW intent.
 * It reports the redirection finished only when some activity resolves the intent; a campaign with
 * no click URL, or an intent nothing resolves, is reported as failed instead.
 */
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.MediaEvents;
import com.mbridge.msdk.foundation.tools.y;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.NativeListener;

/**
 * Stand-in for the MBridge ad SDK's media view (an ad SDK we don't have). It registers the click
 * handler on itself and the full-screen click handler on its player view, as the SDK's view does.
 * Each access$ method logs what the SDK does at that point; the click-through opens the campaign's
 * address and runs the tracking listener around it.
 */
public class MBMediaView extends FrameLayout {
    private static final String TAG = "MBMediaView";

    /** Full-screen mode is showing. */
    boolean h;
    /** The video may go full screen. */
    boolean d;
    /** The full-screen container, when one was made. */
    View E;
    /** The context click-throughs start from, when one was given. */
    Context al;
    final MediaViewPlayerView w;
    /** The OMID media events of the ad session. */
    MediaEvents u_2 = new MediaEvents();

    private Campaign campaign;

    public MBMediaView(Context context) {
        super(context);
        w = new MediaViewPlayerView(context);
        addView(w);
        setOnClickListener(new MBMediaViewClickHandler(this));
        w.setOnClickListener(new MBMediaViewFullClickHandler(this));
    }

    public void setNativeAd(Campaign campaign) {
        this.campaign = campaign;
    }

    /** The click-through: opens the campaign's address, with the tracking listener told. */
    static void access$28800(MBMediaView view, Context context) {
        y.b(TAG, "click-through");
        NativeListener.NativeTrackingListener listener = new MBMediaViewTrackingListener(view);
        String url = view.campaign == null ? null : view.campaign.getClickURL();
        listener.onStartRedirection(view.campaign, url);
        Intent intent = url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            listener.onFinishRedirection(view.campaign, url);
        } else {
            listener.onRedirectionFailed(view.campaign, url);
        }
    }

    static void access$32300(MBMediaView view) {
        y.b(TAG, "hide the half-screen controls");
    }

    static void access$32400(MBMediaView view) {
        y.b(TAG, "open the full-screen player");
    }

    static void access$32500(MBMediaView view) {
        y.b(TAG, "show the full-screen controls");
    }

    static void access$32600(MBMediaView view) {
        y.b(TAG, "show the loading view");
    }

    static void access$32700(MBMediaView view) {
        y.b(TAG, "pause the video");
    }

    static void access$32800(MBMediaView view, Campaign campaign, String url) {
        y.b(TAG, "redirection started: " + url);
    }

    static void access$32900(MBMediaView view) {
        y.b(TAG, "hide the loading view");
    }

    static void access$33000(MBMediaView view) {
        y.b(TAG, "resume the video");
    }

    static void access$33100(MBMediaView view, Campaign campaign, String url) {
        y.b(TAG, "redirection failed: " + url);
    }

    static void access$33200(MBMediaView view, Campaign campaign, String url) {
        y.b(TAG, "redirection finished: " + url);
    }
}
