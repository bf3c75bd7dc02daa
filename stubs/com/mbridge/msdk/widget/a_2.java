package com.mbridge.msdk.widget;

import android.view.View;

/**
 * Stand-in for the MBridge ad SDK (an ad SDK we don't have): a click listener that hands the
 * click to a(View).
 */
public abstract class a_2 implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        a(view);
    }

    protected abstract void a(View view);
}
