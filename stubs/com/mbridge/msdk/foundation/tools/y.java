/*
 * b logs at debug level, d at error level.
 */
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

/**
 * Stand-in for the MBridge ad SDK (an ad SDK we don't have): its log calls, to android.util.Log.
 */
public final class y {

    public static void b(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void b(String tag, String message, Throwable error) {
        Log.d(tag, String.valueOf(message), error);
    }

    public static void d(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
