/*
 * Thin static wrappers over android.util.Log, so the app logs through one place; each call passes
 * the tag and message straight on.
 */
package com.miradex.android.util;

import android.util.Log;

/**
 * The app's logging, on top of android.util.Log.
 */
public class LogWrapper {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
