/*
 * Handles a click on an MBMediaView by picking one of three paths from the view's flags. It may
 * call access$32400 while the video is playing, or call access$32500 when h is set. Otherwise it
 * follows the plain click path: access$28800, then a CLICK interaction reported through u_2. Any
 * Throwable is caught and passed to y.b.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.y;
import com.mbridge.msdk.widget.a_2;

final class MBMediaViewFullClickHandler extends a_2 {
    final MBMediaView mediaView;

    MBMediaViewFullClickHandler(MBMediaView mediaView) {
        this.mediaView = mediaView;
    }

    protected final void a(View view) {
        try {
            if (!this.mediaView.h) {
                MBMediaView.access$32300(this.mediaView);
            }

            // The sound indicator and progress view are shown on every click, before the path is
            // chosen.
            this.mediaView.w.showSoundIndicator(true);
            this.mediaView.w.showProgressView(true);
            // This path needs d true, h false, and E either null or detached from a parent. Even
            // then it returns early unless the video is playing and the half-loading view is
            // hidden.
            if (this.mediaView.d && !this.mediaView.h && (this.mediaView.E == null || this.mediaView.E.getParent() == null)) {
                if (!this.mediaView.w.halfLoadingViewisVisible() && this.mediaView.w.isPlaying()) {
                    MBMediaView.access$32400(this.mediaView);
                } else {
                    y.b("MBMediaView", "is loading or no playing return;");
                    return;
                }
            } else {
                if (this.mediaView.h) {
                    y.b("MBMediaView", "fullScreenShowUI");
                    MBMediaView.access$32500(this.mediaView);
                    return;
                }

                // al, when non-null, is passed to access$28800 in place of the clicked view's
                // context.
                if (this.mediaView.al != null) {
                    MBMediaView.access$28800(this.mediaView, this.mediaView.al);
                } else {
                    MBMediaView.access$28800(this.mediaView, view.getContext());
                }

                if (this.mediaView.u_2 != null) {
                    this.mediaView.u_2.adUserInteraction(InteractionType.CLICK);
                }
            }

        } catch (Throwable e) {
            y.b("MBMediaView", e.getMessage(), e);
        }
    }
}
