/*
 * The show methods only record their argument and log it; tests set playing and halfLoadingVisible
 * directly.
 */
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the MBridge ad SDK's video player view (an ad SDK we don't have): it plays and
 * draws nothing; it holds the state that the media view's handlers read and set.
 */
public class MediaViewPlayerView extends View {
    boolean playing;
    boolean halfLoadingVisible;
    boolean soundIndicatorShown;
    boolean progressViewShown;

    public MediaViewPlayerView(Context context) {
        super(context);
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean halfLoadingViewisVisible() {
        return halfLoadingVisible;
    }

    public void showSoundIndicator(boolean show) {
        soundIndicatorShown = show;
        Log.d("MediaViewPlayerView", "sound indicator " + (show ? "shown" : "hidden"));
    }

    public void showProgressView(boolean show) {
        progressViewShown = show;
        Log.d("MediaViewPlayerView", "progress view " + (show ? "shown" : "hidden"));
    }
}
