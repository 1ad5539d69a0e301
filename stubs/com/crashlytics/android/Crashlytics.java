// Stand-in for the crash reporting SDK: reported exceptions go to the device log only.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "CrashReport";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logs here; the real SDK records the exception as a non-fatal report to send.
        Log.w(TAG, "Reported exception", throwable);
    }
}
