// Stand-in for the Crashlytics crash-report service, which can't be had here: it only logs the
// reported exception.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported exception", throwable);
    }
}
