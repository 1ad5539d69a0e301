/*
 * Sends debug messages to the Android log at debug level under one fixed tag.
 */
package com.ralsaro.roottoolcase;

import android.util.Log;

/**
 * Debug lines of the memory widget, written to the Android log under one tag.
 */
public class DebugLog {
    static final String TAG = "roottoolcase";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
