/*
 * Wraps android.util.Log behind one static switch, so log, warning and error print at verbose,
 * warn and error level only after setDebuggable(true).
 */
package com.galvenor.notifications.common;

import android.util.Log;

public class Logger {

    /**
     * Shared by all callers and false until setDebuggable is called.
     */
    private static boolean debuggable = false;

    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static void log(String tag, String message) {
        if (debuggable)
            Log.v(tag, message);
    }

    public static void warning(String tag, String message) {
        if (debuggable)
            Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (debuggable)
            Log.e(tag, message);
    }

}
