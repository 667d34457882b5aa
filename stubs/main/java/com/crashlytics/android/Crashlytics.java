// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), a crash-report service that is
// not served here. Only the members the app calls: the messages and exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
