/*
 * Wraps android.util.Log, writing debug and error lines under one tag.
 */
package com.cm.base.infoc.log;

import android.util.Log;

public final class DebugLogger {
    private static final String TAG = "infoc";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
