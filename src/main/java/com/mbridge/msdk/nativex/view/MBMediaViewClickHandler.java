/*
 * Responds to a click on an MBMediaView. It passes the clicked view's context to access$28800 and
 * then, if u_2 is set, reports a CLICK interaction through it. Any Exception is caught and its
 * message handed to y.d.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.y;
import com.mbridge.msdk.widget.a_2;

final class MBMediaViewClickHandler extends a_2 {
    final MBMediaView mediaView;

    MBMediaViewClickHandler(MBMediaView mediaView) {
        this.mediaView = mediaView;
    }

    protected final void a(View view) {
        try {
            MBMediaView.access$28800(this.mediaView, view.getContext());
            if (this.mediaView.u_2 != null) {
                this.mediaView.u_2.adUserInteraction(InteractionType.CLICK);
            }
        } catch (Exception e) {
            y.d("MBMediaView", e.getMessage());
        }
    }
}
