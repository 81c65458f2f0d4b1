/*
 * Static helpers that write info and error messages to the Android log under one shared tag.
 */
package com.belmera.cloud;

import android.util.Log;

public class LimeLog {
    private static final String TAG = "LimeLog";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void severe(String msg) {
        Log.e(TAG, msg);
    }
}
